package com.alvavex.svenbenny.applib.analytics

import android.app.Activity
import android.os.Bundle
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.facebook.appevents.AppEventsLogger

/**
 * Sends screens and events to Facebook app events.
 */
class FacebookAnalyticsHandler(activity: Activity, applicationId: String) : AnalyticsHandler {

    private val logger = AppEventsLogger.newLogger(activity, applicationId)

    override fun handleEvent(event: AnalyticsEvent) {
        val parameters = Bundle()
        for ((key, value) in event.mParameters) {
            parameters.putString(key, value)
        }
        logger.logEvent(event.mScreenTag ?: event.mEventDescription, parameters)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
