/*
 * Receives intents forwarded by GcmBroadcastReceiver and only releases their wake lock; it never
 * reads the message content.
 */
package com.alvavex.designd.messaging.gcm

import android.app.IntentService
import android.content.Intent
import android.support.v4.content.WakefulBroadcastReceiver

class GcmIntentService(name: String = "GcmIntentService") : IntentService(name) {

    override fun onHandleIntent(intent: Intent) {
        WakefulBroadcastReceiver.completeWakefulIntent(intent)
    }
}
