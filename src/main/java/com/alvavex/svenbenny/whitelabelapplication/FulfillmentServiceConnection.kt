package com.alvavex.svenbenny.whitelabelapplication

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.alvavex.svenbenny.serviceplus.FulfillmentService

class FulfillmentServiceConnection(private val activity: WhiteLabelActivity) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        activity.mFulfillmentBinder = service as FulfillmentService.FulfillmentBinder
        activity.isFulfillmentServiceBound = true
        service.service.updateUI = WhiteLabelActivityMFulfillmentServiceConnectionOnServiceConnectedUpdateUIClosure(activity)
        service.service.addAppConfigRequestListener(WhiteLabelActivityMFulfillmentServiceConnectionOnServiceConnectedAppConfigClosure(activity))
    }

    override fun onServiceDisconnected(name: ComponentName) {
        activity.mFulfillmentBinder = null
        activity.isFulfillmentServiceBound = false
    }
}
