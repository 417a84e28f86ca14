package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import com.alvavex.svenbenny.whitelabelapplication.IssueFilter
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import java.util.TreeSet

class IssueGridViewAdapter(context: Context, data: Set<ProductInfo>) : BaseIssueGridViewAdapter<Int>(context, data) {
    init {
        mFilter = IssueFilter(this)
    }

    override fun onFilterResults(constraint: Int, filterResults: TreeSet<ProductInfo>?) {
        synchronized(mLock) {
            mFilteredData.clear()
            if (filterResults != null) mFilteredData.addAll(filterResults)
        }
        notifyDataSetChanged()
    }

    companion object {
        const val FILTER_ALL = 0
        const val FILTER_ENTITLED = 1
        const val FILTER_PAID = 2
        const val FILTER_DOWNLOADED = 3
        const val FILTER_ISSUES_GRID = 4
    }
}
