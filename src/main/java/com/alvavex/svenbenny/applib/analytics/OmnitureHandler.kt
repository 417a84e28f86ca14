/*
 * Forwards activity lifecycle calls and app events to the shared ADMS_Measurement instance. The
 * constructor configures that instance once. Each resume and pause then starts and stops
 * measurement for the visible activity. handleEvent turns each AnalyticsEvent into either a state
 * call or a link call.
 */
package com.alvavex.svenbenny.applib.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.adobe.adms.measurement.ADMS_Measurement
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent

import java.util.Hashtable

class OmnitureHandler
/**
 * Initializes AppMeasurement Framework.
 */
(context: Context, reportSuiteIDs: String, trackingServer: String, /**
                                                                      * Offline Tracking
 */
 private var enableOfflineTracking: Boolean) : AnalyticsHandler {

    init {
        val measurement = ADMS_Measurement.sharedInstance(context)
        measurement.configureMeasurement(reportSuiteIDs, trackingServer)
        measurement.setDebugLogging(false)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    // The offline settings are applied before startActivity on every resume, so the flag given to
    // the constructor is reapplied for each activity; onActivityPaused makes the matching
    // stopActivity call.
    override fun onActivityResumed(activity: Activity) {
        val measurement = ADMS_Measurement.sharedInstance(activity)
        measurement.setOfflineTrackingEnabled(enableOfflineTracking)
        measurement.setOfflineHitLimit(10000)
        measurement.startActivity(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        ADMS_Measurement.sharedInstance(activity).stopActivity()
    }

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {}

    override fun onActivityDestroyed(activity: Activity) {}

    // Article Viewed events are dropped before any work. Any other event has its parameters copied
    // into a Hashtable and is sent by exactly one branch, where a non-null screen tag wins over
    // any description.
    override fun handleEvent(event: AnalyticsEvent) {
        if ("Article Viewed" == event.mEventDescription) {
            return
        }
        val measurement = ADMS_Measurement.sharedInstance()
        val parametersMap = Hashtable<String, Any>()
        for (entry in event.mParameters.entries) {
            parametersMap[entry.key] = entry.value
        }

        //Handle different events here
        if (event.mScreenTag != null) {
            measurement.trackAppState(event.mScreenTag)
        } else if ("Link Area" == event.mEventDescription) {
            // The link name and type come from the "link" and "link type" parameters; a missing
            // key makes the map lookup yield null.
            measurement.trackLink(event.mParameters["link"], "o", event.mParameters["link type"], parametersMap, null)
        } else if ("Article Entered" == event.mEventDescription) {
            // For Article Entered, the "article" parameter, not the description, becomes the state
            // name.
            measurement.trackAppState(event.mParameters["article"], parametersMap)
        } else {
            // Any other description is used directly as the state name, with the copied parameters
            // attached.
            measurement.trackAppState(event.mEventDescription, parametersMap)
        }

    }
}
