/*
 * Immutable analytics event marking that a page finished downloading, holding its id and title as
 * public final fields; toString quotes both and prints 'null' for missing values.
 */
package com.alvavex.semblekit.analytics.events;

public class PageDownloadCompleteEvent extends AnalyticsEvent {
    public final String pageId;
    public final String pageTitle;

    public PageDownloadCompleteEvent(String pageId, String pageTitle) {
        this.pageId = pageId;
        this.pageTitle = pageTitle;
    }

    @Override
    public String toString() {
        return "PageDownloadCompleteEvent{" +
                "pageId='" + pageId + '\'' +
                ", pageTitle='" + pageTitle + '\'' +
                '}';
    }
}
