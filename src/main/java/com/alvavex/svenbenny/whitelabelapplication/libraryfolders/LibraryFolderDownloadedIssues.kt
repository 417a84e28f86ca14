/*
 * Shows a fragment with a list of issues and rebuilds that list from the shared IssueManager
 * product list. The list is rebuilt in three cases: when the view is created, when the product
 * list reports a change through a DataSetObserver, and when a DownloadedIssuesEvent with button
 * value 1 arrives. When a connection is available, only filtered products in STATE_READY are
 * shown; offline, every product is shown. Both observers are registered in onCreate and removed in
 * onDestroy. The custom scroll listener pauses image loading during flings and turns the host
 * activity's pull-to-refresh on or off.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.app.Activity
import android.content.Context
import android.database.DataSetObserver
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.events.DownloadedIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.ProductInfoComparator
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener
import de.greenrobot.event.EventBus
import java.util.TreeSet

/**
 * The host is kept as an Activity and later cast to AlvaVexActivity, so this fragment expects to
 * be attached to an AlvaVexActivity.
 */
class LibraryFolderDownloadedIssues : Fragment() {

    private var mActivity: Activity? = null
    private var mIssueGridView: ListView? = null
    private var mHeaderView: View? = null
    private var mConnectingView: View? = null
    private var mArchiveButtonLayout: View? = null
    private var mArchiveButtonView: View? = null
    private var mAdapter: LibraryFolderDownloadedIssuesAdapter? = null

    /**
     * Fires on any change to the shared product list and rebuilds the whole adapter through
     * displayData.
     */
    private val mProductDataObserver = object : DataSetObserver() {
        override fun onChanged() {
            super.onChanged()
            Thread(Runnable { displayData() }).run()
        }
    }

