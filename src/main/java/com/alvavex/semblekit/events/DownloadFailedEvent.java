/*
 * Immutable message carrying only the id of the page that failed; it holds no cause or error
 * detail.
 */
package com.alvavex.semblekit.events;

/**
 * Fired each time a page download fails.
 */
@SuppressWarnings("unused")
public class DownloadFailedEvent {
    public final String pageId;

    public DownloadFailedEvent(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public String toString() {
        return "DownloadFailedEvent{" +
                "pageId='" + pageId + '\'' +
                '}';
    }
}
