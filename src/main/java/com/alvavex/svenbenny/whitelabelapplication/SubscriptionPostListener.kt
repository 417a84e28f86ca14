package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.fulfillmentkit.util.SubscriptionDetails
import com.alvavex.svenbenny.billingmanager.BillingProduct
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.Listeners

class SubscriptionPostListener
/**
 * Creates a new PostSubscriptionDataListener for posting subscription data.
 *
 * @param bp - The BillingProduct that this listener is associated with.
 */
(private val bp: BillingProduct) : Listeners.PostSubscriptionDataListener {

    // Stored details for this SKU are removed only after a successful post. On failure they are
    // kept.
    override fun onSuccess() {
        // SUCCESSFUL - remove the stored details
        SubscriptionDetails.removeData(bp.sku)
        LogUtils.d(IssueManager.LOG_TAG, "Data posted successfully")
    }

    override fun onFail() {
        // Do nothing.
    }

}
