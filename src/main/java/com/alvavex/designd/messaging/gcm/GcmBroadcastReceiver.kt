/*
 * Handles GCM broadcasts. A registration callback with a non-empty registration_id is saved and
 * sent to the backend through the GcmManager singleton. Every intent, registration or not, is then
 * passed to GcmIntentService, which releases the wake lock taken here.
 */
package com.alvavex.designd.messaging.gcm

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.support.v4.content.WakefulBroadcastReceiver
import android.text.TextUtils

// Stores a registration id delivered by GCM and hands every intent to GcmIntentService under a wake lock.
open class GcmBroadcastReceiver : WakefulBroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (ACTION_REGISTRATION_CALLBACK_INTENT == intent.action && intent.extras != null) {
            val registrationId = intent.extras!!.getString("registration_id")
            if (registrationId != null && !TextUtils.isEmpty(registrationId)) {
                val instance = GcmManager.instance
                instance.storeRegistrationId(registrationId)
                instance.sendRegistrationIdToBackend()
            }
        }
        // setComponent points the intent at this package's GcmIntentService, and the wake lock
        // lasts until that service calls completeWakefulIntent.
        startWakefulService(context, intent.setComponent(getIntentServiceName(context)))
    }

    companion object {
        private const val ACTION_REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION"
    }

    protected fun getIntentServiceName(context: Context): ComponentName {
        return ComponentName(context.packageName, GcmIntentService::class.java.name)
    }
}
