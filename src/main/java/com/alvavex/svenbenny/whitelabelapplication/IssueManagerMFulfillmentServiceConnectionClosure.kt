/*
 * Handles binding to the fulfillment service. It stores the binder, marks it bound and merges any
 * local products into the product list. It then runs the manager's init, deferring it through
 * FulfillmentAppConfigListener until the app config is received.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.alvavex.svenbenny.serviceplus.FulfillmentService

class IssueManagerMFulfillmentServiceConnectionClosure(val manager: IssueManager) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        manager.mFulfillmentBinder = service as FulfillmentService.FulfillmentBinder
        manager.isFulfillmentServiceBound = true

        // Add the local products to our product list
        val localProducts = manager.localProducts
        if (localProducts != null)
            manager.productList.addAll(localProducts)

        // Check if we need to receive app configuration information from the server.
        if (!manager.mFulfillmentBinder!!.service.isAppConfigReceived) {
            manager.mFulfillmentBinder!!.service.addAppConfigRequestListener(FulfillmentAppConfigListener(this))
        } else {
            manager.init()
        }
    }

    override fun onServiceDisconnected(name: ComponentName) {
        manager.mFulfillmentBinder = null
        // Resets the bound flag that IssueListTask checks before it touches the binder.
        manager.isFulfillmentServiceBound = false
    }

}