    /**
     * Undoes both registrations made in onCreate. Without this, the EventBus and the IssueManager
     * singleton would keep delivering callbacks to a destroyed fragment.
     */
    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
        IssueManager.getInstance()!!.productList.unregisterDataSetObserver(mProductDataObserver)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mActivity = activity
    }

    /**
     * Both onAttach overloads store the host, so mActivity is set whichever one the platform
     * calls.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        mActivity = context as Activity?
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // register EventBus subscriber for the download and search events
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        IssueManager.getInstance()!!.productList.registerDataSetObserver(mProductDataObserver)
    }

    /**
     * Returns the adapter built by the latest displayData call, or null before the first one. Each
     * rebuild replaces it, so a caller's reference can go stale.
     */
    fun fragAdapter(): LibraryFolderDownloadedIssuesAdapter? {
        return mAdapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState:
    Bundle?): View? {



        val view = inflater.inflate(R.layout.folder_list_view, container, false)

        mIssueGridView = (view as ViewGroup).findViewById(R.id.store_library_folders) as ListView

        val emptyView = view.findViewById<View>(R.id.empty_view_folders)

        // The same listener instance drives both image-load pausing and the pull-to-refresh
        // toggle.
        val sls:ScrollListnerCustom = ScrollListnerCustom()

        mIssueGridView!!.setOnScrollListener(sls)
        mIssueGridView!!.setOnScrollListener(sls)
        mIssueGridView!!.emptyView = emptyView

        // The header is inflated without a parent, and its connecting frame, archive layout and
        // archive button all start hidden.
        mHeaderView = inflater.inflate(R.layout.issues_list_header, null, false)
        mConnectingView = mHeaderView!!.findViewById(R.id.issue_connection_pending_frame)
        mConnectingView!!.visibility = View.GONE
        mArchiveButtonLayout = mHeaderView!!.findViewById(R.id.archiveButtonsLayout)
        mArchiveButtonLayout!!.visibility = View.GONE

        mArchiveButtonView = mHeaderView!!.findViewById(R.id.featured_content_archive_button)
        mArchiveButtonView!!.visibility = View.GONE

        if (mHeaderView != null) {
            mIssueGridView!!.addHeaderView(mHeaderView)
        }


        // The initial empty text follows the parent IssuesFragment's search state. With any other
        // parent, the default text is used.
        if (emptyView != null) {
            val emptyViewText = emptyView.findViewById(R.id.empty_view_text_folders) as TextView
            val parent = parentFragment
            if (parent is IssuesFragment) {
                val issuesFrag = parent
                if (issuesFrag.isSearchOpen) {
                    emptyViewText.setText(R.string.issues_search_empty);
                } else {
                    emptyViewText.setText(R.string.issues_search_default);
                }
            } else {
                emptyViewText.setText(R.string.issues_search_default);
            }
        }

        // This runs after mIssueGridView is assigned, so the first adapter is attached straight
        // away.
        displayData()

        return view
    }

    /**
     * Builds a fresh adapter from the current product list. The TreeSet sorts entries with the
     * shared comparator and drops any product the comparator reports as equal to one already
     * added. For example, if online filteredData holds A (ready) and B (not ready), only A is
     * shown; offline, both appear. Requires context, mActivity and activity to be non-null.
     */
    private fun displayData() {
        val productList = ArrayList<ProductInfo>()
        val filteredList = TreeSet<ProductInfo>(sProductInfoComparator)

        if (NetworkUtils.isConnectionAvailable(context!!)) {
            for (product in IssueManager.getInstance()!!.productList.filteredData) {
                if (product.state == ProductInfo.STATE_READY) {
                    filteredList.add(product)
                }
            }
        } else {
            for (product in IssueManager.getInstance()!!.productList) {
                filteredList.add(product)
            }
        }

        productList.addAll(filteredList)

        // The column count comes from the library_grid_items integer resource.
        mAdapter = LibraryFolderDownloadedIssuesAdapter(mActivity!!, productList)
        mAdapter!!.setNumColumns(mActivity!!.resources.getInteger(R.integer.library_grid_items))

        if (mIssueGridView != null) {
            // The adapter is assigned through runOnUiThread because displayData can be invoked
            // from the observer callback.
            activity!!.runOnUiThread { mIssueGridView!!.adapter = mAdapter }
        }
    }

    /**
     * Any other button value leaves the list unchanged.
     */
    fun onEventMainThread(event: DownloadedIssuesEvent) {
        if (event.mDownloadedIssuesButton == 1) {
            displayData()
        }
    }

    /**
     * Keeps the empty-view text in step with the search state. When the fragment has no view, the
     * event is ignored.
     */
    fun onEventMainThread(event: SearchEvent) {
        val view = view
        if (view != null) {
            val emptyViewText = view.findViewById(R.id.empty_view_text_folders) as TextView
            if (event.searchIsOpen) {
                emptyViewText.setText(R.string.issues_search_empty)
            } else {
                emptyViewText.setText(R.string.issues_search_default)
            }
        }

    }

    /**
     * The flags passed to PauseOnScrollListener (false, true) leave image loading running during a
     * normal scroll and pause it during a fling.
     */
    inner class ScrollListnerCustom : PauseOnScrollListener(ImageLoader.getInstance(), false, true) {
        override fun onScroll(absListView: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int,
                              totalItemCount: Int) {
            super.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount)

            // Pull-to-refresh is enabled only when item 0 is first visible and its top edge sits
            // at 0. For example, a first child at top -12 disables it, and so does any
            // firstVisibleItem greater than 0. An empty list counts as top 0.
            if (firstVisibleItem == 0) {
                val listEntry = mIssueGridView!!.getChildAt(0)
                mIssueGridView!!.headerViewsCount
                // pull-to-refresh only while the list is scrolled to its very top
                val top = if (listEntry == null) 0 else listEntry.top
                if (top == 0) {
                    (mActivity as AlvaVexActivity).enablePullTORefresh(true)
                } else {
                    (mActivity as AlvaVexActivity).enablePullTORefresh(false)
                }
            } else {
                (mActivity as AlvaVexActivity).enablePullTORefresh(false)
            }

        }

        override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
            super.onScrollStateChanged(view, scrollState)

        }

    }

    /**
     * One comparator instance is shared by every rebuild in every instance.
     */
    companion object {
        private val LOG_TAG = LibraryFolderDownloadedIssues::class.java.simpleName
        private val sProductInfoComparator = ProductInfoComparator()
    }
}
