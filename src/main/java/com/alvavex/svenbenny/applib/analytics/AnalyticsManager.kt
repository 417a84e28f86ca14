package com.alvavex.svenbenny.applib.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import de.greenrobot.event.EventBus

/**
 * Hands the activity lifecycle and every posted [AnalyticsEvent] to the configured handlers.
 */
class AnalyticsManager private constructor() : Application.ActivityLifecycleCallbacks {

    private val handlers = ArrayList<AnalyticsHandler>()

    init {
        EventBus.getDefault().register(this)
    }

    @Synchronized
    fun initialize(analyticsHandlers: List<AnalyticsHandler>) {
        handlers.clear()
        handlers.addAll(analyticsHandlers)
    }

    @Synchronized
    private fun each(action: (AnalyticsHandler) -> Unit) = ArrayList(handlers).forEach(action)

    fun onEvent(event: AnalyticsEvent) = each { it.handleEvent(event) }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = each { it.onActivityCreated(activity, savedInstanceState) }

    override fun onActivityStarted(activity: Activity) = each { it.onActivityStarted(activity) }

    override fun onActivityResumed(activity: Activity) = each { it.onActivityResumed(activity) }

    override fun onActivityPaused(activity: Activity) = each { it.onActivityPaused(activity) }

    override fun onActivityStopped(activity: Activity) = each { it.onActivityStopped(activity) }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = each { it.onActivitySaveInstanceState(activity, outState) }

    override fun onActivityDestroyed(activity: Activity) = each { it.onActivityDestroyed(activity) }

    companion object {
        private var sInstance: AnalyticsManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): AnalyticsManager? {
            if (sInstance == null) {
                sInstance = AnalyticsManager()
            }
            return sInstance
        }
    }
}
