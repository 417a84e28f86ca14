package com.alvavex.svenbenny.whitelabelapplication.gcm

import android.app.IntentService
import android.content.Intent
import android.support.v4.app.JobIntentService

class WhiteLabelIntentService : IntentService("WhiteLabelIntentService") {
    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) JobIntentService.enqueueWork(this, WhiteLabelJobIntentService::class.java, 1, intent)
    }
}
