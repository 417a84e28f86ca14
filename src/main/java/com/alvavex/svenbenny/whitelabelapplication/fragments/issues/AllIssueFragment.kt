/*
 * Shows the issues grid with a header that holds a rotating banner pager, a featured-content view
 * and an archive button. onCreate restores the saved banner size, pager position and rotation
 * interval, registers the adapter observer and builds a watcher for deletions in the my_issues
 * download folder. onCreateView reads mHeaderView, which only getHeaderView assigns, then sets up
 * the featured view, the archive button and the banners. Each adapter change re-runs the header
 * setup and rescans downloaded issues, while the download service binding, held from onStart to
 * onStop, reveals the archive button when a download completes. All view changes are posted
 * through mHandler, which runs on the main looper.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment
import com.alvavex.svenbenny.whitelabelapplication.views.BannerViewPager
import com.alvavex.svenbenny.whitelabelapplication.views.FeaturedContentView
import com.viewpagerindicator.CirclePageIndicator

import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.Collections
import java.util.NoSuchElementException

/**
 * Needed because of the secondary constructor taking a title; a fragment that the system recreates
 * is built through the no-argument constructor instead.
 */
@SuppressLint("ValidFragment")
class AllIssueFragment() : IssueGridViewFragment(), BannerViewPager.BannerViewPagerTouchListener {

    private var mConnectingView: View? = null
    private var mHeaderView: View? = null
    private var mBannerFrame: View? = null
    var fragView: View? = null
    private var mBannerViewPager: BannerViewPager? = null
    private var mBannerIndicator: CirclePageIndicator? = null
    /**
     * Largest banner height in pixels; 0 means the size is unknown, which makes initBanner measure
     * the images in the background.
     */
    private var mMaxBannerHeight: Int = 0
    private var mMaxBannerWidth: Int = 0
    /**
     * Milliseconds between banner slides; onCreate sets a floor of 500, and a positive
     * banner_display_time from the library replaces it.
     */
    private var mBannerChangeInterval: Int = 0
    /**
     * Pager page restored from the saved state; initBanner applies it only when it is non-zero and
     * the sizes are already known.
     */
    private var mBannerPagerCurrentItem: Int = 0
    /**
     * Taken from FulfillmentService in initBanner or updateFeaturedContent; stays null until the
     * service has loaded a library.
     */
    private var mLibrary: Library? = null

    private var mFeaturedContent: ProductInfo? = null
    private var mFeaturedContentView: FeaturedContentView? = null

    private var mSubscriptionText: TextView? = null
    private var mArchiveButtonLayout: View? = null
    private var mArchiveButtonView: View? = null
    private var mFileObserver: FileObserver? = null

    private var mDownloadServiceBinder: DownloadBinder? = null
    /**
     * True only between onServiceConnected and onServiceDisconnected; onStop checks it before
     * removing the download listener.
     */
    private var mBound: Boolean = false

    /**
     * mHandler is inherited; binding it to the main looper lets the file observer, the download
     * listener and the banner runnable post view changes onto the UI thread.
     */
    init { mHandler = Handler(Looper.getMainLooper()) }

    override fun getConstraint(): Int = IssueGridViewAdapter.FILTER_ISSUES_GRID

    /**
     * Whatever thread onComplete runs on, the views are changed only inside a Runnable posted to
     * the main-thread handler. Any completed download makes the archive button visible.
     */
    private val mDownloadListener = object : MIBDownloadService.SimpleIssueDownloadListener() {
        override fun onComplete(issueUrl: String) {
            mHandler.post(object : Runnable {
                override fun run() {
                    if (mArchiveButtonLayout == null)
                        return
                    if (mArchiveButtonView == null)
                        return
                    mArchiveButtonLayout!!.visibility = View.VISIBLE
                    mArchiveButtonView!!.visibility = View.VISIBLE
                }
            })
        }
    }

    /**
     * Binding uses flags 0 in onStart, so the connection arrives only while the download service
     * is already running. It registers the download listener once connected.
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
     * Advances the banner pager by one page and wraps at the end. For example, with 3 pages, page
     * 2 goes to 0 and page 0 goes to 1. Because it reposts itself, it keeps running until
     * mHandler.removeCallbacks(mBannerSlideChange) is called.
     */
    internal val mBannerSlideChange: Runnable = object : Runnable {
        override fun run() {
            var currentViewpagerItem = mBannerViewPager!!.currentItem
            if (currentViewpagerItem >= mBannerViewPager!!.adapter!!.count - 1) {
                currentViewpagerItem = 0
            } else {
                currentViewpagerItem++
            }

            mBannerViewPager!!.currentItem = currentViewpagerItem
            mHandler.postDelayed(this, mBannerChangeInterval.toLong())
        }
    }

