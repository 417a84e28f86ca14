/*
 * Issue grid limited by the FILTER_ENTITLED constraint, with an optional title; it also detaches
 * the grid's adapter when its view is destroyed.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import android.annotation.SuppressLint

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssueGridViewAdapter

@SuppressLint("ValidFragment")
public class EntitlementsFragment : IssueGridViewFragment {

    constructor() {

    }

    constructor(title: String) : this() {
        mTitle = title

    }

    override fun getConstraint(): Int {
        return IssueGridViewAdapter.FILTER_ENTITLED
    }

    override fun onDestroyView() {
        // The adapter is cleared before the base teardown runs, so the grid drops its link to it
        // while the view still exists.
        mIssueGridView.adapter = null
        super.onDestroyView()
    }

    override fun reachedListViewTop(enabled: Boolean) {
        (getActivity() as AlvaVexActivity).enablePullTORefresh(enabled)
    }
}
