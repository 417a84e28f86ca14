package com.alvavex.svenbenny.applib.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.flurry.android.FlurryAgent

/**
 * Sends screens and events to Flurry.
 */
class FlurryHandler(context: Context, apiKey: String) : AnalyticsHandler {

    init {
        FlurryAgent.init(context, apiKey)
    }

    override fun handleEvent(event: AnalyticsEvent) {
        FlurryAgent.logEvent(event.mScreenTag ?: event.mEventDescription, event.mParameters)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
