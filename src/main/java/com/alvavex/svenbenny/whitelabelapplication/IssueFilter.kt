/*
 * Filters the issues shown by IssueGridViewAdapter using an integer criterion. performFiltering
 * copies the adapter's current sorted set and keeps the ProductInfo items that match the chosen
 * filter constant. It returns them in a new TreeSet ordered by the adapter's comparator.
 * publishResults then passes the criterion and that set back to the adapter through
 * onFilterResults.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.widget.Filter

import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssueGridViewAdapter

import java.util.SortedSet
import java.util.TreeSet

import net.niiranen.genericfilter.GenericFilter

class IssueFilter(private val mAdapter: IssueGridViewAdapter) : GenericFilter<Int>() {
    override fun performFiltering(filterCriteria: Int?): Filter.FilterResults {
        val tmpFilterResults = Filter.FilterResults()

        // Copying the adapter's set lets the loop work on a snapshot rather than the adapter's
        // live set; the cast requires that set to be a SortedSet.
        val mCurrentResults = TreeSet<ProductInfo>(mAdapter.set as SortedSet<ProductInfo>)

        // An empty snapshot gives count 0 and leaves values null, so the adapter receives null
        // rather than an empty set.
        if (mCurrentResults.isEmpty()) {
            tmpFilterResults.count = 0
        } else {
            val tmpTreeSet = TreeSet<ProductInfo>(BaseIssueGridViewAdapter.productInfoComparator)
            for (productInfo in mCurrentResults) {
                // Each nesting level tests one filter constant. A null or unrecognised criterion
                // falls through to the innermost branch and keeps every item.
                if (filterCriteria == null || filterCriteria != IssueGridViewAdapter.FILTER_ENTITLED) {
                    if (filterCriteria == null || filterCriteria != IssueGridViewAdapter.FILTER_PAID) {
                        if (filterCriteria == null || filterCriteria != IssueGridViewAdapter.FILTER_DOWNLOADED) {
                            if (filterCriteria == null || filterCriteria != IssueGridViewAdapter.FILTER_ISSUES_GRID) {
                                tmpTreeSet.add(productInfo)
                            } else {
                                if (productInfo.displayInIssuesGridView()) {
                                    // In the issues grid, items of type 1 are kept only while not
                                    // entitled. Any other type is kept once
                                    // displayInIssuesGridView passes.
                                    if (productInfo.type == 1) {
                                        if (!productInfo.isEntitled)
                                            tmpTreeSet.add(productInfo)
                                    } else {
                                        tmpTreeSet.add(productInfo)
                                    }
                                }
                            }
                        } else {
                            // FILTER_DOWNLOADED keeps only items whose state is STATE_READY.
                            if (productInfo.state == ProductInfo.STATE_READY) {
                                tmpTreeSet.add(productInfo)
                            }
                        }
                    } else {
                        if (!productInfo.isEntitled)
                            tmpTreeSet.add(productInfo)
                    }
                } else {
                    if (productInfo.isEntitled)
                        tmpTreeSet.add(productInfo)
                }
            }
            tmpFilterResults.count = tmpTreeSet.size
            tmpFilterResults.values = tmpTreeSet
        }
        return tmpFilterResults
    }

    override fun publishResults(filterCriteria: Int?, tmpFilterResults: Filter.FilterResults) {
        mAdapter.onFilterResults(filterCriteria!!, tmpFilterResults.values as? TreeSet<ProductInfo>)
    }

}
