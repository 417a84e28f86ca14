/*
 * Shows a grid of products narrowed to one Category, which the base grid fragment uses as its
 * filter constraint. The category comes in through the constructor, is saved as JSON in the
 * instance state and read back in onCreate, so a recreated fragment keeps it. Products arrive
 * first through createAdapter and later through setDataToRefresh, which refills the adapter and
 * filters by the category again.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import android.annotation.SuppressLint
import android.os.Bundle

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.alvavex.fulfillmentkit.model.Category
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.whitelabelapplication.ProductList
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.CategoryAdapter

@SuppressLint("ValidFragment")
class CategoryFragment : BaseIssueGridViewFragment<Category>{
    private var mCategory: Category? = null
    var categoryAdapter: CategoryAdapter? = null
    var products: ProductList? = null

    constructor(category: Category) : this() {
        this.mTitle = category.name
        this.mCategory = category
    }

    /**
     * The no-argument constructor leaves mCategory null until onCreate restores it from the saved
     * bundle.
     */
    constructor()

    override fun createAdapter(products: ProductList): BaseIssueGridViewAdapter<Category> {
        this.products = products
        categoryAdapter = CategoryAdapter(context!!, this.products!!.filteredData)
        return categoryAdapter!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if(savedInstanceState != null && savedInstanceState.containsKey(CATEGORY_KEY)) {
            mCategory = sGson.fromJson(savedInstanceState.getString(CATEGORY_KEY), Category::class.java)
        }
    }

    override fun getConstraint(): Category? {
        return mCategory
    }

    fun setDataToRefresh(products: ProductList) {
        this.products = products
        // If no adapter exists yet, only the products are stored, and they are shown once
        // createAdapter runs.
        if(categoryAdapter != null) {
            categoryAdapter!!.clear()
            categoryAdapter!!.addAll(products.filteredData)
            categoryAdapter!!.getFilter().filter(mCategory)
        }
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)
        outState.putString(CATEGORY_KEY, sGson.toJson(mCategory))
    }

    companion object {
        private val CATEGORY_KEY = "category"

        internal val sGson: Gson = GsonBuilder().create()
    }

    /**
     * The host activity must be an AlvaVexActivity for this cast to succeed.
     */
    override fun reachedListViewTop(enabled: Boolean) {
        (getActivity() as AlvaVexActivity).enablePullTORefresh(enabled)
    }
}
