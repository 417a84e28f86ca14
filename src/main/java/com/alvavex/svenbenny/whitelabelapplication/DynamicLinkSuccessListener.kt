/*
 * Turns a resolved dynamic link into analytics events. The UTM source, medium and campaign query
 * parameters are copied into one bundle, which is logged twice: once as a campaign_details event
 * and once as the standard app-open event. A null result does nothing. Any exception while reading
 * the link or logging is caught and logged instead, and the success debug line is written either
 * way.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.os.Bundle
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.alvavex.svenbenny.mibkit.utils.LogUtils

object DynamicLinkSuccessListener : OnSuccessListener<PendingDynamicLinkData> {
    override fun onSuccess(pendingDynamicLinkData: PendingDynamicLinkData?) {
        if (pendingDynamicLinkData != null) {
            val deepLink = pendingDynamicLinkData.link
            try {
                val source: String =
                    deepLink.getQueryParameter("utm_source").toString()
                val medium: String =
                    deepLink.getQueryParameter("utm_medium").toString()
                val campaign: String =
                    deepLink.getQueryParameter("utm_campaign").toString()
                // Only keys that pass the emptiness checks below are added, so the bundle may hold
                // fewer than three entries.
                val bundle = Bundle()
                if (!source.isNullOrEmpty()) {
                    bundle.putString("source", source)
                }
                if (!medium.isNullOrEmpty()) {
                    bundle.putString("medium", medium)
                }
                if (!campaign.isNullOrEmpty()) {
                    bundle.putString("campaign", campaign)
                }
                WhiteLabelActivity.firebaseAnalytics
                    .logEvent("campaign_details", bundle)
                // The same bundle is reused for the app-open event, so both events carry identical
                // parameters.
                WhiteLabelActivity.firebaseAnalytics
                    .logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle)
            } catch (e: Exception) {
                LogUtils.e(WhiteLabelActivity.LOG_TAG, "Parameters not defined")
            }
            LogUtils.d(WhiteLabelActivity.LOG_TAG, "getDynamicLink:onSuccess")
        }
    }
}
