/*
 * Immutable analytics event recording that a grid was received, with five identifier strings set
 * once in the constructor and exposed as public final fields. toString lists every field quoted,
 * in order, and a null field prints as 'null'.
 */
package com.alvavex.semblekit.analytics.events;

public class GridReceivedEvent extends AnalyticsEvent {
    public final String editor;
    public final String userId;
    public final String gridId;
    public final String accountId;
    public final String appId;


    public GridReceivedEvent(String editor, String userId, String gridId, String accountId, String appId) {
        this.editor = editor;
        this.userId = userId;
        this.gridId = gridId;
        this.accountId = accountId;
        this.appId = appId;
    }

    @Override
    public String toString() {
        return "GridReceivedEvent{" +
                "editor='" + editor + '\'' +
                ", userId='" + userId + '\'' +
                ", gridId='" + gridId + '\'' +
                ", accountId='" + accountId + '\'' +
                ", appId='" + appId + '\'' +
                '}';
    }
}
