/*
 * Handles incoming push broadcasts in two steps. A registration callback that carries a non-empty
 * registration_id is stored and sent to the backend through FcmManager or GcmManager, chosen by
 * the brand_firebase_push_enabled resource. Then, below Android O, any intent without an "ll"
 * extra is pointed at the component from getIntentServiceName and started as a wakeful service.
 * That service holds a wake lock until it calls completeWakefulIntent. Subclasses can override the
 * component choice.
 */
package com.alvavex.svenbenny.applib.gcm

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.content.WakefulBroadcastReceiver
import android.text.TextUtils

import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.fcm.FcmManager

open class GcmBroadcastReceiver : WakefulBroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Only the registration action with extras is handled here, but the forwarding step below
        // runs for every intent, including this one.
        if (intent.action != null && intent.action == ACTION_REGISTRATION_CALLBACK_INTENT && intent.extras != null) {
            val extras = intent.extras

            val registrationId = extras!!.getString("registration_id")

            if (!TextUtils.isEmpty(registrationId)) {
                val usingFcm = context.resources.getBoolean(R.bool.brand_firebase_push_enabled)
                if (usingFcm) {
                    // The !! throws if the singleton accessor returns null.
                    val fcm = FcmManager.instance!!
                    fcm.storeRegistrationId(registrationId)
                    fcm.sendRegistrationIdToBackend()
                } else {
                    val gcm = GcmManager.instance!!
                    // storeRegistrationId writes only while the manager tracks an activity, and
                    // the send uses the manager's own mRegID rather than the id passed here.
                    gcm.storeRegistrationId(registrationId)
                    gcm.sendRegistrationIdToBackend()
                }
            }
        }

        val localyticsGcmMessage: Boolean
        val bundle = intent.extras
        localyticsGcmMessage = bundle != null && bundle.containsKey("ll")

        // Both conditions must hold, so on O and above this receiver starts nothing.
        if (!localyticsGcmMessage && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Messages carrying the "ll" extra are not forwarded to the intent service.
            startWakefulService(context, intent.setComponent(getIntentServiceName(context)))
        }
    }

    /**
     * Chooses the JobIntentService on O and above and the IntentService below, both in the app's
     * own package.
     */
    protected open fun getIntentServiceName(context: Context): ComponentName {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ComponentName(context.packageName, GcmJobIntentService::class.java.name)
        } else {
            ComponentName(context.packageName, GcmIntentService::class.java.name)
        }
    }

    companion object {

        private val ACTION_REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION"
    }
}
