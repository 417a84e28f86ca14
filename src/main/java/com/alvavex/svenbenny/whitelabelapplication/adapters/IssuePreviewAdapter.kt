/*
 * Shows products as pager pages, one inflated view per page. Products live in two sorted sets.
 * `mData` is the master set, edited by `put`, `replace`, `addAll`, `remove` and `clear` under a
 * lock. `data` is what the pages read, and after construction only `ProductFilter` refills it.
 * Edits to `mData` stay invisible until `updateFilter` runs the filter, whose results replace
 * `data` and trigger `notifyDataSetChanged`.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.views.ProductPreviewItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer

import java.util.Stack
import java.util.TreeSet

import net.niiranen.genericfilter.GenericFilter

class IssuePreviewAdapter(private val mContext: Context, data: Set<ProductInfo>?,
                          private val mFocusedId: Long, private val mFocusedType: Int): PagerAdapter(), Filterable {
    /**
     * Held by every mutator of `mData` and by the filter's loop over it, so the loop never sees a
     * set that is being changed.
     */
    private val mLock = Any()
    private val mDisplayImageOptions: DisplayImageOptions
    /**
     * Views removed by `destroyItem` wait here and are popped by `instantiateItem` before any new
     * view is inflated.
     */
    private val mRecycledViews = Stack<View>()
    /**
     * Ordering and equality come from the comparator, so an item it rates equal to one already
     * present is not added again.
     */
    private val mData = TreeSet(BaseIssueGridViewAdapter.productInfoComparator)

    val data = TreeSet(BaseIssueGridViewAdapter.productInfoComparator)
    private val mFilter = ProductFilter()

    init {
        mDisplayImageOptions = DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.color.brand_background_color)
                .showImageOnLoading(R.color.brand_background_color)
                .showImageOnFail(R.drawable.issue_cover_thumbnail)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(FadeInBitmapDisplayer(250))
                .build()

        if (data != null)
            mData.addAll(data)
        // Until the first filter result is published, the pages show every product passed in.
        this.data.addAll(mData)
    }

    /**
     * Walks `data` in comparator order; position 2 returns the third product, and a position at or
     * past the size returns null.
     */
    fun getProductInfo(position:Int) : ProductInfo? {
        var i = 0
        data.forEach {
            if (i == position)
                return it
            i++
        }
        return null
    }

    /**
     * Returns the index of the product matching both id and type; with no match it returns the
     * size, so for three products that value is 3.
     */
    fun getPosition(id: Long, type: Int): Int {
        var i = 0
        data.forEach {
            if (it.id == id && it.type == type)
                return i
            i++
        }
        return i
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = if (mRecycledViews.isEmpty())
            LayoutInflater.from(mContext).inflate(layoutTemplate(),
                    container, false)
        else
            mRecycledViews.pop()

        // The whole page is bound from the product at this position in `data`, not from `mData`.
        val itemView = ViewHolder.get<ProductPreviewItemView>(view, R.id.issue_preview_item_frame)
        val productInfo = getProductInfo(position)

        val title = ViewHolder.get<TextView>(itemView!!, R.id.product_title)
        val description = ViewHolder.get<TextView>(itemView, R.id.product_description)
        ViewHolder.get<View>(itemView, R.id.favorite_button)
        val downloadProgress = ViewHolder.get<ProgressBar>(itemView, R.id.download_progress)
        val extractTxt = ViewHolder.get<TextView>(itemView, R.id.extract_txt)
        val extractProgressTxt = ViewHolder.get<TextView>(itemView, R.id.extract_progress_txt)
        itemView.setProduct(productInfo)

        // The progress bar is set only in the two downloading states; a pair of (40, 200) gives a
        // bar at 40 of 200.
        if (productInfo!!.state == ProductInfo.STATE_DOWNLOADING
                || productInfo.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
            val progressPair = productInfo.downloadProgress
            if (progressPair != null) {
                downloadProgress!!.max = progressPair.second.toInt()
                downloadProgress.progress = progressPair.first.toInt()
            }
        }
        // Extraction texts are made visible only for decompressing products; this code never hides
        // them.
        if (productInfo.state == ProductInfo.STATE_DECOMPRESSING) {
            extractTxt!!.visibility = View.VISIBLE
            extractProgressTxt!!.visibility = View.VISIBLE
        }

        itemView.onProductInfoChanged()

        title!!.text = productInfo.title
        description!!.text = productInfo.description

        container.addView(view)

        return view
    }

    /**
     * `template_1`, `template_2` and `template_4` select the template layout; `template_3` and any
     * other value select the plain preview layout.
     */
    private fun layoutTemplate(): Int {
        if (IssueManager.instance!!.template_type == "template_1") {
            return R.layout.issue_preview_item_template_1
        }

        if (IssueManager.instance!!.template_type == "template_2") {
            return R.layout.issue_preview_item_template_1
        }

        if (IssueManager.instance!!.template_type == "template_3") {
            return R.layout.issue_preview_item
        }

        return if (IssueManager.instance!!.template_type == "template_4")
            R.layout.issue_preview_item_template_1
        else
            R.layout.issue_preview_item
    }

    /**
     * Cancels a pending cover load before the view is reused, so an old image cannot land on a
     * later page.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val view = `object` as View
        val imageView = ViewHolder.get<ImageView>(view, R.id.image)
        if (imageView != null)
            ImageLoader.getInstance().cancelDisplayTask(imageView)
        container.removeView(view)
        mRecycledViews.push(view)
    }

    override fun getCount(): Int {
        return data.size
    }

    fun put(info: ProductInfo): Boolean {
        synchronized(mLock) {
            return mData.add(info)
        }
    }

    /**
     * If an equal product is present, it is removed and the new object is added in its place; if
     * none is present, the new object is simply added. The result is false only when an equal
     * product exists but removal fails.
     */
    fun replace(info: ProductInfo): Boolean {
        synchronized(mLock) {
            if (!mData.contains(info) || mData.remove(info))
                return mData.add(info)
            else
                return false
        }
    }

    fun addAll(productInfoCollection: Collection<ProductInfo>): Boolean {
        synchronized(mLock) {
            return mData.addAll(productInfoCollection)
        }
    }

    fun remove(productInfo: ProductInfo): Boolean {
        synchronized(mLock) {
            return mData.remove(productInfo)
        }
    }

    fun clear() {
        synchronized(mLock) {
            mData.clear()
        }
    }

    /**
     * Re-applies the current filter constraint to the adapter content. Needed after adding or
     * removing an issue.
     */
    fun updateFilter() {
        // Uses the last stored constraint, which is 0 (`FILTER_ALL`) before any filtering.
        mFilter.filter(mFilter.mFilterConstraint)
    }

    override fun getFilter(): ProductFilter {
        return mFilter
    }

    /**
     * Makes the pager treat every page as gone on `notifyDataSetChanged`, so all pages are rebuilt
     * from the new `data`.
     */
    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

    /**
     * The page key returned by `instantiateItem` is the view itself.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    inner class ProductFilter : GenericFilter<Int>() {
        var mFilterConstraint: Int = 0

        /**
         * Saves the constraint for `updateFilter`. An empty master set yields count 0 with no
         * values, which makes `publishResults` leave `data` empty.
         */
        override fun performFiltering(constraint: Int?): Filter.FilterResults {
            mFilterConstraint = constraint!!
            val results = Filter.FilterResults()
            if (mData.isEmpty()) {
                results.count = 0
                return results
            }

            val filtered = TreeSet(BaseIssueGridViewAdapter.productInfoComparator)
            synchronized(mLock) {
                for (item in mData) {
                    when (constraint) {
                        // Among products shown in the grid, type 1 products pass only when not
                        // entitled; other types always pass.
                        FILTER_ALL -> if (item.displayInIssuesGridView()) {
                            if (item.type == 1) {
                                if (!item.isEntitled)
                                    filtered.add(item)
                            } else
                                filtered.add(item)
                        }
                        FILTER_ENTITLED -> if (item.isEntitled)
                            filtered.add(item)
                        // Keeps only the product whose id and type match those given to the
                        // constructor.
                        FILTER_ONLY_FOCUSED -> if (item.type == mFocusedType &&
                                item.id == mFocusedId)
                            filtered.add(item)
                        else -> filtered.add(item)
                    }
                }
            }
            results.count = filtered.size
            results.values = filtered
            return results
        }

        /**
         * A count of -1 copies the whole master set; any other count copies the filtered values,
         * if present, into the cleared `data`.
         */
        override fun publishResults(constraint: Int?, filterResults: Filter.FilterResults) {
            data.clear()
            if (filterResults.count != -1) {
                if (filterResults.values != null)
                    data.addAll(filterResults.values as TreeSet<ProductInfo>)
            } else
                data.addAll(mData)

            notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * Constraint 2 matches none of these constants, so it reaches the filter's `else` branch
         * and keeps every product.
         */
        val FILTER_ALL = 0
        val FILTER_ENTITLED = 1
        val FILTER_ONLY_FOCUSED = 3
    }
}
