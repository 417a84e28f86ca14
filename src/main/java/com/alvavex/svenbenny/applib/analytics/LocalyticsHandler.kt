package com.alvavex.svenbenny.applib.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.localytics.android.Localytics

/**
 * Sends screens and events to Localytics.
 */
class LocalyticsHandler(context: Context, appKey: String, senderId: String?, pushEnabled: Boolean) : AnalyticsHandler {

    override fun handleEvent(event: AnalyticsEvent) {
        if (event.mScreenTag != null) {
            Localytics.tagScreen(event.mScreenTag)
        } else {
            Localytics.tagEvent(event.mEventDescription, event.mParameters)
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
