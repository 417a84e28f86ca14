/*
 * Issue grid limited to downloaded issues: it supplies only an optional title and the
 * FILTER_DOWNLOADED constraint, and IssueGridViewFragment builds the adapter.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import android.annotation.SuppressLint

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssueGridViewAdapter

@SuppressLint("ValidFragment")
public class DownloadedIssuesFragment : IssueGridViewFragment {

    constructor() {

    }

    constructor(title: String) : this() {
        mTitle = title

    }

    override fun getConstraint(): Int {
        return IssueGridViewAdapter.FILTER_DOWNLOADED
    }

    /**
     * Requires an AlvaVexActivity host, whose pull-to-refresh it toggles.
     */
    override fun reachedListViewTop(enabled: Boolean) {
        (getActivity() as AlvaVexActivity).enablePullTORefresh(enabled)
    }
}
