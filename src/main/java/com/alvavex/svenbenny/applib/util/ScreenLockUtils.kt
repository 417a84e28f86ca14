package com.alvavex.svenbenny.applib.util

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration

object ScreenLockUtils {

    @JvmStatic
    fun lockScreenOrientation(activity: Activity) {
        activity.requestedOrientation = if (activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    @JvmStatic
    fun unlockScreenOrientation(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }
}
