/*
 * Shows products from the shared product list in a dialog that pages through them, opening on a
 * focused product identified by both id and type. The arguments, or the saved state when there is
 * one, select either an integer filter for the adapter's own filter or a category id. For a
 * category, the fragment loads the categories from the fulfillment service, finds the one with
 * that id and cuts the adapter's data down to that category's issue ids through mCategoryFilter.
 * Two observers connect the parts: a change to the product list refills the adapter, and each
 * adapter change moves the pager back to the focused product. The adapter is built in onCreate and
 * must exist before onCreateView registers on it; onDestroyView and onDestroy remove those
 * registrations.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.app.Dialog
import android.database.DataSetObserver
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import com.alvavex.fulfillmentkit.model.Category
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.apprater.AppRater
import com.alvavex.svenbenny.applib.util.RxUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuePreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.views.IssuePreviewPageContainer
import java.util.TreeSet
import net.niiranen.genericfilter.GenericFilter

class IssuePreviewFragment : DialogFragment() {

    /**
     * Filter code passed to the adapter when there is no category; for a category instance it
     * reads as 0, because that key is never written.
     */
    private var mFilter: Int = 0
    private var mCategoryId: Long = 0
    /**
     * Set only when the category id key is present, so a category id of 0 still counts as a
     * category.
     */
    private var mHasCategory: Boolean = false
    /**
     * The id and type together pick the focused product; page selection updates them, and adapter
     * changes use them to restore the pager position.
     */
    private var mFocusedId: Long = 0
    private var mFocusedType: Int = 0

    private var mPager: ViewPager? = null
    private var mAdapter: IssuePreviewAdapter? = null

    /**
     * Reloads the adapter from the product list's filteredData whenever that list changes, then
     * applies the adapter's current filter again.
     */
    private val mProductDataObserver = object : DataSetObserver() {
        override fun onChanged() {
            Thread(Runnable {
                if (mAdapter != null) {
                    mAdapter!!.clear()
                    mAdapter!!.addAll(IssueManager.instance!!.productList.filteredData)
                    mAdapter!!.updateFilter()
                }
            }).run()
        }
    }

    /**
     * Positions can shift after any data change, so the pager is moved back to the focused
     * product; this needs mPager, which onCreateView sets before registering this observer.
     */
    private val mAdapterDataSetObserver = object : DataSetObserver() {
        override fun onChanged() {
            mPager!!.currentItem = mAdapter!!.getPosition(mFocusedId, mFocusedType)
        }
    }

    /**
     * Keeps only the adapter entries whose id appears in the given category's issue_ids.
     */
    internal var mCategoryFilter: GenericFilter<Category> = object : GenericFilter<Category>() {

        private var mFilterConstraint: Category? = null

        override fun performFiltering(constraint: Category): Filter.FilterResults {

            mFilterConstraint = constraint

            val result = Filter.FilterResults()

            // Empty data, a null category or null issue_ids returns count 0 with null values, so
            // publishResults leaves the adapter empty.
            if (mAdapter!!.data.isEmpty() || mFilterConstraint == null || mFilterConstraint!!.issue_ids == null) {
                result.count = 0
                return result
            }

            // The TreeSet sorts with the adapter's product comparator and keeps only one of any
            // entries that the comparator rates as equal.
            val filteredProductList = TreeSet<ProductInfo>(BaseIssueGridViewAdapter.productInfoComparator)

            for (productInfo in mAdapter!!.data) {
                if (mFilterConstraint!!.issue_ids!!.contains(productInfo.id)) {
                    filteredProductList.add(productInfo)
                }
            }

            result.count = filteredProductList.size
            result.values = filteredProductList

            return result
        }

        // Changes the adapter's data list in place; it is cleared first, so any result without
        // values leaves it empty.
        override fun publishResults(constraint: Category, filterResults: Filter.FilterResults) {
            mAdapter!!.data.clear()

            if (filterResults.count != -1 && filterResults.values != null) {
                mAdapter!!.data.addAll(filterResults.values as TreeSet<ProductInfo>)
            }

            mAdapter!!.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state comes first so that a recreated fragment reopens on the product the user had
        // paged to, not the one it was first given.
        val args: Bundle?

        if (savedInstanceState != null) {
            args = savedInstanceState
        } else {
            args = arguments
        }

        mFilter = args!!.getInt(FILTER_KEY)
        mHasCategory = args.containsKey(CATEGORY_ID_KEY)
        mCategoryId = args.getLong(CATEGORY_ID_KEY)
        mFocusedId = args.getLong(FOCUSED_PRODUCT_ID_KEY)
        mFocusedType = args.getInt(FOCUSED_PRODUCT_TYPE_KEY)

        // The observer registered on this list at the end of onCreate is unregistered in
        // onDestroy.
        val productList = IssueManager.instance!!.productList
        mAdapter = IssuePreviewAdapter(activity!!, productList.filteredData, mFocusedId, mFocusedType)

        if (!mHasCategory) {
            // A filter that does nothing is applied first, so the full list shows until the
            // category is found.
            mAdapter!!.filter.filter(mFilter)
        } else {
            // Initialize the filter with a filter that does nothing.
            mAdapter!!.filter.filter(IssueGridViewAdapter.FILTER_ALL)

            // Get the correct filter data.
            val fulfillmentService = FulfillmentService.service
            if (fulfillmentService != null) {
                val categoriesObservable = fulfillmentService.categories
                if (categoriesObservable != null) {
                    // Flattens the categories into single items and keeps the one matching
                    // mCategoryId. RxUtils then schedules the work, the match is passed to
                    // mCategoryFilter and any error is logged. If the service or its observable is
                    // null, the adapter stays on FILTER_ALL.
                    categoriesObservable.flatMap(CategoriesToObservable.CATEGORIES_MAPPER)
                            ?.filter { it -> it.id == mCategoryId }
                            ?.compose(RxUtils.applySchedulers<Category>())
                            ?.subscribe({ categories ->
                                mCategoryFilter.filter(categories)
                                mAdapter!!.notifyDataSetChanged()
                            }, PreviewErrorHandler.ERROR_HANDLER)
                }
            }
        }

        // Register for changes to the data.
        productList.registerDataSetObserver(mProductDataObserver)
    }

    override fun onDetach() {
        if (activity == null) {
            return
        }
        super.onDetach()
    }

    override fun onDestroyView() {
        // The adapter lives longer than the view, and every onCreateView registers this observer
        // again, so it has to be removed here.
        mAdapter!!.unregisterDataSetObserver(mAdapterDataSetObserver)

        super.onDestroyView()
    }

    override fun onDestroy() {
        // Unregister the data set observer.
        val productList = IssueManager.instance!!.productList
        productList.unregisterDataSetObserver(mProductDataObserver)

        // Each time a preview closes, one event is counted for the app rater, but only when the
        // host is an AlvaVexActivity.
        if (activity is AlvaVexActivity) {
            AppRater.getInstance(activity as AlvaVexActivity).incrementEventHit()
        }

        super.onDestroy()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // Remove the background.
        val window = dialog.window
        // A transparent window lets the pager's own layout show without the dialog frame.
        window!!.setBackgroundDrawableResource(android.R.color.transparent)

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.issue_preview_fragment, container, false)

        mPager = view.findViewById(R.id.issue_preview_item_pager) as ViewPager
        mAdapter!!.registerDataSetObserver(mAdapterDataSetObserver)

        mPager!!.adapter = mAdapter
        // Keeps two pages on each side of the current one in memory.
        mPager!!.offscreenPageLimit = 2
        mPager!!.setOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                val productInfo = mAdapter!!.getProductInfo(position)
                // Records the selection so that later data changes return the pager to this
                // product.
                mFocusedId = productInfo!!.id
                mFocusedType = productInfo.type
            }
        })
        mPager!!.pageMargin = resources.getDimensionPixelSize(R.dimen.issue_preview_negative_page_margin)

        val pagerContainer = view.findViewById<View>(R.id.pager_container)

        // The pager is only passed to the container when the layout provides an
        // IssuePreviewPageContainer.
        if (pagerContainer is IssuePreviewPageContainer) {
            pagerContainer.setViewPager(mPager!!)
        }

        // Set the current item.
        mPager!!.currentItem = mAdapter!!.getPosition(mFocusedId, mFocusedType)

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt(FILTER_KEY, mFilter)
        if (mHasCategory) {
            outState.putLong(CATEGORY_ID_KEY, mCategoryId)
        }

        // Focus is taken from the pager's current page. When no product is found there, the focus
        // keys are left out and both read back as 0 on restore.
        val focusedProduct = mAdapter!!.getProductInfo(mPager!!.currentItem)
        if (focusedProduct != null) {
            outState.putLong(FOCUSED_PRODUCT_ID_KEY, focusedProduct.id)
            outState.putInt(FOCUSED_PRODUCT_TYPE_KEY, focusedProduct.type)
        }
    }

    companion object {
        internal val LOG_TAG = IssuePreviewAdapter::class.java.simpleName
        private val FILTER_KEY = "filter"
        private val CATEGORY_ID_KEY = "category_id"
        private val FOCUSED_PRODUCT_ID_KEY = "focused_product_id"
        private val FOCUSED_PRODUCT_TYPE_KEY = "focused_product_type"

        /**
         * No category key is written, so onCreate applies this integer filter through the adapter.
         */
        fun newInstance(filter: Int, focusedId: Long, focusedType: Int): IssuePreviewFragment {

            val instance = IssuePreviewFragment()
            instance.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.IssuePreviewStyle)

            val args = Bundle()
            args.putInt(FILTER_KEY, filter)
            args.putLong(FOCUSED_PRODUCT_ID_KEY, focusedId)
            args.putInt(FOCUSED_PRODUCT_TYPE_KEY, focusedType)
            instance.arguments = args

            return instance
        }

        /**
         * The category's id is stored under its own key; FILTER_KEY is left out because onCreate
         * ignores the integer filter when a category is present.
         */
        fun newInstance(category: Category, focusedId: Long, focusedType: Int): IssuePreviewFragment {

            val instance = IssuePreviewFragment()
            instance.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.IssuePreviewStyle)

            val args = Bundle()
            args.putLong(CATEGORY_ID_KEY, category.id)
            args.putLong(FOCUSED_PRODUCT_ID_KEY, focusedId)
            args.putInt(FOCUSED_PRODUCT_TYPE_KEY, focusedType)
            instance.arguments = args

            return instance
        }
    }
}
