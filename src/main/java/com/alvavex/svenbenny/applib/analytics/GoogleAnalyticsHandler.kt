package com.alvavex.svenbenny.applib.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders

/**
 * Sends screen views and events to Google Analytics.
 */
class GoogleAnalyticsHandler(context: Context, trackingId: String) : AnalyticsHandler {

    private val tracker = GoogleAnalytics.getInstance(context).newTracker(trackingId)

    override fun handleEvent(event: AnalyticsEvent) {
        if (event.mScreenTag != null) {
            tracker.setScreenName(event.mScreenTag)
            tracker.send(HitBuilders.ScreenViewBuilder().build())
        } else {
            tracker.send(HitBuilders.EventBuilder()
                    .setCategory(event.mEventDescription)
                    .setAction(event.mParameters[AnalyticsEvent.ATTR_PARAM_ISSUE])
                    .setLabel(event.mParameters[AnalyticsEvent.ATTR_PARAM_ARTICLE])
                    .build())
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
