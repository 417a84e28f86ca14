/*
 * Handles Firebase token refreshes by reading the new token and handing it to Localytics when both
 * brand flags are true and the token is non-empty. It then gives the token to the shared
 * FcmManager, which stores it in preferences and sends it to the backend only when it is
 * non-empty.
 */
package com.alvavex.svenbenny.applib.fcm

import android.text.TextUtils
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.localytics.android.Localytics
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.utils.LogUtils

/**
 * Service which is required to get a new FCM token when the existing one is invalid or no longer available.
 */
class FCMWhiteLabelIntentService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {

        val instanceId = FirebaseInstanceId.getInstance()
        val newToken = instanceId.token

        if (resources.getBoolean(R.bool.brand_fcm_localytics_push_enabled)
                && resources.getBoolean(R.bool.brand_localytics_key_enabled)
                && !TextUtils.isEmpty(newToken)) {
            Localytics.setPushRegistrationId(newToken)
        }

        val fcmManager = FcmManager.instance!!
        // The in-memory id is set even when the token is null or empty, so a later register() call
        // will fetch a token in the background instead of sending.
        fcmManager.mRegID = newToken

        LogUtils.d(LOG_TAG, "Refreshed token: " + fcmManager.mRegID)

        if (!TextUtils.isEmpty(newToken)) {
            fcmManager.storeRegistrationId(newToken!!)
            fcmManager.sendRegistrationIdToBackend()
        }
    }

    companion object {
        private val LOG_TAG = "FCMWhiteLabelIntentService"
    }
}
