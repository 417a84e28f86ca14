package com.alvavex.svenbenny.whitelabelapplication.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.adobe.mobile.Analytics
import com.adobe.mobile.Config
import com.alvavex.svenbenny.applib.analytics.AnalyticsHandler
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent

import java.util.Hashtable

/**
 * @details [OmnitureUpdateHandler] class will list all the  custom events which needs to be tracked
 *            in adobe omniture
 *
 */

class OmnitureUpdateHandler
/**
 * Constructor to set the context in [Config] for adobe analytics
 * @param context Context of the application
 */
(context: Context) : AnalyticsHandler {


    init {
        // Adobe Config needs the context before any Analytics call, so it is set at construction,
        // before handleEvent can run.
        Config.setContext(context)
        Config.setDebugLogging(false)
    }

    /**
     * @param event event for which tracking needs to be done
     */
    override fun handleEvent(event: AnalyticsEvent) {

        // This handler skips "Article Viewed", while the Firebase handler skips "Article Entered".
        if ("Article Viewed" == event.mEventDescription) {
            return
        }

        // The parameters are copied into a Hashtable to pass as Adobe context data.
        val dataMap = Hashtable<String, Any>()
        for ((key, value) in event.mParameters) {
            dataMap[key] = value
        }

        // Screen-tagged events send no context data.
        if (event.mScreenTag != null) {
            //track pages
            Analytics.trackState(event.mScreenTag, null)
        } else if ("Article Entered" == event.mEventDescription) {
            //track article
            Analytics.trackState(event.mParameters["article"], dataMap)
        } else {
            // The description itself becomes the state name.
            Analytics.trackState(event.mEventDescription, dataMap)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {
        //track when app opening
        Config.collectLifecycleData(activity)

    }

    override fun onActivityPaused(activity: Activity) {
        // Pairs with collectLifecycleData in onActivityResumed, so lifecycle data is collected
        // only while an activity is resumed.
        Config.pauseCollectingLifecycleData()

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }

}
