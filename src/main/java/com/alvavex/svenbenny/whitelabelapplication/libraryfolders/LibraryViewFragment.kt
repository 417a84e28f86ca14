/*
 * Shows the library's folder list in a ListView whose header holds a rotating banner pager, a
 * featured-content card and an archive button. The view is built in onCreateView, and displayData
 * then fills it from IssueManager's folder list and the FulfillmentService library. The archive
 * button's visibility follows the my_issues downloads folder and is updated from a FileObserver, a
 * bound download service, EventBus events and a folder-list DataSetObserver. Banner rotation is a
 * self-reposting Runnable on a main-looper Handler. Banner sizes are measured once by a background
 * task and saved across recreation.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.DataSetObserver
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.events.ShowArchiveEvent
import com.alvavex.svenbenny.mibkit.services.download.DownloadBinder
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.Banner
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.adapters.BannerViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuePreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuePreviewFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment
import com.alvavex.svenbenny.whitelabelapplication.views.BannerViewPager
import com.alvavex.svenbenny.whitelabelapplication.views.FeaturedContentView
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener
import com.viewpagerindicator.CirclePageIndicator

import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList
import java.util.Collections
import java.util.NoSuchElementException

/**
 * Also implements the banner pager's touch listener, so the pager can pause and resume
 * auto-rotation through removeCallback and scheduleCallback.
 */
class LibraryViewFragment : Fragment(), BannerViewPager.BannerViewPagerTouchListener {

    /**
     * Set in onAttach; onCreate and the event handlers read it, so they rely on attachment having
     * happened first.
     */
    private var mActivity: Activity? = null
    private var mAdapter: LibraryViewAdapter? = null
    private var mIssueGridView: ListView? = null
    private var mBannerViewPager: BannerViewPager? = null
    private var mBannerIndicator: CirclePageIndicator? = null
    private var mSubscriptionText: TextView? = null
    private var mBannerFrame: View? = null
    private var mHeaderView: View? = null
    private var mArchiveButtonView: View? = null
    private var mArchiveButtonLayout: View? = null
    /**
     * Banner page restored from saved state; it is applied in initBanner only when it is not 0.
     */
    private var mBannerPagerCurrentItem: Int = 0
    /**
     * Stays 0 until BannerSizeTask has measured the banners or saved state restored it; initBanner
     * uses 0 to decide that measuring is still needed.
     */
    private var mMaxBannerHeight: Int = 0
    private var mMaxBannerWidth: Int = 0
    private var mFeaturedContentView: FeaturedContentView? = null
    /**
     * Set in initBanner once a library is present, so UpdateTopView does not build the banner a
     * second time.
     */
    private var isBannerInitialized: Boolean = false
    private var mFileObserver: FileObserver? = null
    private var mFeaturedContent: ProductInfo? = null
    private var mDownloadServiceBinder: DownloadBinder? = null

    /**
     * Taken from FulfillmentService in displayData only while still null, so the first non-null
     * library is kept.
     */
    private var mLibrary: Library? = null
    /**
     * True only between onServiceConnected and onServiceDisconnected; onStop checks it before
     * touching the binder.
     */
    private var mBound: Boolean = false
    private var mBannerChangeInterval: Int = 0
    private var mConnectingView: View? = null