    /**
     * Set only when initBanner finds a library; while it is false, each adapter change tries
     * initBanner again.
     */
    private var isBannerInitialized = false

    /**
     * Stops the automatic banner rotation by removing the pending slide runnable.
     */
    override fun removeCallback() {
        mHandler.removeCallbacks(mBannerSlideChange)
    }

    /**
     * Resumes rotation after five intervals rather than one. For example, with a 500 ms interval,
     * the next slide comes after 2500 ms.
     */
    override fun scheduleCallback() {
        mHandler.postDelayed(mBannerSlideChange, (5 * mBannerChangeInterval).toLong())
    }

    constructor(title: String) : this() {
        mTitle = title
    }

    /**
     * Downloads each banner image off the main thread to measure it. It returns [width, height] or
     * an empty list, and onPostExecute uses the result to build the pager adapter.
     */
    private inner class BannerSizeLoaderTask : AsyncTask<List<Banner>, Void, List<Int>>() {

        lateinit var banners: List<Banner>
        private var maxBannerHeight = 0
        private var maxBannerWidth = 0
        private val bannerHeights = ArrayList<Int>()
        private val bannerDimensions = ArrayList<Int>()

        override fun doInBackground(vararg params: List<Banner>): List<Int> {

            banners = params[0]
            try {
                // The heights of all images are collected, but the width is overwritten on each
                // pass. It therefore ends as the width of the last banner that has an image.
                for (i in 0 until banners.size) {
                    if (null != banners[i].image) {
                        val url = URL(banners[i].image)
                        // A stream that cannot be decoded gives a null bitmap, and reading its
                        // height throws. The catch blocks below handle that, and the remaining
                        // banners are skipped.
                        val bmp = BitmapFactory.decodeStream(url
                                .openConnection().getInputStream())
                        bannerHeights.add(bmp.height)
                        maxBannerWidth = bmp.width
                    }
                }
                // With no image decoded, Collections.max throws NoSuchElementException, and the
                // list comes back empty. For example, heights 300 and 420 with a last width of
                // 1080 give [1080, 420].
                maxBannerHeight = Collections.max(bannerHeights)
                if (maxBannerWidth > 0 && maxBannerHeight > 0) {
                    bannerDimensions.add(0, maxBannerWidth)
                    bannerDimensions.add(1, maxBannerHeight)
                }
            } catch (e: MalformedURLException) {
                LogUtils.e(LOG_TAG, e.message)
            } catch (e: IOException) {
                LogUtils.e(LOG_TAG, e.message)
            } catch (e: NoSuchElementException) {
                LogUtils.e(LOG_TAG, e.message)
            } catch (e: IllegalStateException) {
                LogUtils.e(LOG_TAG, e.message)
            } catch (e: Exception) {
                LogUtils.e(LOG_TAG, e.message)
            }
            // The list has either no entries or exactly two, with the width first and the height
            // second.
            return bannerDimensions
        }

        override fun onPostExecute(result: List<Int>?) {
            super.onPostExecute(result)
            // The task can finish after the fragment is detached, so it stops before touching
            // views or resources.
            if (!isAdded) return

            // Without a two-entry result, the previous sizes are kept, which is 0 when nothing was
            // known. The adapter is built anyway.
            if (result != null && result.size > 1) {
                mMaxBannerWidth = result[0]
                mMaxBannerHeight = result[1]
            }
            mBannerViewPager!!.adapter = BannerViewAdapter(banners, mMaxBannerWidth, mMaxBannerHeight)

            // Removing first keeps a single slide chain, because initBanner may already have
            // posted one.
            mHandler.removeCallbacks(mBannerSlideChange)
            mHandler.postDelayed(mBannerSlideChange, mBannerChangeInterval.toLong())

            mBannerViewPager!!.visibility = View.VISIBLE
            // The page indicator is shown only when there is more than one banner to page through.
            if (banners.size > 1) {
                mBannerIndicator!!.visibility = View.VISIBLE
            }
            if (mBannerIndicator != null && mBannerIndicator!!.visibility == View.VISIBLE) {
                mBannerIndicator!!.setViewPager(mBannerViewPager)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The sizes saved in onSaveInstanceState let initBanner build the adapter at once instead
        // of downloading the images again.
        if (savedInstanceState != null) {
            mMaxBannerHeight = savedInstanceState.getInt("BannerHeight")
            mMaxBannerWidth = savedInstanceState.getInt("BannerWidth")
            mBannerPagerCurrentItem = savedInstanceState.getInt("BannerPagerCurrentItem")
        }
        mBannerChangeInterval = resources.getInteger(R.integer.banner_change_interval)
        // Clamps very small configured intervals. For example, a resource value of 200 becomes
        // 500.
        if (mBannerChangeInterval < MINIMUM_BANNER_CHANGE_TIME) {
            mBannerChangeInterval = MINIMUM_BANNER_CHANGE_TIME    // 500ms
        }

        // mAdapter must already exist here; onDestroy unregisters the same observer.
        mAdapter!!.registerAdapterDataObserver(mAdapterObserver)
        // Watches my_issues for DELETE events only. The watcher is started in onResume and stopped
        // in onPause.
        mFileObserver = object : FileObserver(activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues" + File.separator, FileObserver.DELETE) {
            override fun onEvent(event: Int, path: String?) {
                // On a delete, the check lists the FulfillmentService storage path rather than the
                // watched folder. FileObserver delivers events on a background thread, so the
                // hiding step is posted to the main thread.
                if ((event and FileObserver.DELETE) == FileObserver.DELETE) {
                    val storagePath = FulfillmentService.getService()?.storagePath ?: return
                    val files = File(storagePath).listFiles()
                            ?: return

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
    }

    override fun onStart() {
        super.onStart()
        // Flag 0 means this binding does not create the service; it connects only if the service
        // is already running.
        activity!!.bindService(Intent(activity, MIBDownloadService::class.java), mDownloadServiceConn,
                0)
    }

    override fun onStop() {
        super.onStop()
        // The listener is removed only when a binder arrived; unbindService is still called for
        // the binding made in onStart.
        if (mBound) {
            mDownloadServiceBinder!!.removeIssueDownloadListener(mDownloadListener)
        }
        activity!!.unbindService(mDownloadServiceConn)
        // Ends the featured view's event only when it was given a product, matching the condition
        // used when it was set up.
        if (mFeaturedContentView != null && mFeaturedContent != null)
            mFeaturedContentView!!.endEvent()
    }

    protected override fun getHeaderView(inflater: LayoutInflater, container: ViewGroup?): View? {

        // Inflated with no parent, so the root layout parameters are not resolved here.
        mHeaderView = inflater.inflate(layoutTemplate(), null, false)
        return mHeaderView
    }

    private fun layoutTemplate(): Int {
        // template_1, template_2 and template_4 use the template_1 header, while template_3 and
        // any other value use the default header.
        if (IssueManager.getInstance()!!.template_type == "template_1") {
            return R.layout.issues_list_header_template_1
        } else if (IssueManager.getInstance()!!.template_type == "template_2") {
            return R.layout.issues_list_header_template_1
        } else if (IssueManager.getInstance()!!.template_type == "template_3") {
            return R.layout.issues_list_header
        } else if (IssueManager.getInstance()!!.template_type == "template_4") {
            return R.layout.issues_list_header_template_1
        } else {
            return R.layout.issues_list_header
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val fragmentView = super.onCreateView(inflater, container, savedInstanceState)

        // These lookups read mHeaderView, which getHeaderView assigns. They are null-safe and give
        // null when no header was inflated.
        mConnectingView = mHeaderView?.findViewById(R.id.issue_connection_pending_frame)
        mBannerFrame = mHeaderView?.findViewById(R.id.bannerFrame)
        // mLibrary can already be set from an earlier view creation, in which case the
        // pending-connection frame is hidden at once.
        if (mLibrary != null) {
            if (mConnectingView != null)
                mConnectingView!!.visibility = View.GONE
        }

        mFeaturedContent = IssueManager.getInstance()!!.featuredContent

        mFeaturedContentView = fragmentView!!.findViewById<View>(R.id.featured_content_view) as? FeaturedContentView

        if (mFeaturedContentView != null && mFeaturedContent != null) {
            mFeaturedContentView!!.setProduct(mFeaturedContent)
            mFeaturedContentView!!.onProductInfoChanged()

            // A subscription-type feature is shown only when the user has no active subscription
            // products. Other feature types are always shown, and no feature at all hides the
            // view.
            if (mLibrary != null && mLibrary!!.hasFeaturedContent()) {
                if (mLibrary!!.featuredContentType == "subscription") {
                    if (mLibrary!!.activeSubscriptionProducts.isEmpty())
                        mFeaturedContentView!!.visibility = View.VISIBLE
                    else
                        mFeaturedContentView!!.visibility = View.GONE
                } else {
                    mFeaturedContentView!!.visibility = View.VISIBLE
                }
            } else {
                mFeaturedContentView!!.visibility = View.GONE
            }
        }

        mArchiveButtonLayout = mHeaderView?.findViewById(R.id.archiveButtonsLayout)

        mSubscriptionText = mHeaderView?.findViewById<View>(R.id.featured_content_expire_date) as? TextView

        mArchiveButtonView = mHeaderView?.findViewById(R.id.featured_content_archive_button)
        mArchiveButtonView?.setOnClickListener { EventBus.getDefault().post(SwitchFragmentEvent(resources.getString(R.string.archive_title))) }


        // Counts the issue folders that the download service reports as downloaded, using no
        // preview or subscription. listFiles gives null when the folder is missing, and that is
        // treated like an empty folder.
        val files = File(activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues"
                + File.separator)
                .listFiles(FileFilter { pathname -> MIBDownloadService.isIssueDownloaded(pathname.absolutePath, false, false, false, 0) })
        if (files == null || files.isEmpty()) {
            hideArchiveLayout()
        } else {
            mArchiveButtonLayout?.visibility = View.VISIBLE
            mArchiveButtonView?.visibility = View.VISIBLE
        }

        // Runs after the archive views are found, because initBanner may return early.
        initBanner()

        val issueFragment = parentFragment as IssuesFragment?
        if (issueFragment != null) {
            // An open search in the parent collapses the header as soon as the view is built.
            if (issueFragment.isSearchOpen) {
                setHeaderVisibility(View.GONE)
            }
        }
        fragView = fragmentView
        return fragmentView
    }

    override fun onResume() {
        super.onResume()
        // The deletion watcher is active only while the fragment is resumed.
        mFileObserver!!.startWatching()
    }

    override fun onPause() {
        super.onPause()
        mFileObserver!!.stopWatching()
    }

    override fun onDestroy() {
        // Stops the rotation so that no slide runnable is left on the main-thread handler after
        // destruction.
        mAdapter!!.unregisterAdapterDataObserver(mAdapterObserver)
        mHandler.removeCallbacks(mBannerSlideChange)
        if (mFeaturedContentView != null && mFeaturedContent != null)
            mFeaturedContentView!!.endEvent()
        super.onDestroy()
    }

    override fun getTitle(): String {
        return mTitle!!
    }

    /**
     * The whole archive layout is hidden only when the featured view is not visible and the
     * subscription text is GONE, so that layout can still show those two. The button itself is
     * always hidden.
     */
    private fun hideArchiveLayout() {
        if (mFeaturedContentView != null) {
            if (mFeaturedContentView!!.visibility != View.VISIBLE && mSubscriptionText!!.visibility == View.GONE) {
                mArchiveButtonLayout?.visibility = View.GONE
            }
        }
        if (mArchiveButtonView != null) {
            mArchiveButtonView!!.visibility = View.GONE
        }
    }

    /**
     * Reads the library from FulfillmentService. It shows the header when there are banners or
     * featured content, then either builds the pager at once or starts a size load. It returns
     * early when there is no header view or no pager.
     */
    private fun initBanner() {
        if (mHeaderView == null) {
            return
        }

        mBannerViewPager = mHeaderView?.findViewById<View>(R.id.bannerView) as? BannerViewPager
        mBannerIndicator = mHeaderView?.findViewById<View>(R.id.bannerPagerIndicator) as? CirclePageIndicator
        if (null == mBannerViewPager) return

        val service = FulfillmentService.getService()
        if (null != service) {
            mLibrary = service.mLibrary
        }

        mBannerViewPager!!.setListener(this)

        // Without a library, nothing more happens and isBannerInitialized stays false, so the next
        // adapter change retries.
        if (null != mLibrary) {
            isBannerInitialized = true
            val changeInterval =
                    mLibrary!!.banner_display_time
            if (changeInterval > 0) {
                mBannerChangeInterval = changeInterval
            }

            val banners = mLibrary!!.banners
            if (banners != null && banners.isNotEmpty() || mLibrary!!.hasFeaturedContent()) {
                mHeaderView?.visibility = View.VISIBLE
                mConnectingView?.visibility = View.GONE
            }

            // With no banners, the pager and indicator are hidden and no rotation is scheduled.
            if (null == banners || banners.isEmpty()) {
                mBannerViewPager!!.visibility = View.GONE
                mBannerIndicator!!.visibility = View.GONE
                mConnectingView?.visibility = View.GONE
                return
            }

            // With sizes unknown and no network connection, nothing is loaded, and a later call
            // may try again.
            if (mMaxBannerHeight == 0) {
                // Banner sizes are unknown until the images are loaded
                if (NetworkUtils.isConnectionAvailable(context!!)) {
                    run { BannerSizeLoaderTask().execute(banners) }
                }
            } else {

                // Sizes restored from saved state, or kept from an earlier load, let the adapter
                // be built without a download.
                var mBannerViewAdapter: BannerViewAdapter = BannerViewAdapter(banners, mMaxBannerWidth, mMaxBannerHeight)
                mBannerViewPager!!.adapter = mBannerViewAdapter

                if (mBannerPagerCurrentItem != 0) {
                    mBannerViewPager!!.currentItem = mBannerPagerCurrentItem
                }

                mHandler.removeCallbacks(mBannerSlideChange)
                mHandler.postDelayed(mBannerSlideChange, mBannerChangeInterval.toLong())

                mBannerViewPager!!.visibility = View.VISIBLE
                if (banners.size > 1) {
                    mBannerIndicator!!.visibility = View.VISIBLE
                }
                if (mBannerIndicator != null && mBannerIndicator!!.visibility == View.VISIBLE)
                    mBannerIndicator!!.setViewPager(mBannerViewPager)
            }
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving the measured sizes avoids downloading the banner images again after the fragment
        // is recreated.
        outState.putInt("BannerHeight", mMaxBannerHeight)
        outState.putInt("BannerWidth", mMaxBannerWidth)
        if (mBannerViewPager != null) {
            outState.putInt("BannerPagerCurrentItem", mBannerViewPager!!.currentItem)
        }
    }

    private val mFeaturedContentBuyClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            if (mFeaturedContent != null) {
                EventBus.getDefault().post(PurchaseProductEvent(mFeaturedContent!!))
            }
        }
    }

    /**
     * Runs on every change to the grid data. It re-checks the banners, the featured product and
     * the archive button against the current library and download folder.
     */
    private val mAdapterObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            if (mConnectingView != null) {
                // An empty grid hides the pending-connection frame, so the frame does not wait
                // indefinitely for items.
                if (mAdapter!!.itemCount == 0)
                    mConnectingView!!.visibility = View.GONE
            }

            // The banners are rebuilt when they were never initialized or when the activity's
            // pull-to-refresh flag is set.
            if (!isBannerInitialized || AlvaVexActivity.PULLTOREFRESH_CALLED) {
                initBanner()
            }
            if (fragView != null && mFeaturedContentView == null) {
                mFeaturedContentView = fragView!!.findViewById<View>(R.id.featured_content_view) as? FeaturedContentView
            }
            if (mFeaturedContentView != null) {
                val featuredContent = IssueManager.getInstance()!!.featuredContent

                // The comparison is by reference, so the view is given the product again only when
                // IssueManager returns a different object.
                if (mFeaturedContentView!!.getProduct() !== featuredContent) {
                    mFeaturedContentView!!.setProduct(featuredContent)
                    mFeaturedContentView!!.onProductInfoChanged()
                }
                updateFeaturedContent()
            }
            setHeaderVisibility(View.VISIBLE)

            // The archive rescan runs only when the fulfillment service is bound and has an app
            // config, since the preview setting comes from that config.
            if (IssueManager.getInstance()!!.mFulfillmentBinder != null && IssueManager.getInstance()!!.isFulfillmentServiceBound) {
                if (IssueManager.getInstance()!!.mFulfillmentBinder!!.service.mAppConfig != null) {
                    val isPreviewEnabled = IssueManager.getInstance()!!.mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled
                    val files = File((activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues"
                            + File.separator)).listFiles(object : FileFilter {
                        // Matches the folder to a local product by the path my_issues/<id>, then
                        // passes that product's entitlement, preview index and interactive-preview
                        // flag to the download check. When no product matches, the values stay
                        // false, 0 and false.
                        override fun accept(pathname: File): Boolean {
                            var interactablePreviewEnabled = false
                            var isSubscribed=false
                            var numberToOpen=0
                            val localProductList: Collection<ProductInfo>? = IssueManager.getInstance()!!.localProducts
                            if (localProductList != null) {
                                for (pi in localProductList) {
                                    val folderName = activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues" + File.separator + pi.id
                                    if (File(folderName).absolutePath == pathname.absolutePath) {
                                        isSubscribed = pi.isEntitled
                                        numberToOpen = pi.verticalPreviewToIndex
                                        interactablePreviewEnabled = pi.interactablePreviewEnable

                                        break
                                    }
                                }
                                return MIBDownloadService.isIssueDownloaded(pathname.absolutePath, isPreviewEnabled, interactablePreviewEnabled, isSubscribed, numberToOpen)
                            }
                            return MIBDownloadService.isIssueDownloaded(pathname.absolutePath, isPreviewEnabled, interactablePreviewEnabled, false, 0)

                        }

                    })
                    if (files == null || files.isEmpty()) {
                        hideArchiveLayout()
                    } else {
                        mArchiveButtonLayout?.visibility = View.VISIBLE
                        mArchiveButtonView?.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Loads the library if it is missing, then refreshes the featured product. A featured product
     * of type 1 that is among the active subscriptions is hidden. Any product not among them is
     * shown, and other subscribed types are left as they are.
     */
    private fun updateFeaturedContent() {
        val service: FulfillmentService? = FulfillmentService.getService()
        if (mLibrary == null && service != null) {
            mLibrary = service.mLibrary
            if (mLibrary == null)
                return
        }

        mFeaturedContent = IssueManager.getInstance()!!.featuredContent

        if (mFeaturedContent == null)
            return

        if (mFeaturedContentView == null)
            return

        val subscribedProducts = mLibrary!!.activeSubscriptionProducts
        if (subscribedProducts.contains(mFeaturedContent!!.id)) {
            if (mFeaturedContent!!.type == 1) {
                mFeaturedContentView!!.visibility = View.GONE
                return
            }
        } else {
            mFeaturedContentView!!.visibility = View.VISIBLE
        }
    }

    /**
     * For GONE, the featured view is always hidden. For VISIBLE, it is shown only when there is a
     * featured product whose id is not -1. The banner frame changes only when the library has
     * banners.
     */
    fun setHeaderVisibility(visibility: Int) {
        val banners = mLibrary?.banners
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
        // The archive layout follows the requested visibility only while it is not GONE, so this
        // method does not reopen a hidden layout.
        if (mArchiveButtonLayout != null && mArchiveButtonLayout!!.visibility != View.GONE) {
            mArchiveButtonLayout!!.visibility = visibility
        }
    }

    /**
     * Pull-to-refresh is enabled only while the grid is scrolled to the top; the activity must be
     * an AlvaVexActivity.
     */
    override fun reachedListViewTop(isAtTop: Boolean) {
        (activity as AlvaVexActivity).enablePullTORefresh(isAtTop)
    }

    override fun onEventMainThread(event: SearchEvent) {
        super.onEventMainThread(event)

        // The header collapses while a search is open and comes back when it closes.
        setHeaderVisibility(if (event.searchIsOpen) View.GONE else View.VISIBLE)
    }

    fun onEventMainThread(event: ShowArchiveEvent) {
        // Only a showButton value of 1 reveals the archive button, and only when both views were
        // found.
        if (mArchiveButtonLayout != null && mArchiveButtonView != null && event.showButton() == 1) {
            mArchiveButtonLayout!!.visibility = View.VISIBLE
            mArchiveButtonView!!.visibility = View.VISIBLE
        }

    }

    companion object {

        private val LOG_TAG = "AllIssueFragment"
        /**
         * Lower bound in milliseconds for the banner interval read in onCreate.
         */
        private val MINIMUM_BANNER_CHANGE_TIME = 500  // 500ms
    }

}
