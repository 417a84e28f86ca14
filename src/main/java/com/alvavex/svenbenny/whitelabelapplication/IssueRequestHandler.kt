/*
 * Receives issue-list results from the fulfillment service; successes go to an IssueListTask and
 * failures are only logged.
 */
package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue

/**
 * Listener to receive results from the Fulfillment servers - Issues
 */
class IssueRequestHandler(val manager: IssueManager) : Listeners.IssueRequestListener {

    override fun onRequestSuccess(resultList: List<ServicePlusIssue>) {
        // Parsing is queued on the manager's executor rather than done inside this callback.
        this.manager.mExecutor.execute(IssueListTask(this, resultList))
    }

    override fun onRequestFail() {
        LogUtils.e(IssueManager.LOG_TAG, "Unable to get issues.")
    }

}
