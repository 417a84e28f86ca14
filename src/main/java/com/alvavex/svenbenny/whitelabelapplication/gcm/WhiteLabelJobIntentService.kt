/*
 * Handles incoming GCM intents. It sorts each one by message type: send errors and server-side
 * deletions are only logged, while ordinary messages get a notification and a library update
 * request. sendNotification parses the "payload" extra as JSON into a GcmMessage and uses it to
 * build a deep-link URI and the notification text. It then sets up a channel on Android O and
 * later, and posts with an ID taken from a counter stored in private preferences. onCreate must
 * run before onHandleWork, because prefs is only assigned there.
 */
package com.alvavex.svenbenny.whitelabelapplication.gcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.NotificationCompat

import com.google.android.gms.gcm.GoogleCloudMessaging
import com.google.gson.Gson
import com.alvavex.svenbenny.applib.gcm.GcmJobIntentService
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity

class WhiteLabelJobIntentService : GcmJobIntentService() {

    /**
     * Copy of the stored counter at the time of the last post; the preference value, not this
     * field, carries the count across service instances.
     */
    var NOTIFICATION_ID: Int = 0
    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var prefs: SharedPreferences

    companion object {
        private val LOG_TAG = WhiteLabelIntentService::class.java.simpleName

        val PREFERENCE_FILE : String = "com.alvavex.svenbenny.whitelabelapplication.gcm.WhiteLabelIntentService"
    }

    public override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences(PREFERENCE_FILE, android.content.Context.MODE_PRIVATE)
    }

    override fun onHandleWork(intent: Intent) {
        val extras = intent.extras
        val messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent)
        LogUtils.d(LOG_TAG, "onHandleIntent:\nintent: ${intent.toString()}\n\ttype: $messageType\n\textras: ${extras!!.toString()}")

        // A present but empty bundle skips every branch, so nothing is logged as an error or
        // shown.
        if (!extras.isEmpty) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR == messageType) {
                LogUtils.e(LOG_TAG, "Send error: ${extras.toString()}")
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED == messageType) {
                LogUtils.e(LOG_TAG, "Deleted messages on server: ${extras.toString()}")
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE == messageType) {
                sendNotification(extras)
                LogUtils.d(LOG_TAG, "Received message: ${extras.toString()}")
                // When getService returns null, the safe call skips the library update without
                // error.
                FulfillmentService.getService()?.requestLibraryUpdate()
            }
        }

        // Reached for every message type, after the notification and update request have run.
        super.onHandleWork(intent)
    }

    private fun sendNotification(msgBundle: Bundle) {
        val gson = Gson()
        // Gson returns null for a missing payload string, so a message without "payload" posts
        // nothing.
        val message = gson.fromJson(msgBundle.getString("payload"), GcmMessage::class.java) ?: return

        val notificationManager = getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationUri = getNotificationUri(message)
        val notificationMessage = getNotificationMessage(message)

        // The deep-link URI travels as the intent's data to the explicitly targeted
        // WhiteLabelActivity; the same URI matches the same PendingIntent.
        val contentIntent = PendingIntent.getActivity(this, 0,
                Intent(Intent.ACTION_VIEW, notificationUri, this, WhiteLabelActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE)

        // Channel id is the brand id with '-' replaced, capped at 30 characters
        val channelId = if (resources.getString(R.string.brand_id).replace("-", "_").length > 30) {
            // For example, a 35-character brand id keeps only its first 30 characters after the
            // dashes become underscores.
            resources.getString(R.string.brand_id).replace("-", "_").substring(0, 30)
        } else {
            resources.getString(R.string.brand_id).replace("-", "_")
        }


        // ovo i za androidO
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every message; creating a channel whose id already exists does not reset the
            // user's importance setting for it.
            val notificationChannel = NotificationChannel(channelId, "Notification", NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.BLUE
            notificationChannel.enableVibration(true)
            notificationChannel.vibrationPattern =
                    longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            notificationManager!!.createNotificationChannel(notificationChannel)
        }


        val mBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(resources.getString(R.string.brand_app_name))
                .setStyle(NotificationCompat.BigTextStyle().bigText(notificationMessage))
                .setContentText(notificationMessage)
                .setColor(resources.getColor(R.color.brand_color))
                .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_LIGHTS or Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
        mBuilder.setContentIntent(contentIntent)

        // Each post uses the stored value and then saves it plus one, so the first notification
        // gets ID 0 and the next gets 1, and earlier ones are not replaced.
        NOTIFICATION_ID = prefs.getInt("notificationNumber", 0)
        val notification = mBuilder.build()
        notificationManager!!.notify(NOTIFICATION_ID, notification)
        val preferenceEditor = prefs.edit()
        NOTIFICATION_ID++
        preferenceEditor.putInt("notificationNumber", NOTIFICATION_ID)
        // commit writes synchronously, so the incremented counter is on disk before the next
        // message is handled.
        preferenceEditor.commit()
    }


    /**
     * The explicit message text wins; otherwise the text is the new-issue template filled with
     * issueTitle; with neither, the result is null.
     */
    private fun getNotificationMessage(gcmMessage: GcmMessage?): String? {
        if (gcmMessage == null) {
            return null
        }

        gcmMessage.message?.let { return it }

        if (gcmMessage.issueTitle == null) {
            return null
        }

        // The placeholder is accepted as the literal "%&amp;" or as "%&". For example, the
        // template "New issue: %&" with title "Spring" gives "New issue: Spring".
        return if (resources.getString(R.string.push_new_issue_message).contains("%&amp;")) {
            resources.getString(R.string.push_new_issue_message).replace("%&amp;", gcmMessage.issueTitle!!)
        } else {
            resources.getString(R.string.push_new_issue_message).replace("%&", gcmMessage.issueTitle!!)
        }
    }


    private fun getNotificationUri(gcmMessage: GcmMessage?): Uri {
        return if (gcmMessage != null && gcmMessage.issueId != -1L) {
            Uri.parse("internal://issue/" + gcmMessage.issueId)
        } else {
            Uri.parse("internal://library/open")
        }
    }

}
