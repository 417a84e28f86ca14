/*
 * Receives intents forwarded by the wakeful receiver and only releases the wake lock held for
 * each; the second constructor lets subclasses name the worker thread.
 */
package com.alvavex.svenbenny.applib.gcm

import android.app.IntentService
import android.content.Intent
import android.support.v4.content.WakefulBroadcastReceiver

open class GcmIntentService : IntentService {
    constructor() : super("GcmIntentService")

    constructor(name: String) : super(name)

    override fun onHandleIntent(intent: Intent?) {
        WakefulBroadcastReceiver.completeWakefulIntent(intent!!)
    }
}
