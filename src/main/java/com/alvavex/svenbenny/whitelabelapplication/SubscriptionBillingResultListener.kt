package com.alvavex.svenbenny.whitelabelapplication

import android.support.v4.util.LongSparseArray
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.billingmanager.BillingProduct

internal class SubscriptionBillingResultListener
/**
 * Creates a new SubscriptionBillingResultListener for getting billing results for a list of
 * subscriptions.
 *
 * @param mTask - task that created this listener.
 */
(private val mTask: SubscriptionListTask) : StoreManager.OnGetBillingDetailsResultListener {

    override fun onGetBillingDetailsResult(result: Int, subsList: LongSparseArray<BillingProduct>?) {
        // The pull-to-refresh flag is cleared for every result, success or failure, before any
        // early return.
        if (AlvaVexActivity.PULLTOREFRESH_CALLED)
            AlvaVexActivity.PULLTOREFRESH_CALLED = false
        // Only a successful, non-empty result updates products. Only type 1 entries are matched,
        // the counterpart of IssueBillingResultListener.
        if (result == StoreManager.RESULT_SUCCESSFUL && subsList != null) {
            // successful result
            if (subsList.size() == 0) {
                return
            }

            // Add the details from the store to the ProductInfo object
            val productList = mTask.mHandler.manager.productList
            for (productInfo in productList) {
                // only consider subscriptions
                if (productInfo.type != 1)
                    continue

                // Check if object has key
                val bp = subsList.get(productInfo.id)
                // get() returns null for ids that have no store entry, and those ids are skipped.
                if (bp == null) {
                    continue
                }

                productInfo.addInfo(bp)
            }
        }
    }
}
