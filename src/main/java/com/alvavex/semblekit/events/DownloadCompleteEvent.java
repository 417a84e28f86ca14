/*
 * Immutable message pairing a page id with the directory its downloaded content sits in; toString
 * prints both fields for logging.
 */
package com.alvavex.semblekit.events;

import java.io.File;

/**
 * Fired each time a page download is completed.
 */
@SuppressWarnings("unused")
public class DownloadCompleteEvent {
    public final String pageId;
    /**
     * Stored exactly as passed; this class neither creates nor checks the directory, and accepts
     * null.
     */
    public final File contentDirectory;

    public DownloadCompleteEvent(final String pageId, final File contentDirectory) {
        this.pageId = pageId;
        this.contentDirectory = contentDirectory;
    }

    @Override
    public String toString() {
        return "DownloadCompleteEvent{" +
                "pageId='" + pageId + '\'' +
                ", contentDirectory=" + contentDirectory +
                '}';
    }
}