    /**
     * Connects to MIBDownloadService and registers the download listener on connect, so completed
     * downloads can reveal the archive button.
     */
    private val mDownloadServiceConn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mDownloadServiceBinder = service as DownloadBinder
            mDownloadServiceBinder!!.addIssueDownloadListener(mDownloadListener)
            mBound = true

        }

        override fun onServiceDisconnected(name: ComponentName) {

            mDownloadServiceBinder = null
            mBound = false

        }
    }

    /**
     * When an issue download completes, shows the archive controls; posting to mHandler makes the
     * change on the main looper, and the null checks cover callbacks that arrive while no header
     * view exists.
     */
    private val mDownloadListener = object : MIBDownloadService.SimpleIssueDownloadListener() {
        override fun onComplete(issueUrl: String) {

            mHandler.post(object : Runnable {
                override fun run() {
                    if (mArchiveButtonLayout == null) {
                        return
                    }
                    if (mArchiveButtonView == null) {
                        return
                    }

                    mArchiveButtonLayout!!.visibility = View.VISIBLE
                    mArchiveButtonView!!.visibility = View.VISIBLE
                }
            })

        }
    }

    /**
     * Advances the banner pager by one page and wraps to the first page after the last, then
     * reposts itself, so rotation continues until removeCallbacks is called. With 3 pages: current
     * 0 gives 1, then 2, then back to 0.
     */
    internal val mBannerSlideChange: Runnable = object : Runnable {
        override fun run() {


            var nextpage = mBannerViewPager!!.currentItem

            if (nextpage >= mBannerViewPager!!.adapter!!.count - 1) {
                nextpage = 0
            } else {
                nextpage += 1
            }
            mBannerViewPager!!.currentItem = nextpage
            mHandler.postDelayed(this, mBannerChangeInterval.toLong())

        }
    }

    private val mFeaturedContentBuyClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {

            if (mFeaturedContent != null) {
                EventBus.getDefault().post(PurchaseProductEvent(mFeaturedContent!!))
            }

        }
    }

    /**
     * Bound to the main looper, so everything posted here (banner rotation, archive visibility
     * changes) runs on the UI thread whatever thread posts it.
     */
    private val mHandler: Handler = Handler(Looper.getMainLooper())


    /**
     * Registers with EventBus only once, restores the measured banner size and page, fixes the
     * rotation interval, and prepares the deletion watcher before any view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        if (savedInstanceState != null) {
            mMaxBannerHeight = savedInstanceState.getInt("BannerHeight")
            mMaxBannerWidth = savedInstanceState.getInt("BannerWidth")
            mBannerPagerCurrentItem = savedInstanceState.getInt("BannerPagerCurrentItem")
        }

        // Needs mActivity, which onAttach set before onCreate runs.
        mBannerChangeInterval = mActivity!!.resources.getInteger(R.integer.banner_change_interval)

        // Clamps the configured interval, e.g. a resource value of 300 becomes 500 ms.
        if (mBannerChangeInterval < MINIMUM_BANNER_CHANGE_TIME)
            mBannerChangeInterval = MINIMUM_BANNER_CHANGE_TIME
        val mPath = activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues" + File.separator
        // Watches only DELETE events in the downloads my_issues folder. Watching is started in
        // onResume and stopped in onPause.
        mFileObserver = object : FileObserver(mPath, FileObserver.DELETE) {
            override fun onEvent(event: Int, path: String?) {

                // FileObserver calls onEvent on its own thread, which is why the hide below is
                // posted to the main-looper handler.
                if (event and FileObserver.DELETE == FileObserver.DELETE) {
                    val mPath = FulfillmentService.getService()?.storagePath
                    if (mPath == null)
                        return


                    // Checks the service's storage path rather than the watched path, and hides
                    // the archive controls only when that folder is empty; a null listing ends the
                    // check.
                    val files = File(mPath).listFiles() ?: return

                    if (files.isEmpty()) {
                        mHandler.post(object : Runnable {
                            override fun run() {
                                hideArchiveLayout()
                            }
                        })
                    }
                }
            }
        }
        // Unregistered in onDestroy; each change to the folder list reruns the archive check and
        // rebuilds the adapter.
        IssueManager.getInstance()!!.folderList.registerDataSetObserver(mFolderDataObserver)
    }

    /**
     * Exposes the current adapter to callers; it is null until displayData has run.
     */
    fun fragAdapter(): LibraryViewAdapter? {

        return mAdapter

    }

    /**
     * Flag 0 means no BIND_AUTO_CREATE, so the binding connects only when the download service is
     * already running or is started elsewhere.
     */
    override fun onStart() {
        super.onStart()
        activity!!.bindService(Intent(getActivity(), MIBDownloadService::class.java), mDownloadServiceConn,
                0)
    }

    /**
     * Removes the listener only when a binder is held, but always unbinds, matching the bind in
     * onStart.
     */
    override fun onStop() {
        super.onStop()
        if (mBound) {
            mDownloadServiceBinder!!.removeIssueDownloadListener(mDownloadListener)
        }
        activity!!.unbindService(mDownloadServiceConn)
    }

    /**
     * Both onAttach overloads store the host as an Activity, covering framework versions that call
     * either one.
     */
    override fun onAttach(context: Context) {

        super.onAttach(context)
        mActivity = context as Activity
    }

    @Suppress("DEPRECATION")
    override fun onAttach(activity: Activity) {

        super.onAttach(activity)
        mActivity = activity
    }

    /**
     * Builds the list and its header, sets the initial archive and empty-view state, then fills
     * the data. The header is added before displayData sets the adapter.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.folder_list_view, container, false) as ViewGroup

        mIssueGridView = v.findViewById<View>(R.id.store_library_folders) as ListView
        val emptyView: View? = v.findViewById(R.id.empty_view_folders)

        val pauseOnScrollListener = ScrollListnerCustom()
        mIssueGridView!!.setOnScrollListener(pauseOnScrollListener)


        mHeaderView = inflater.inflate(R.layout.issues_list_header, null, false)
        mConnectingView = mHeaderView!!.findViewById(R.id.issue_connection_pending_frame)

        // With a library already known, the "connection pending" frame is not needed.
        if (mLibrary != null) {
            if (mConnectingView != null) {

                mConnectingView!!.visibility = View.GONE
            }

        }
        mSubscriptionText = mHeaderView!!.findViewById<View>(R.id.featured_content_expire_date) as TextView
        mArchiveButtonLayout = mHeaderView!!.findViewById(R.id.archiveButtonsLayout)
        mArchiveButtonView = mHeaderView!!.findViewById(R.id.featured_content_archive_button)
        mFeaturedContentView = mHeaderView!!.findViewById<View>(R.id.featured_content_view) as FeaturedContentView


        mArchiveButtonView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                EventBus.getDefault().post(SwitchFragmentEvent(mActivity!!.resources.getString(R.string.archive_title)))
            }
        })

        // The archive button starts visible when my_issues holds at least one subdirectory; a
        // missing folder gives a null listing and hides it.
        val dir = File(activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator
                + "my_issues" + File.separator)

        val files = dir.listFiles(FileFilter { pathname -> pathname.isDirectory })
        if (files != null && files.isNotEmpty()) {
            mArchiveButtonLayout!!.visibility = View.VISIBLE
            mArchiveButtonView!!.visibility = View.VISIBLE
        } else {
            hideArchiveLayout()
        }

        if (mHeaderView != null) {
            mIssueGridView!!.addHeaderView(mHeaderView)
        }

        if (emptyView != null) {
            val emptyText = emptyView.findViewById<View>(R.id.empty_view_text_folders) as TextView
            val parentFragment = parentFragment
            // The empty-state text depends on whether the parent IssuesFragment has its search
            // open; any other parent gets the default text.
            if (parentFragment != null && parentFragment is IssuesFragment) {

                if (parentFragment.isSearchOpen) {

                    emptyText.setText(R.string.issues_search_empty)
                } else {
                    emptyText.setText(R.string.issues_search_default)
                }
            } else {
                emptyText.setText(R.string.issues_search_default)
            }
        }
        displayData()


        return v
    }

    /**
     * Creates a new adapter over IssueManager's folder data each time it runs, then builds the
     * banner, featured card and header visibility only when a library is available.
     */
    private fun displayData() {
        mAdapter = LibraryViewAdapter(mActivity!!, IssueManager.getInstance()!!.folderList.getData() as MutableList<Any>)
        // Column count comes from a resource, so the adapter can lay several items out per row.
        mAdapter!!.numColumns = mActivity!!.resources.getInteger(R.integer.library_grid_items)
        mIssueGridView!!.adapter = mAdapter


        val service = FulfillmentService.getService()

        if (mLibrary == null && service != null) {
            mLibrary = service.mLibrary
        }
        if (mLibrary != null) {
            initBanner()

            setFeaturedContent()

            UpdateTopView()
        }

    }

    /**
     * Deletion events are watched only while the fragment is resumed.
     */
    override fun onResume() {
        super.onResume()
        mFileObserver!!.startWatching()
    }

    override fun onPause() {
        super.onPause()
        mFileObserver!!.stopWatching()
    }

    /**
     * Removing the pending rotation Runnable stops the self-reposting loop so it does not keep
     * running after destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        mHandler.removeCallbacks(mBannerSlideChange)
        IssueManager.getInstance()!!.folderList.unregisterDataSetObserver(mFolderDataObserver)
    }

    /**
     * Always hides the archive button, but hides the surrounding layout only when neither the
     * featured card nor the subscription text is showing, since the layout holds those too.
     */
    private fun hideArchiveLayout() {
        if (mFeaturedContentView != null) {
            if (mFeaturedContentView!!.visibility != View.VISIBLE && mSubscriptionText!!.visibility == View.GONE) {
                mArchiveButtonLayout!!.visibility = View.GONE
            }
        }
        mArchiveButtonView!!.visibility = View.GONE
    }

    /**
     * Looks up the pager and indicator in the header and configures them from mLibrary. Without a
     * header, a pager or a library it does nothing beyond setting the listener.
     */
    private fun initBanner() {
        if (mHeaderView == null) {
            return
        }
        mBannerViewPager = mHeaderView!!.findViewById<View>(R.id.bannerView) as BannerViewPager
        mBannerIndicator = mHeaderView!!.findViewById<View>(R.id.bannerPagerIndicator) as CirclePageIndicator

        if(mBannerViewPager == null){
            return
        }
        mBannerViewPager!!.setListener(this)
        if (mLibrary != null) {
            isBannerInitialized = true

            // A positive library display time replaces the resource interval as is, without the
            // minimum clamp from onCreate.
            val changeInterval = mLibrary!!.banner_display_time
            if (changeInterval > 0)
                mBannerChangeInterval = changeInterval

            val banners = mLibrary!!.banners
            if (!(banners == null || banners.isEmpty()) || mLibrary!!.hasFeaturedContent()) {
                // Show the header when banners or featured content are available
                mHeaderView!!.visibility = View.VISIBLE
                // Hide default layout
                if (mConnectingView != null) {

                    mConnectingView!!.visibility = View.GONE
                }
            }

            // With no banners, the pager and indicator are hidden and the method ends before any
            // rotation is scheduled.
            if (banners == null || banners.isEmpty()) {

                mBannerViewPager!!.visibility = View.GONE
                mBannerIndicator!!.visibility = View.GONE
                if (mConnectingView != null) {

                    mConnectingView!!.visibility = View.GONE
                }
                return
            }
            // Height 0 means no measured size yet: the images are downloaded for measuring only
            // when a network is available, otherwise the pager stays unset. A saved size skips the
            // download and builds the adapter at once.
            if (mMaxBannerHeight == 0) {
                if (NetworkUtils.isConnectionAvailable(context!!)) {
                    val task = BannerSizeTask()
                    task.execute(banners)
                }
            } else {
                val adapter = BannerViewAdapter(banners, mMaxBannerWidth, mMaxBannerHeight)
                mBannerViewPager!!.adapter = adapter
                if (mBannerPagerCurrentItem != 0)
                    mBannerViewPager!!.currentItem = mBannerPagerCurrentItem
                // Removes any pending rotation first so repeated calls do not start two loops
                // running side by side.
                mHandler.removeCallbacks(mBannerSlideChange)
                mHandler.postDelayed(mBannerSlideChange, mBannerChangeInterval.toLong())
                mBannerViewPager!!.visibility = View.VISIBLE
                // The indicator is shown only for two or more banners, and it is bound to the
                // pager only when visible.
                if (banners.size > 1)
                    mBannerIndicator!!.visibility = View.VISIBLE
                if (mBannerIndicator != null) {

                    if (mBannerIndicator!!.visibility == View.VISIBLE) {
                        mBannerIndicator!!.setViewPager(mBannerViewPager)
                    }
                }
            }
        }
    }


    /**
     * Saves the measured banner size so a recreated fragment can skip BannerSizeTask; the keys
     * match those read in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("BannerHeight", mMaxBannerHeight)
        outState.putInt("BannerWidth", mMaxBannerWidth)
        if (mBannerViewPager != null) {
            outState.putInt("BannerPagerCurrentItem", mBannerViewPager!!.currentItem)
        }
    }

    /**
     * Refreshes the featured card's visibility against the library's active subscriptions. It
     * dereferences mLibrary, so it is only reached from UpdateTopView inside displayData's library
     * check.
     */
    private fun updateFeaturedContent() {
        mFeaturedContent = IssueManager.getInstance()!!.featuredContent
        if (mFeaturedContent == null) {
            return
        }
        if (mFeaturedContentView == null) {
            return
        }
        // A subscribed product of type 1 hides the card, and an unsubscribed product shows it; a
        // subscribed product of any other type leaves the visibility unchanged.
        if (mLibrary!!.activeSubscriptionProducts.contains(mFeaturedContent!!.id)) {
            if (mFeaturedContent!!.type == 1) {
                mFeaturedContentView!!.visibility = View.GONE
            }
        } else {
            mFeaturedContentView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Applies a visibility to the header parts. For VISIBLE, the featured card and archive layout
     * are shown only when featured content exists with an id other than -1. Any other value hides
     * the featured card.
     */
    fun setHeaderVisibility(visibility: Int) {
        var banners: List<Banner>? = null
        if (mLibrary != null) {
            banners = mLibrary!!.banners
        }
        if (mBannerFrame != null && banners != null && banners.isNotEmpty()) {

            mBannerFrame!!.visibility = visibility
        }
        if (mFeaturedContentView != null) {

            if (visibility == View.VISIBLE) {
                if (mFeaturedContent != null && mFeaturedContent!!.id != -1L) {

                    mFeaturedContentView!!.visibility = visibility
                    mArchiveButtonLayout!!.visibility = visibility
                }
            } else {

                mFeaturedContentView!!.visibility = visibility
            }
        }
        // The archive layout gets the new visibility only when it is not already GONE, so a layout
        // hidden by hideArchiveLayout stays hidden.
        if (mArchiveButtonLayout != null && mArchiveButtonLayout!!.visibility != View.GONE) {
            mArchiveButtonLayout!!.visibility = visibility
        }
    }

    /**
     * EventBus calls onEventMainThread handlers on the main thread; a value of 1 reveals the
     * archive controls once the header exists.
     */
    @Suppress("unused")
    fun onEventMainThread(event: ShowArchiveEvent) {
        if (mArchiveButtonLayout != null && mArchiveButtonView != null) {
            if (event.showButton() == 1) {
                mArchiveButtonLayout!!.visibility = View.VISIBLE
                mArchiveButtonView!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Re-checks my_issues after issues are removed, counting any entry, not only directories. It
     * resets the flag to 0 so the same event object is not acted on again.
     */
    @Suppress("unused")
    fun onEventMainThread(event: RemoveIssuesEvent) {
        if (event.mRemoveIssuesButton == 1) {
            val issuesPath = activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues"
            val mFiles = File(issuesPath).listFiles().orEmpty()
            if (mFiles.isEmpty())
                hideArchiveLayout()
            event.mRemoveIssuesButton = 0
        }
    }

    /**
     * Removes the event as a sticky event so it is not delivered again, and opens the preview
     * dialog only when the count is exactly 1, then resets the count.
     */
    @Suppress("unused")
    fun onEventMainThread(event: IssuePreviewEvent) {
        EventBus.getDefault().removeStickyEvent(event)

        if (event.mProduct != null && event.mPreviewCount == 1) {
            val previewDialog = IssuePreviewFragment.newInstance(IssuePreviewAdapter.FILTER_ONLY_FOCUSED, event.mProduct!!.id, event.mProduct!!.type)
            previewDialog?.show(childFragmentManager, "preview")
            event.mPreviewCount = 0
        }
    }

    /**
     * Keeps the empty-list text in step with the search state once the fragment view exists.
     */
    @Suppress("unused")
    fun onEventMainThread(event: SearchEvent) {
        val emptyView: View? = view
        if (emptyView != null) {
            val viewEmpty = emptyView.findViewById<View>(R.id.empty_view_text_folders) as TextView
            if (event.searchIsOpen) {
                viewEmpty.setText(R.string.issues_search_empty)
            } else {
                viewEmpty.setText(R.string.issues_search_default)
            }
        }
    }

    /**
     * Binds the featured product to the card. The card is hidden when the library has no featured
     * content, or when the featured type is "subscription" and any subscription is active;
     * otherwise it is shown.
     */
    private fun setFeaturedContent() {
        mFeaturedContent = IssueManager.getInstance()!!.featuredContent
        if (mFeaturedContentView != null && mFeaturedContent != null) {
            mFeaturedContentView!!.setProduct(mFeaturedContent!!)
            mFeaturedContentView!!.onProductInfoChanged()
            if (mLibrary != null && mLibrary!!.hasFeaturedContent()) {
                if (mLibrary!!.featuredContentType == "subscription" && (!mLibrary!!.activeSubscriptionProducts.isEmpty())) {
                    mFeaturedContentView!!.visibility = View.GONE
                } else {
                    mFeaturedContentView!!.visibility = View.VISIBLE
                }
            } else {
                mFeaturedContentView!!.visibility = View.GONE
            }
        }
    }

    /**
     * Builds the banner if initBanner has not yet succeeded, rebinds the card only when the
     * featured product is a different object (identity check), then reapplies the header
     * visibility.
     */
    private fun UpdateTopView() {
        if(!isBannerInitialized){
            initBanner()
        }
        if (mFeaturedContentView != null) {
            val product = IssueManager.getInstance()!!.featuredContent
            if (mFeaturedContentView!!.getProduct() !== product) {
                mFeaturedContentView!!.setProduct(product)
                mFeaturedContentView!!.onProductInfoChanged()
            }
            updateFeaturedContent()
        }
        setHeaderVisibility(View.VISIBLE)

    }

    /**
     * This class will set Max. Banner width and height to the BannerViewAdapter so that all the banner images will be displayed in same size
     */
    private inner class BannerSizeTask :
            AsyncTask<List<Banner>?, Void, List<Int>?>() {
        /**
         * Per-task results: the largest height across banners and the width of the last decoded
         * image.
         */
        private var bannerHeight: Int = 0
        private var bannerWidth: Int = 0
        /**
         * Assigned in the background step and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        lateinit var banners: List<Banner>

        private val bannerHeights = ArrayList<Int>()
        private val bannerSizes = ArrayList<Int>()

        @SafeVarargs
        @Suppress("UNCHECKED_CAST")
        override fun doInBackground(vararg params: List<Banner>?): List<Int>? {
            return loadBannerSizes(*(params as Array<out List<Banner>>))
        }

        /**
         * Downloads and decodes each banner image on the background thread, skipping banners
         * without an image URL. Any exception ends the loop, and the heights gathered so far are
         * kept.
         */
        private fun loadBannerSizes(vararg params: List<Banner>): List<Int>? {
            banners = params[0]

            try {
                val size = banners.size
                for (i in 0 until size) {

                    if(banners[i].image != null) {
                        val url = URL(banners[i].image)
                        val image = BitmapFactory.decodeStream(url.openConnection().getInputStream())
                        bannerHeights.add(image.height)
                        bannerWidth = image.width
                    }
                }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: NoSuchElementException) {
                LogUtils.e(LOG_TAG, e.message)
            } catch (e: IllegalStateException) {
                LogUtils.e(LOG_TAG, e.message)
            } catch (e: Exception){
                LogUtils.e(LOG_TAG, e.message)
            }

            // Returns [width, height] only when both are positive, otherwise an empty list.
            // Example: heights 300, 420 and 360 with a last width of 1080 give [1080, 420].
            bannerHeight = bannerHeights.maxOrNull() ?: 0
            if (bannerWidth > 0 && bannerHeight > 0) {
                bannerSizes.add(0, bannerWidth)
                bannerSizes.add(1, bannerHeight)
            }
            return bannerSizes
        }

        /**
         * Runs on the main thread. It stops if the fragment is no longer added, keeps earlier
         * sizes when fewer than two values came back, then builds the adapter and starts rotation
         * as initBanner does.
         */
        override fun onPostExecute(result: List<Int>?) {
            super.onPostExecute(result)
            if (!isAdded) return
            if (result != null && result.size > 1) {
                mMaxBannerWidth = result[0]
                mMaxBannerHeight = result[1]
            }

            val adapter = BannerViewAdapter(banners, mMaxBannerWidth, mMaxBannerHeight)
            mBannerViewPager!!.adapter = adapter

            mHandler.removeCallbacks(mBannerSlideChange)
            mHandler.postDelayed(mBannerSlideChange, mBannerChangeInterval.toLong())
            mBannerViewPager!!.visibility = View.VISIBLE
            if (banners.size > 1)
                mBannerIndicator!!.visibility = View.VISIBLE
            if (mBannerIndicator != null) {
                if (mBannerIndicator!!.visibility == View.VISIBLE) {
                    mBannerIndicator!!.setViewPager(mBannerViewPager)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return super.onOptionsItemSelected(item)
    }

    /**
     * Touch-listener hook: cancels the pending banner advance.
     */
    override fun removeCallback() {
        mHandler.removeCallbacks(mBannerSlideChange)
    }

    /**
     * Touch-listener hook: resumes rotation after five intervals, e.g. 2500 ms for a 500 ms
     * interval.
     */
    override fun scheduleCallback() {
        mHandler.postDelayed(mBannerSlideChange, (mBannerChangeInterval * 5).toLong())
    }

    /**
     * Pauses image loading during flings but not during ordinary scrolls, and enables the host's
     * pull-to-refresh only at the very top of the list.
     */
    inner class ScrollListnerCustom : PauseOnScrollListener(ImageLoader.getInstance(), false, true) {

        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount)
            // Refresh is enabled only when the first item is visible and its top is at 0; no child
            // at all also counts as top 0. The host activity must be an AlvaVexActivity.
            if (firstVisibleItem == 0) {

                val firstChild = mIssueGridView!!.getChildAt(0)
                val topY = firstChild?.top ?: 0

                val heroHeight = mIssueGridView!!.headerViewsCount
                if (topY == 0) {
                    (mActivity as AlvaVexActivity).enablePullTORefresh(true)

                } else {
                    (mActivity as AlvaVexActivity).enablePullTORefresh(false)
                }
            } else {
                (mActivity as AlvaVexActivity).enablePullTORefresh(false)
            }
        }

        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            super.onScrollStateChanged(view, scrollState)
        }
    }

    /**
     * On every folder-list change, decides whether any downloaded issue exists and updates the
     * archive controls, then rebuilds the list.
     */
    private val mFolderDataObserver = object : DataSetObserver() {
        override fun onChanged() {
            super.onChanged()
            // Calling run() instead of start() executes this body on the calling thread, so the
            // scan and displayData finish before onChanged returns.
            Thread(Runnable {
                // The scan needs a bound fulfillment service with an app config, which supplies
                // the global preview flag.
                if (IssueManager.getInstance()!!.mFulfillmentBinder != null && IssueManager.getInstance()!!.isFulfillmentServiceBound
                        && IssueManager.getInstance()!!.mFulfillmentBinder!!.service.mAppConfig != null) {
                    val mPreviewEnabled = IssueManager.getInstance()!!.mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled

                    val dir = File(activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator
                            + "my_issues" + File.separator)

                    // Keeps an entry only when the download service reports it as downloaded. The
                    // entry's preview flags come from the local product whose id-named folder
                    // matches its path; with no match, the interactive preview is false,
                    // entitlement is false and the preview index is 0.
                    val files = dir.listFiles(object : FileFilter {
                        override fun accept(pathname: File?): Boolean {
                            var isFocusedPreviewPoint = false
                            var focusedPreviewProduct: ProductInfo?=null
                            IssueManager.getInstance()!!.localProducts?.let {
                                for (mProduct in it) {
                                    val localProduct = File(activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator
                                            + "my_issues" + File.separator + mProduct.id).absolutePath

                                    if (localProduct == pathname!!.absolutePath) {
                                        isFocusedPreviewPoint = mProduct.interactablePreviewEnable
                                        focusedPreviewProduct = mProduct
                                        break
                                    }

                                }

                            }

                            return MIBDownloadService.isIssueDownloaded(pathname!!.absolutePath, mPreviewEnabled, isFocusedPreviewPoint, focusedPreviewProduct != null && focusedPreviewProduct!!.isEntitled, focusedPreviewProduct?.verticalPreviewToIndex ?: 0)

                        }
                    })

                    // Showing the archive also hides the connecting frame, which requires the
                    // header view to have been inflated.
                    if (files != null && files.isNotEmpty()) {
                        mArchiveButtonLayout?.visibility = View.VISIBLE
                        mArchiveButtonView?.visibility = View.VISIBLE
                        mConnectingView!!.visibility = View.GONE
                    } else {
                        hideArchiveLayout()
                    }
                }
                // Runs whether or not the service check passed, so the adapter is always rebuilt
                // from the current folder data.
                displayData()

            }).run()
        }
    }

    companion object {

        /**
         * Tag for the banner-size error logs.
         */
        private val LOG_TAG = "LibraryViewFragment"
        /**
         * Lower bound in milliseconds applied to the resource rotation interval in onCreate.
         */
        private val MINIMUM_BANNER_CHANGE_TIME = 500
    }


}
