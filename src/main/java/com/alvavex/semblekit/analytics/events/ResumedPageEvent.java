/*
 * Immutable analytics event for a resumed page, carrying the page id and title; toString quotes
 * both fields, so a null title shows as 'null'.
 */
package com.alvavex.semblekit.analytics.events;

public class ResumedPageEvent extends AnalyticsEvent {
    public final String pageId;
    public final String pageTitle;

    public ResumedPageEvent(String pageId, String pageTitle) {
        this.pageId = pageId;
        this.pageTitle = pageTitle;
    }

    @Override
    public String toString() {
        return "ResumedPageEvent{" +
                "pageId='" + pageId + '\'' +
                ", pageTitle='" + pageTitle + '\'' +
                '}';
    }
}
