/*
 * Analytics event carrying the Uri used to attribute a traffic source.
 */
package com.alvavex.semblekit.analytics.events;

import android.net.Uri;

public class TrafficSourceAttributionEvent extends AnalyticsEvent {
    public final Uri uri;

    public TrafficSourceAttributionEvent(Uri uri) {
        this.uri = uri;
    }
}
