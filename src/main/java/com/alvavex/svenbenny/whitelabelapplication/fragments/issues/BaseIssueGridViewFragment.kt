package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import android.database.DataSetObserver
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductList
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuesFragmentAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment

import de.greenrobot.event.EventBus

/**
 * Grid of issues narrowed by a FilterType constraint. Subclasses supply the adapter, the
 * constraint and an optional header row.
 */
abstract class BaseIssueGridViewFragment<FilterType> : Fragment(), IssuesFragmentAdapter.TitleFragment {

    protected lateinit var mIssueGridView: RecyclerView
    lateinit var emptyView: RelativeLayout
    protected var mAdapter: BaseIssueGridViewAdapter<FilterType>? = null
    protected lateinit var mHandler: Handler

    /**
     * On each change of the shared product list, the adapter is cleared and refilled from
     * filteredData before the constraint is reapplied, so the filter runs over the new items.
     */
    private val mProductDataObserver = object : DataSetObserver() {
        override fun onChanged() {
            // Runs synchronously on the calling thread
            Thread(Runnable {
                if (mAdapter != null) {
                    mAdapter!!.clear()
                    mAdapter!!.addAll(IssueManager.getInstance()!!.productList.filteredData)
                    mAdapter!!.getFilter().filter(getConstraint())
                }
            }).run()

        }
    }

    protected var mTitle: String? = null

    /**
     * The adapter is created and given its column count before the observer is registered, so a
     * change notice always finds mAdapter set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mHandler = Handler(Looper.getMainLooper())

        val list = IssueManager.getInstance()!!.productList
        mAdapter = createAdapter(list)
        mAdapter!!.numColumns = resources.getInteger(R.integer.library_grid_items)
        list.registerDataSetObserver(mProductDataObserver)

        EventBus.getDefault().register(this)
    }

    /**
     * Reapplies the constraint every time the fragment resumes, so the grid matches whatever
     * getConstraint returns now.
     */
    override fun onResume() {
        super.onResume()

        mAdapter!!.getFilter().filter(getConstraint())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.issue_list_view, container, false);
        emptyView = v.findViewById(R.id.empty_view) as RelativeLayout
        mIssueGridView = v.findViewById(R.id.store_library_issues) as RecyclerView

        val mLayoutManager = GridLayoutManager(activity!!, spanTemplateCount())
        // The header takes a whole row and each item takes one column. With spanCount 3, the
        // header fills all 3 columns and items fill 3 per row.
        mLayoutManager.spanSizeLookup = object: GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val adapter = mAdapter!!
                if (adapter.getItemViewType(position) == BaseIssueGridViewAdapter.TYPE_ITEM) {
                    return 1
                } else if (adapter.getItemViewType(position) == BaseIssueGridViewAdapter.TYPE_HEADER) {
                    return mLayoutManager.spanCount
                }
                return -1
            }
        };
        mIssueGridView.layoutManager = mLayoutManager

        mIssueGridView.itemAnimator = DefaultItemAnimator()

        val horizontalSpacing = resources.getDimension(R.dimen.library_horizontal_margin).toInt()

        mIssueGridView.addItemDecoration(SpacesItemDecoration(horizontalSpacing))

        // With no header from the subclass, an empty View is passed, so the adapter always gets a
        // non-null header.
        var headerView = getHeaderView(inflater, container)
        if(headerView == null) {
            headerView = View(activity)
        }
        mAdapter!!.headerView(headerView)

        mIssueGridView.adapter = mAdapter

        // The empty text follows the search state of a parent IssuesFragment. Any other parent, or
        // none, shows the default text.
        if(emptyView != null) {
            val textView : TextView? = emptyView.findViewById(R.id.empty_view_text) as TextView

            if(textView != null) {
                val parentFragment = parentFragment
                if(parentFragment != null) {
                    if(parentFragment is IssuesFragment) {
                        val fragment = parentFragment as IssuesFragment

                        if (fragment.isSearchOpen) {
                            textView.setText(R.string.issues_search_empty)
                        } else {
                            textView.setText(R.string.issues_search_default)
                        }
                    } else {
                        textView.setText(R.string.issues_search_default)
                    }
                } else {
                    textView.setText(R.string.issues_search_default)
                }
            }
        }
        return v
    }

    /**
     * Unregisters from EventBus and the product list so neither keeps calling this fragment after
     * it is destroyed.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()

        IssueManager.getInstance()!!.productList.unregisterDataSetObserver(mProductDataObserver)
    }

    override fun getTitle(): String? {
        return mTitle
    }

    /**
     * Override to add a header row. Returning null gives an empty View.
     */
    protected open fun getHeaderView(inflater: LayoutInflater, container: ViewGroup?):View? {
        //set a default
        return null
    }

    abstract fun getConstraint(): FilterType?
    protected abstract fun createAdapter(products: ProductList): BaseIssueGridViewAdapter<FilterType>
    abstract fun reachedListViewTop(enabled: Boolean)

    /**
     * Only "template_2" uses library_grid_template_2. Every other value, unknown ones included,
     * uses library_grid_items. The adapter's numColumns is always library_grid_items.
     */
    private fun spanTemplateCount(): Int {
        if(IssueManager.getInstance()!!.template_type.equals("template_1")) {
            return resources.getInteger(R.integer.library_grid_items)
        } else if(IssueManager.getInstance()!!.template_type.equals("template_2")) {
            return resources.getInteger(R.integer.library_grid_template_2)
        } else if(IssueManager.getInstance()!!.template_type.equals("template_3")) {
            return resources.getInteger(R.integer.library_grid_items)
        } else if(IssueManager.getInstance()!!.template_type.equals("template_4")) {
            return resources.getInteger(R.integer.library_grid_items)
        }

        return resources.getInteger(R.integer.library_grid_items)
    }

    /**
     * Header rows get no offsets. Items get half the space on each side, so two neighbours add up
     * to one full gap: space 16 gives 8 + 8 between columns and 8 at the outer edges.
     */
    inner class SpacesItemDecoration(itemSpace: Int) : RecyclerView.ItemDecoration() {
        var space: Int

        init {
            this.space = itemSpace
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)

            val adapterPosition = parent.getChildAdapterPosition(view)
            val adapter = parent.adapter!!

            if (adapter.getItemViewType(adapterPosition) == BaseIssueGridViewAdapter.TYPE_HEADER) {
                outRect.top = 0
                outRect.left = 0
                outRect.right = 0
                outRect.bottom = 0
            } else {
                outRect.left = space / 2
                outRect.right = space / 2

                // Add top margin only for the first item to avoid double space between items
                outRect.bottom = space
                if (parent.getChildLayoutPosition(view) == 0) {
                    outRect.top = space
                } else {
                    outRect.top = 0
                }
            }
        }
    }

    /**
     * EventBus delivers this on the main thread. It needs empty_view_text in the inflated view and
     * a non-null adapter.
     */
    open fun onEventMainThread(event: SearchEvent) {
        val view = view
        if(view != null) {
            var textView : TextView? = view.findViewById(R.id.empty_view_text) as TextView

            if(event.searchIsOpen) {
                textView!!.setText(R.string.issues_search_empty)
                mAdapter!!.searchOpen(true, emptyView)
            } else {
                textView!!.setText(R.string.issues_search_default)
                mAdapter!!.searchOpen(false, emptyView)
            }
        }
    }
}
