package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentHelper
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription

/**
 * Parses a list of subscriptions and adds the gathered data into the product list
 */
internal class SubscriptionListTask(
        val mHandler: SubscriptionRequestHandler,
        private val subscriptions: List<ServicePlusSubscription>)
    : Runnable {

    override fun run() {
        val manager = mHandler.manager
        if (!manager.isFulfillmentServiceBound || manager.mContext == null)
            return

        // The app config is also required, because the cover URL template is read from it below.
        if (!manager.mFulfillmentBinder!!.service.isAppConfigReceived)
            return

        val subscriptionProductList = ArrayList<ProductInfo>(
                subscriptions.size)

        val library = manager.mFulfillmentBinder!!.service.mLibrary
        if (library == null) {
            LogUtils.w(IssueManager.LOG_TAG, "Library is null when receiving subscriptions from backend")
            return
        }
        val activeSubsProducts = library.activeSubscriptionProducts

        // The template is read once for all subscriptions. template!! throws if the config has no
        // subscription image template.
        val template = manager.mFulfillmentBinder!!.service.mAppConfig!!.subscription_image_url_template

        // Traverse all the subscription products
        for (sub in subscriptions) {
            val pi = ProductInfo(manager.mContext)
            pi.addInfo(sub)
            pi.coverUrl = FulfillmentHelper.generateCoverImageUrl(template!!, pi.id, false)

            // Check if the user has an active subscription against this product from Fulfillment
            if (activeSubsProducts != null && activeSubsProducts.contains(pi.id)) {
                // Subscriptions the user already holds are hidden from the grid. They are still
                // put in the list and priced by the store.
                pi.setDisplayInIssuesGridView(false)
            }

            manager.productList.put(pi)

            subscriptionProductList.add(pi)
        }

        // Query the store for subscription details
        StoreManager.instance!!.getBillingDetails(subscriptionProductList,
                SubscriptionBillingResultListener(this))

        // Update Products from the list that are being displayed in the GridView
        manager.productList.updateFilter()
    }

}
