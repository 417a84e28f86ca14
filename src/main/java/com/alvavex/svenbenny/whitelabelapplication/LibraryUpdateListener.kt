/*
 * Turns a billing purchase-update callback into a library refresh request, made only when
 * purchases changed, whatever the response code.
 */
package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.billingmanager.BillingManager
import com.alvavex.svenbenny.serviceplus.FulfillmentService

internal object LibraryUpdateListener : BillingManager.UpdateListener {

    override fun onUpdateResponse(responseCode: Int, changed: Boolean) {
        if (changed) {
            FulfillmentService.getService()!!.requestLibraryUpdate()
        }
    }

}
