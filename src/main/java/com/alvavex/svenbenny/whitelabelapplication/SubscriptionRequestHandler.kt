/*
 * Receives subscription-list results from the fulfillment service. Successes are queued as a
 * SubscriptionListTask on the manager's executor; failures are logged and clear the
 * pull-to-refresh flag.
 */
package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription

/**
 * Listener to receive results from the Fulfillment servers - Subscriptions
 */
class SubscriptionRequestHandler(val manager: IssueManager) : Listeners.SubscriptionRequestListener {

    override fun onRequestSuccess(resultList: List<ServicePlusSubscription>) {
        this.manager.mExecutor.execute(SubscriptionListTask(this, resultList))
    }

    override fun onRequestFail() {
        LogUtils.e(IssueManager.LOG_TAG, "Unable to get subscriptions.")
        // The flag is cleared here because SubscriptionBillingResultListener, which otherwise
        // resets it, is not reached on this path.
        if (AlvaVexActivity.PULLTOREFRESH_CALLED)
            AlvaVexActivity.PULLTOREFRESH_CALLED = false
    }

}
