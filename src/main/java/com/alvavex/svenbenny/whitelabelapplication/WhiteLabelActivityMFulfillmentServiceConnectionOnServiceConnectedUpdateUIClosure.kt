/*
 * Refreshes the issues pager when the service signals a UI update; if the store/library fragment
 * is not an IssuesFragment, or lacks a pager or adapter, nothing happens.
 */
package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment

class WhiteLabelActivityMFulfillmentServiceConnectionOnServiceConnectedUpdateUIClosure(private val activity: WhiteLabelActivity) : Listeners.UpdateUI {

    override fun update() {
        if (activity.storeLibraryFragment is IssuesFragment) {
            val fragment = activity.storeLibraryFragment as IssuesFragment
            fragment.mPager?.adapter?.notifyDataSetChanged()
        }
    }
}
