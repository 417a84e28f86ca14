/*
 * Immutable request naming a page to fetch by id alone; it carries no target directory or options.
 */
package com.alvavex.semblekit.events;

/**
 * Starts the download of a page.
 */
@SuppressWarnings("unused")
public class DownloadPageEvent {
    public final String pageId;

    public DownloadPageEvent(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public String toString() {
        return "DownloadPageEvent{" +
                "pageId='" + pageId + '\'' +
                '}';
    }
}
