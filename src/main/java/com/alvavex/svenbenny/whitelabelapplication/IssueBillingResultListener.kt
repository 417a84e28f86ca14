package com.alvavex.svenbenny.whitelabelapplication

import android.support.v4.util.LongSparseArray
import com.alvavex.svenbenny.billingmanager.BillingProduct

internal class IssueBillingResultListener
/**
 * Creates a new listener for getting billing results for a list of issues.
 *
 * @param mTask The task that created this listener.
 */
(private val mTask: IssueListTask) : StoreManager.OnGetBillingDetailsResultListener {

    // Only a successful result with a non-empty map changes anything. Failures and empty maps are
    // ignored without notice.
    override fun onGetBillingDetailsResult(result: Int, issueList: LongSparseArray<BillingProduct>?) {
        if (result == StoreManager.RESULT_SUCCESSFUL && issueList != null) {
            // successful result
            if (issueList.size() == 0) {
                return
            }

            // Add the details from the store to the ProductInfo object
            val productList = mTask.mHandler.manager.productList
            for (productInfo in productList) {
                // Skip subscriptions
                if (productInfo.type != 1) {
                    // Try to find product for this directory
                    val productId = productInfo.id
                    val ii = issueList.indexOfKey(productId)
                    // A negative index means the store has no entry for this id. This check makes
                    // the get() below non-null, so its !! cannot throw.
                    if (ii < 0) {
                        // Not found
                        continue
                    }

                    val bp = issueList.get(productId)!!
                    productInfo.addInfo(bp)
                }
            }
        }
    }

}
