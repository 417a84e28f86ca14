/*
 * Immutable description of a clicked link: its type and transition codes, the target id and,
 * optionally, the source page id, the hosting activity and an RSS article. The three constructors
 * fill progressively more fields, and anything not passed is left null.
 */
package com.alvavex.semblekit.events;

import android.app.Activity;

import com.pkmmte.pkrss.Article;

import java.lang.ref.WeakReference;

/**
 * Event fired when a link (Sharelink, Weblink, Backlink, etc.) is clicked.
 */
public class LinkEvent {
    public final int type;
    public final int transition;
    public final String targetId;
    public final String sourcePageId;
    /**
     * Held weakly so the event does not keep an activity alive; the reference itself is never
     * null, but get() can return null, and always does after the three-argument constructor.
     */
    public final WeakReference<? extends Activity> activity;
    public final Article article;

    public LinkEvent(final int type, final int transition, final String targetId) {
        this.type = type;
        this.transition = transition;
        this.targetId = targetId;
        this.sourcePageId = null;
        // Wraps null instead of leaving the field null, so readers can call activity.get() without
        // first checking the reference.
        this.activity = new WeakReference<>(null);
        this.article = null;
    }

    public LinkEvent(final int type, final int transition, final String targetId,
                     final String sourcePageId, final Activity activity) {
        this.type = type;
        this.transition = transition;
        this.targetId = targetId;
        this.sourcePageId = sourcePageId;
        this.activity = new WeakReference<>(activity);
        this.article = null;
    }

    public LinkEvent(final int type, final int transition, final String targetId,
                     final String sourcePageId, final Activity activity, final Article article) {
        this.type = type;
        this.transition = transition;
        this.targetId = targetId;
        this.sourcePageId = sourcePageId;
        this.activity = new WeakReference<>(activity);
        this.article = article;
    }

    @Override
    public String toString() {
        // The article is left out of the string.
        return "LinkEvent{" +
                "type=" + type +
                ", transition=" + transition +
                ", targetId='" + targetId + '\'' +
                ", sourcePageId='" + sourcePageId + '\'' +
                ", activity=" + activity +
                '}';
    }
}
