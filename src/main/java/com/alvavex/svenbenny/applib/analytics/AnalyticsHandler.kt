package com.alvavex.svenbenny.applib.analytics

import android.app.Application
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent

/**
 * An analytics service: follows the activities and is handed every [AnalyticsEvent].
 */
interface AnalyticsHandler : Application.ActivityLifecycleCallbacks {
    fun handleEvent(event: AnalyticsEvent)
}
