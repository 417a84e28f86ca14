/*
 * Acts only on the install-referrer broadcast. A referrer extra containing utm_source is saved
 * through CampaignMeasurementPreferences. Every such broadcast, with or without a referrer, is
 * then handed to the Localytics ReferralReceiver.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.localytics.android.ReferralReceiver

/**
 * Handles the install referrer broadcast: stores a campaign referrer and forwards the intent to Localytics.
 */
class InstallReferrerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (null != intent &&
                "com.android.vending.INSTALL_REFERRER" == intent.action) {

            if(intent.hasExtra("referrer"))
            {
                val referrerString: String? = intent.getStringExtra("referrer")
                if (referrerString != null && referrerString.contains("utm_source")) {
                    intent.getStringExtra("referrer")?.let {
                        val referrers = it
                        // getInstance is called with the context before saveReferrer, which takes
                        // no context of its own, so keep that order.
                        CampaignMeasurementPreferences.getInstance(context)
                        CampaignMeasurementPreferences.saveReferrer(referrers)
                    }
                }
            }

            // Runs for every install-referrer intent, even when nothing was stored above.
            localyticsReferralReceiver(context, intent)
        }
    }

 fun localyticsReferralReceiver(context: Context, intent: Intent) {
        val receiver = ReferralReceiver()
        receiver.onReceive(context, intent)
    }
}
