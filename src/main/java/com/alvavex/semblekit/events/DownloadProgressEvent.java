/*
 * Immutable snapshot of one page download's state, as a progress count against a total, tagged
 * with the page id.
 */
package com.alvavex.semblekit.events;

/**
 * Fired each time a page download progress.
 */
@SuppressWarnings("unused")
public class DownloadProgressEvent {
    public final long progress;
    /**
     * Kept as a raw long beside progress with no ratio computed here, so a receiver that divides
     * progress by total must handle a total of zero.
     */
    public final long total;
    public final String pageId;

    public DownloadProgressEvent(long progress, long total, String pageId) {
        this.progress = progress;
        this.total = total;
        this.pageId = pageId;
    }

    @Override
    public String toString() {
        return "DownloadProgressEvent{" +
                "progress=" + progress +
                ", total=" + total +
                ", pageId='" + pageId + '\'' +
                '}';
    }
}
