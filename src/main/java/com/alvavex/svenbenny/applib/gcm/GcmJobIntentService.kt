/*
 * JobIntentService variant for Android O and above; each work intent only releases its
 * wakeful-receiver wake lock.
 */
package com.alvavex.svenbenny.applib.gcm

import android.content.Intent
import android.support.v4.app.JobIntentService
import android.support.v4.content.WakefulBroadcastReceiver

open class GcmJobIntentService : JobIntentService() {
    public override fun onHandleWork(intent: Intent) {
        WakefulBroadcastReceiver.completeWakefulIntent(intent)
    }
}
