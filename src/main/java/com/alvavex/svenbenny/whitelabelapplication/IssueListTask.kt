/*
 * Runs on the manager's executor and turns fetched issues into ProductInfo entries. Each entry is
 * marked entitled from the library, gets its download state fixed, and is either stored in the
 * product list or disabled if listed as deleted. Issues with a product identifier are then sent to
 * the store for billing details, the grid filter is refreshed, and folders are requested.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.text.TextUtils
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue

/**
 * Parses the list of issues and adds the gathered information to the list displayed in the
 * GridView.
 */
internal class IssueListTask(
        val mHandler: IssueRequestHandler,
        private val issues: List<ServicePlusIssue>)
    : Runnable {

    override fun run() {
        val manager = mHandler.manager
        // Returns silently if the service was unbound or the context is gone by the time the task
        // runs.
        if (!manager.isFulfillmentServiceBound || manager.mContext == null)
            return

        val library = manager.mFulfillmentBinder!!.service.mLibrary
        if (library == null) {
            LogUtils.w(IssueManager.LOG_TAG, "Library is null when receiving issues from backend")
            return
        }

        val deletedIssueIDs = library.deleted_issue_ids
        val entitlements = library.entitlements

        val patronIssues = ArrayList<ProductInfo>(issues.size)
        for (issue in issues) {
            val pi = ProductInfo(manager.mContext)
            pi.addInfo(issue)

            if (entitlements != null && entitlements.contains(pi.id))
                pi.isEntitled = true

            manager.fixDownloadState(pi)

            // In this loop, deleted issues go to disableIssues instead of the product list.
            if (deletedIssueIDs != null && deletedIssueIDs.contains(pi.id)) {
                manager.disableIssues(pi)
            } else {
                manager.productList.put(pi)
            }

            // Only issues with a store product identifier are priced; an unentitled issue without
            // one is hidden from the grid.
            if (!TextUtils.isEmpty(pi.productIdentifier)) {
                patronIssues.add(pi)
            } else if (!pi.isEntitled) {
                pi.setDisplayInIssuesGridView(false)
            }
        }

        // Query the store for issue details
        StoreManager.instance!!.getBillingDetails(patronIssues,
                IssueBillingResultListener(this))

        // Update Products from the list that are being displayed in the GridView
        manager.productList.updateFilter()

        // Get Folders
        manager.mFulfillmentBinder!!.service?.requestFolders(manager.mRequestFolderListener)
    }

}
