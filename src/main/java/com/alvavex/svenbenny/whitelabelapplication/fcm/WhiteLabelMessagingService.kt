/*
 * Receives Firebase data messages, shows each as a notification unless Localytics accepts it, and
 * then asks FulfillmentService for a library update. onCreate must run before any message arrives,
 * because sendNotification reads the lateinit prefs it assigns. sendNotification turns the data
 * map into JSON, takes its "payload" object and maps it to a GcmMessage with Gson. It then builds
 * a channel id from the brand id, and an intent whose URI and text come from getNotificationUri
 * and getNotificationMessage. After posting, it advances a counter kept in SharedPreferences so
 * that each notification gets a new id.
 */
package com.alvavex.svenbenny.whitelabelapplication.fcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.localytics.android.Localytics
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.alvavex.svenbenny.whitelabelapplication.gcm.GcmMessage

import org.json.JSONException
import org.json.JSONObject

class WhiteLabelMessagingService : FirebaseMessagingService() {
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var prefs: SharedPreferences
    /**
     * Reloaded from prefs before every notify, so its in-memory value only matters between that
     * read and the write back.
     */
    var NOTIFICATION_ID: Int = 0
    override fun onCreate() {
        super.onCreate()

        prefs = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        remoteMessage?.from
        // The !! throws on a null message. Messages with an empty data map are skipped entirely,
        // including the library update.
        if (remoteMessage!!.data.isNotEmpty()) {
            // Let Localytics handle its own pushes when enabled, otherwise show the notification ourselves.
            if (!resources.getBoolean(com.alvavex.svenbenny.whitelabelapplication.R.bool.brand_localytics_key_enabled) ||
                    !resources.getBoolean(com.alvavex.svenbenny.whitelabelapplication.R.bool.brand_fcm_localytics_push_enabled)) {
                sendNotification(remoteMessage)
            } else {
                // A false return means Localytics did not accept the message, so it is still shown
                // here.
                if (!Localytics.handleFirebaseMessage(remoteMessage.data)) {
                    sendNotification(remoteMessage)
                }
            }
            LogUtils.d(LOG_TAG, "Received message: " + remoteMessage.toString())
            // Requested for every data message, whichever path showed it; the safe call skips it
            // when getService returns null.
            val fulfillmentService = FulfillmentService.getService()
            fulfillmentService?.requestLibraryUpdate()
        }
    }


    /**
     * Copies each entry into a Bundle sized to the map; a null map gives an empty Bundle.
     */
    private fun convertMap(map: Map<String, String>?): Bundle {
        val bundle = Bundle(map?.size ?: 0)
        map?.forEach { bundle.putString(it.key, it.value) }
        return bundle
    }

    // create the notification
    private fun sendNotification(remoteMessage: RemoteMessage?) {
        var json: JSONObject? = null
        try {
            // Map.toString gives text such as {payload={"message":"Hi"}}; swapping "=" for ":"
            // yields {payload:{"message":"Hi"}}, which JSONObject parses because it accepts
            // unquoted keys.
            json = JSONObject(remoteMessage!!.data.toString().replace("=", ":")).getJSONObject("payload")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val gson = Gson()
        // If parsing failed, json is null and json.toString() gives "null". Gson then returns
        // null, so this returns without posting anything.
        val message = gson.fromJson(json.toString(), GcmMessage::class.java) ?: return

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channelId: String
        // Hyphens become underscores and the id is cut to its first 30 characters, so a
        // 36-character brand id yields a 30-character channel id.
        if (resources.getString(R.string.brand_id).replace("-", "_").length > 30) {
            channelId = resources.getString(R.string.brand_id).replace("-", "_").substring(0, 30)
        } else {
            channelId = resources.getString(R.string.brand_id).replace("-", "_")
        }
        // Channels exist only from API 26. This runs for every notification, and re-creating an
        // existing channel id leaves its stored light and vibration settings unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the channel for the notification
            val mChannel = NotificationChannel(channelId, "Notification", NotificationManager.IMPORTANCE_HIGH)

            // Set the Notification Channel for the Notification Manager.
            mChannel.enableLights(true)
            mChannel.setLightColor(Color.BLUE)
            mChannel.enableVibration(true)
            // Values alternate wait and vibrate times in milliseconds, starting with a 100 ms
            // wait.
            mChannel.setVibrationPattern(longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400))
            notificationManager.createNotificationChannel(mChannel)
        }
        val notificationUri = getNotificationUri(message)
        val notificationMessage = getNotificationMessage(message)
        // Cretre the Intent for the NotificationManager whitch will open the app
        val notificationIntent = Intent(Intent.ACTION_VIEW, notificationUri, this, WhiteLabelActivity::class.java)

        notificationIntent.putExtra("ISNOTIFICATIONCLICK", true)
        // The URI is part of the intent's identity, so notifications for different issues get
        // distinct PendingIntents even though each uses request code 0.
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)

        val notificationBuilder = NotificationCompat.Builder(this@WhiteLabelMessagingService, channelId)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(resources.getString(R.string.brand_app_name))
                .setStyle(NotificationCompat.BigTextStyle().bigText(notificationMessage))
                .setContentText(notificationMessage)
                .setColor(resources.getColor(R.color.brand_color))
                .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true).apply {
                    setContentIntent(pendingIntent)
                }

        //Assign the current value from shared preferences, so we can increase it and
        //not overwrite the last created notification
        NOTIFICATION_ID = prefs.getInt("notificationNumber", 0)
        // For example, a stored counter of 4 posts this notification with id 4 and saves 5, so the
        // next notification does not replace this one.
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build())

        val editor = prefs.edit()
        NOTIFICATION_ID++ //Increase the notification number for the next notification
        editor.putInt("notificationNumber", NOTIFICATION_ID)
        // commit writes synchronously, so the new counter is stored before this method returns.
        editor.commit()//store the value back into shared preferences
    }

    /**
     * A custom message wins; otherwise the issue title is put into push_new_issue_message; with
     * neither, the result is null and the notification has no text.
     */
    private fun getNotificationMessage(gcmMessage: GcmMessage?): String? {

        if (gcmMessage == null) {
            return null
        }

        if (null != gcmMessage.message) {
            //If there is a custom message, we don't show the issue title. Instead we send it directly
            return gcmMessage.message
        }

        if (null == gcmMessage.issueTitle) {
            return null
        }
        //OK, this is a special message for a new issue. We replace our placeholder with the title of the new issue
        return if (this.resources.getString(R.string.push_new_issue_message).contains("%&amp;")) {
            this.resources.getString(R.string.push_new_issue_message).replace("%&amp;", gcmMessage.issueTitle!!)
        } else {
            // If the resource has no placeholder, replace leaves the text unchanged and the title
            // is not shown.
            this.resources.getString(R.string.push_new_issue_message).replace("%&", gcmMessage.issueTitle!!)
        }
    }

    private fun getNotificationUri(gcmMessage: GcmMessage?): Uri {
        val uri: Uri
        if (gcmMessage != null && gcmMessage.issueId != -1L) {
            uri = Uri.parse("internal://issue/" + gcmMessage.issueId)
        } else {
            uri = Uri.parse("internal://library/open")
        }
        return uri
    }

    companion object {
        private val LOG_TAG = "WhiteLabelMessagingService"

        /**
         * Names the preferences file that holds the notificationNumber counter. Changing it starts
         * the counter again at 0, so new ids can reuse those of notifications still shown.
         */
        val PREFERENCE_FILE = "com.alvavex.svenbenny.whitelabelapplication.gcm.WhiteLabelIntentService"
    }
}
