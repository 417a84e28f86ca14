/*
 * Narrows a category adapter's product set to the products whose ids the chosen category lists.
 * Filtering copies the adapter's set and sorts matches with the grid adapter's comparator.
 * Publishing hands the category and the result set back to onFilterResults.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.widget.Filter
import com.alvavex.fulfillmentkit.model.Category
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.CategoryAdapter
import net.niiranen.genericfilter.GenericFilter
import java.util.TreeSet

internal class CategoryFilter(private val mAdapter: CategoryAdapter) : GenericFilter<Category>() {

    override fun performFiltering(constraint: Category?): Filter.FilterResults {
        val results = Filter.FilterResults()

        val sourceSet = TreeSet(mAdapter.set)
        val filteredSet: TreeSet<ProductInfo>

        // With an empty source or a null category, the count is 0 and no values are set, so
        // publishResults passes null.
        if (!sourceSet.isEmpty() && constraint != null) {
            filteredSet = TreeSet(BaseIssueGridViewAdapter.productInfoComparator)

            for (info in sourceSet) {
                if (constraint.issue_ids!!.contains(info.id)) {
                    filteredSet.add(info)
                }
            }
            results.count = filteredSet.size
            results.values = filteredSet

        } else {
            results.count = 0
        }
        return results
    }

    override fun publishResults(constraint: Category, filterResults: Filter.FilterResults) {
        mAdapter.onFilterResults(constraint, filterResults.values as? TreeSet<ProductInfo>)
    }
}
