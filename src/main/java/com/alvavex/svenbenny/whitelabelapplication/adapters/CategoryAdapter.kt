package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import com.alvavex.fulfillmentkit.model.Category
import com.alvavex.svenbenny.whitelabelapplication.CategoryFilter
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import java.util.TreeSet

class CategoryAdapter(context: Context, data: Set<ProductInfo>) : BaseIssueGridViewAdapter<Category>(context, data) {
    init {
        mFilter = CategoryFilter(this)
    }

    override fun onFilterResults(constraint: Category, filterResults: TreeSet<ProductInfo>?) {
        synchronized(mLock) {
            mFilteredData.clear()
            if (filterResults != null) mFilteredData.addAll(filterResults)
        }
        notifyDataSetChanged()
    }
}
