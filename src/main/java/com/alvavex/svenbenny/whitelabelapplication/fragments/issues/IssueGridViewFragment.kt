/*
 * Base for issue grids filtered by an Int constraint: it builds an IssueGridViewAdapter over the
 * ProductList's filtered data, and each subclass picks the filter value through getConstraint.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import com.alvavex.svenbenny.whitelabelapplication.ProductList
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssueGridViewAdapter

public abstract class IssueGridViewFragment : BaseIssueGridViewFragment<Int>() {

    override fun createAdapter(products: ProductList): BaseIssueGridViewAdapter<Int> {
        // Needs an attached context, or the !! throws.
        return IssueGridViewAdapter(context!!, products.filteredData)
    }

    abstract override fun getConstraint(): Int?

}
