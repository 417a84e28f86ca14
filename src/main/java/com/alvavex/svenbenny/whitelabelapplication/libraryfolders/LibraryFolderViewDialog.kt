/*
 * Shows the contents of one library folder as a full-screen dialog. The arguments bundle supplies
 * the subfolders and issue IDs; each ID is matched against the issue manager's filtered product
 * list to find its issue. Subfolders come first, then the matched products, in one list handed to
 * a LibraryFolderViewAdapter. A header above the list holds a search box, a top bar with a back
 * button, and an archive button that switches to the archive screen. The archive button follows
 * downloaded content: it is set from the download folder when the view is built, shown when the
 * bound download service reports a finished download, rechecked when the adapter changes, and
 * hidden when a deletion leaves storage empty.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.DataSetObserver
import android.os.Bundle
import android.os.Environment
import android.os.FileObserver
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.mibkit.services.download.DownloadBinder
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.ProductInfoComparator
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuePreviewFragment
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuePreviewAdapter
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener
import de.greenrobot.event.EventBus
import java.io.File
import java.io.FileFilter
import java.util.TreeSet

class LibraryFolderViewDialog : DialogFragment() {

    private var mIssueGridView: ListView? = null
    private var mAdapter: LibraryFolderViewAdapter? = null
    /**
     * Subfolder entries followed by products. The adapter is built over this same list instance,
     * so clearing and refilling it in mProductDataObserver changes the data a live adapter holds.
     */
    private var mFolderData: MutableList<Any>? = ArrayList()
    /**
     * Keeps matched products ordered and de-duplicated by ProductInfoComparator, so two products
     * the comparator judges equal end up as one entry.
     */
    private var mProductData: TreeSet<ProductInfo>? = sortedSetOf(productInfoComparator)
    private var mHeaderView: View? = null
    private lateinit var mSearchView: SearchView
    /**
     * True only between onServiceConnected and onServiceDisconnected; onStop checks it before
     * removing the download listener.
     */
    private var mBound: Boolean = false
    private var mDownloadServiceBinder: DownloadBinder? = null
    private var mArchiveButtonLayout: View? = null
    private var mArchiveButtonView: View? = null
    private var mFileObserver: FileObserver? = null
    private var mActivity: Activity? = null
    private var mConnectingView: View? = null
    private var mFolderTitle: String? = null
    private var mTopBarLayout: RelativeLayout? = null
    private var mTopBarTitle: TextView? = null
    private var mTopBarBackButton: ImageView? = null
    /**
     * Kept after onCreate so mProductDataObserver can match the same IDs again against refreshed
     * product data.
     */
    private var mIssuesIdData: List<Long>? = null
    private var mSubFolderData: List<Folders.SubFolders>? = null


    companion object {
        private const val LOG_TAG = "LibraryFolderViewActivity"
        /**
         * Argument keys read in onCreate: FOLDERDATA holds an ArrayList of subfolders, ISSUESID an
         * ArrayList of Long IDs, and FOLDERTITLE the top-bar title.
         */
        internal val FOLDERDATA = "mFolderData"
        internal val ISSUESID = "mIssuesId"
        internal val FOLDERTITLE = "mFolderTitle"

        /**
         * Each access builds a new ProductInfoComparator instance.
         */
        val productInfoComparator: Comparator<ProductInfo>
            get() = ProductInfoComparator()
    }

    /**
     * Download and file-observer callbacks arrive off the UI thread, so they are posted through
     * this main-looper handler before they touch views.
     */
    private val mHandler: Handler = Handler(Looper.getMainLooper())

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host context is not an Activity.
        mActivity = context as Activity
    }


    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        mActivity = activity
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The no-title feature must be requested before the dialog gets content, so it is
        // requested right after the base dialog is created.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // The arguments bundle is required; the dialog throws if it was created without one.
        val bundle = arguments!!
        mFolderTitle = bundle.getString(FOLDERTITLE)
        if (bundle.containsKey(FOLDERDATA)) {
            mSubFolderData = bundle.getSerializable(FOLDERDATA) as ArrayList<Folders.SubFolders>
            mFolderData?.addAll(mSubFolderData as ArrayList<Folders.SubFolders>)

        }
        if (bundle.containsKey(ISSUESID)) {
            mIssuesIdData = bundle.getSerializable(ISSUESID) as ArrayList<Long>
            // Each product is compared with every ID, and output order comes from the comparator,
            // not the ID list. For example, IDs [7, 3] with products 3, 5 and 7 yield products 3
            // and 7; an ID with no product is skipped.
            val prodData = IssueManager.instance!!.productList.filteredData
            for (product in prodData) {
                for (i in mIssuesIdData as ArrayList<Long>) {
                    if (product.id == i) {
                        mProductData?.add(product)
                    }
                }
            }
            if (mProductData != null && mProductData!!.isNotEmpty()) {
                mFolderData?.addAll(mProductData!!)
            }
        }
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault)
        // Download folder whose deletions are watched while the dialog is resumed.
        val s = activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues" + File.separator
        // Hides the archive button once the storage folder has been emptied
        mFileObserver = object : FileObserver(s, FileObserver.DELETE) {
            // Runs on the observer's own thread. It hides the archive button only when the
            // fulfillment storage path exists and lists exactly zero entries; a null path or a
            // null listing leaves the button unchanged.
            override fun onEvent(event: Int, path: String?) {
                if ((event and FileObserver.DELETE) == FileObserver.DELETE) {
                    val fulfillmentService = FulfillmentService.getService()!!
                    val storagePath = fulfillmentService.storagePath
                    if (storagePath != null) {
                        val files = File(storagePath).listFiles()
                        if (files != null) {
                            if (files.size == 0) {
                                mHandler.post { hideArchiveLayout() }
                            }
                        }
                    }
                }
            }
        }

        // Paired with the unregister call in onDestroy.
        IssueManager.instance!!.productList.registerDataSetObserver(mProductDataObserver)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.folder_list_view, container, false)
        mIssueGridView = rootView.findViewById(R.id.store_library_folders) as ListView
        // Arguments false and true keep images loading during normal scrolling and pause them only
        // during flings.
        mIssueGridView!!.setOnScrollListener(PauseOnScrollListener(ImageLoader.getInstance(), false, true))

        // Inflated without a parent and added to the list before displayData sets the adapter,
        // which older ListView versions require for header views.
        mHeaderView = inflater.inflate(R.layout.issues_list_header, null, false)
        mSearchView = mHeaderView!!.findViewById<SearchView>(R.id.top_bar_search_view)
        mConnectingView = mHeaderView!!.findViewById(R.id.issue_connection_pending_frame)
        mConnectingView!!.visibility = View.GONE

        mArchiveButtonLayout = mHeaderView!!.findViewById(R.id.archiveButtonsLayout)
        mArchiveButtonView = mHeaderView!!.findViewById(R.id.featured_content_archive_button)
        // Closes every open library dialog first, then posts the archive title so the host
        // switches to the archive screen.
        mArchiveButtonView!!.setOnClickListener {
            RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(this.activity!!.supportFragmentManager)
            EventBus.getDefault().post(SwitchFragmentEvent(this.mActivity!!.resources.getString(R.string.archive_title)))
        }

        mTopBarLayout = mHeaderView!!.findViewById(R.id.TopBarLayout) as RelativeLayout
        mTopBarLayout!!.visibility = View.VISIBLE
        mTopBarTitle = mHeaderView!!.findViewById(R.id.top_bar_title) as TextView
        mTopBarTitle!!.text = mFolderTitle
        mTopBarTitle!!.setTextColor(resources.getColor(android.R.color.darker_gray))
        mTopBarBackButton = mHeaderView!!.findViewById<ImageView>(R.id.top_bar_back_button)
        mTopBarBackButton!!.setColorFilter(ContextCompat.getColor(mActivity!!.applicationContext, android.R.color.darker_gray))
        mTopBarBackButton!!.setOnClickListener(View.OnClickListener {
            val dialog = dialog
            if (dialog != null && dialog.isShowing) {
                dialog.dismiss()
            }
        })
        // Only subdirectories count; one subdirectory under my_issues is enough to show the
        // archive button.
        val s = activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues" + File.separator
        val downloadFolder = File(s)
        val files = downloadFolder.listFiles(FileFilter { it.isDirectory })
        if (files != null && files.isNotEmpty()) {
            mArchiveButtonLayout!!.visibility = View.VISIBLE
            mArchiveButtonView!!.visibility = View.VISIBLE
        } else {
            hideArchiveLayout()
        }
        if (mHeaderView != null) {
            mIssueGridView!!.addHeaderView(mHeaderView)
        }

        displayData()

        return rootView
    }

    /**
     * Builds a new adapter over the shared mFolderData on each call. It registers mAdapterObserver
     * so that data and filter changes recheck the archive button. With no data it detaches the
     * adapter and shows a "no folders" toast instead.
     */
    private fun displayData() {
        if (mFolderData != null && mFolderData!!.size > 0) {
            mAdapter = LibraryFolderViewAdapter(mActivity!!, mFolderData!!)
            mAdapter!!.numColumns = mActivity!!.resources.getInteger(R.integer.library_grid_items)
            mAdapter!!.registerDataSetObserver(mAdapterObserver)
            mIssueGridView!!.adapter = mAdapter
        } else {
            mIssueGridView!!.adapter=null
            Toast.makeText(context, mActivity!!.resources.getString(R.string.no_folders_found), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // mSearchView is lateinit and assigned in onCreateView, so search() can only run after the
        // view exists.
        search()
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog

        if (dialog != null) {
            // The window is stretched in onStart, after the dialog's window exists, so the folder
            // view fills the screen.
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // Flag 0 omits BIND_AUTO_CREATE: this only connects to a download service that is already
        // running, and mBound stays false otherwise.
        activity!!.bindService(Intent(this.activity, MIBDownloadService::class.java), mDownloadServiceConn, 0)

    }

    override fun onStop() {
        super.onStop()
        if (mBound) {
            // Listener removal is skipped if the service never connected.
            mDownloadServiceBinder!!.removeIssueDownloadListener(mDownloadListener)
        }
        activity!!.unbindService(mDownloadServiceConn)
    }


    override fun onResume() {
        super.onResume()
        // Deletions are watched only while resumed, paired with stopWatching in onPause; deletions
        // that happen while paused are not seen.
        mFileObserver!!.startWatching()
    }

    override fun onPause() {
        super.onPause()
        mFileObserver!!.stopWatching()
    }


    override fun onDestroy() {
        // Undoes the EventBus, adapter and product-list registrations made in onCreate and
        // displayData.
        EventBus.getDefault().unregister(this)

        mAdapter?.unregisterDataSetObserver(mAdapterObserver)
        IssueManager.instance!!.productList.unregisterDataSetObserver(mProductDataObserver)
        super.onDestroy()
    }

    /**
     * When a download finishes, shows the archive button and its layout on the main thread. The
     * null checks cover completions that arrive before the header views are created.
     */
    private val mDownloadListener = object : MIBDownloadService.SimpleIssueDownloadListener() {
        override fun onComplete(issueUrl: String) {
            mHandler.post {
                if (mArchiveButtonLayout != null && mArchiveButtonView != null) {
                    mArchiveButtonLayout!!.visibility = View.VISIBLE
                    mArchiveButtonView!!.visibility = View.VISIBLE
                }
            }
        }
    }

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
     * Only the button view is set to GONE; its layout's visibility is left as it was.
     */
    private fun hideArchiveLayout() {
        mArchiveButtonView!!.visibility = View.GONE
    }

    /**
     * Applies the given state only while the archive layout is not GONE. For example, VISIBLE can
     * become INVISIBLE and then VISIBLE again, but once GONE the request is ignored.
     */
    fun setHeaderVisibility(visibilityState: Int) {
        if (mArchiveButtonLayout != null) {
            if (mArchiveButtonLayout!!.visibility != View.GONE) {
                mArchiveButtonLayout!!.visibility = visibilityState
            }
        }

    }

    /**
     * Rebuilds the list when the issue manager's product list changes. It uses the stored
     * subfolders and IDs in the same order as onCreate, then calls displayData to create a fresh
     * adapter.
     */
    private val mProductDataObserver = object : DataSetObserver() {
        override fun onChanged() {
            val activity = activity
            // A null activity means the fragment is detached, so the rebuild is skipped.
            if (activity != null) {
                activity.runOnUiThread(Runnable {
                    mAdapter = null
                    mFolderData?.clear()
                    mProductData?.clear()

                    if (mSubFolderData != null && mSubFolderData!!.isNotEmpty()) {
                        mFolderData?.addAll(mSubFolderData!!)
                    }
                    if (mIssuesIdData != null && mIssuesIdData!!.isNotEmpty()) {
                        val prodData = IssueManager.instance!!.productList.filteredData
                        for (product in prodData) {
                            // Same nested matching as onCreate, run against the product list's
                            // current filtered data.
                            for (i in mIssuesIdData as ArrayList<Long>) {
                                if (product.id == i) {
                                    mProductData?.add(product)
                                }
                            }
                        }
                        if (mProductData != null && mProductData!!.isNotEmpty()) {
                            mFolderData?.addAll(mProductData!!)
                        }
                    }
                    displayData()
                })
            }
        }
    }



    /**
     * Runs on every adapter change, including filter results. It first restores the archive layout
     * through setHeaderVisibility. Then, if the fulfillment binder is bound and has an app config,
     * it recounts downloaded issues to decide whether the button shows.
     */
    private val mAdapterObserver = object : DataSetObserver() {
        override fun onChanged() {
            super.onChanged()
            setHeaderVisibility(View.VISIBLE)
            if (IssueManager.instance!!.mFulfillmentBinder != null && IssueManager.instance!!.isFulfillmentServiceBound) {


                val binder = IssueManager.instance!!.mFulfillmentBinder
                if (binder!!.service.mAppConfig != null) {
                    val config = IssueManager.instance!!.mFulfillmentBinder!!.service.mAppConfig
                    val previewEnabled = config!!.preview_enabled;
                    val s = activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues" + File.separator
                    val downloadFolder = File(s)
                    // Each entry is matched to the local product whose folder, named by product id
                    // under my_issues, has the same absolute path. That product supplies the
                    // preview flag, entitlement and preview index; entries with no matching
                    // product use false, false and 0.
                    val files = downloadFolder.listFiles(object : FileFilter {
                        override fun accept(file: File): Boolean {
                            var previewurl = false
                            var entitled = false
                            var index = 0
                            val localProducts = IssueManager.instance!!.localProducts
                            if (localProducts != null) {
                                for (product in localProducts) {
                                    val path = activity!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + File.separator + "my_issues" + File.separator + product.id
                                    val localDir = File(path).absolutePath

                                    if (localDir == file.absolutePath) {
                                        previewurl = product.interactablePreviewEnable
                                        entitled = product.isEntitled
                                        index = product.verticalPreviewToIndex
                                        break
                                    }
                                }
                            }
                            return MIBDownloadService.isIssueDownloaded(file.absolutePath, previewEnabled, previewurl, entitled, index)
                        }
                    })
                    // Any one entry accepted by isIssueDownloaded is enough to show the button.
                    if (files != null && files.size > 0) {
                        mArchiveButtonLayout?.visibility = View.VISIBLE
                        mArchiveButtonView?.visibility = View.VISIBLE
                    } else {
                        hideArchiveLayout()
                    }
                }
            }
        }
    }

    /**
     * EventBus delivers events to methods named onEventMainThread on the main thread. The sticky
     * event is removed so it is not delivered again, and a preview opens only when the count is
     * exactly 1. Resetting the count to 0 stops the same event object from opening a second
     * preview.
     */
    fun onEventMainThread(event: IssuePreviewEvent) {
        EventBus.getDefault().removeStickyEvent(event)

        val item = event.mProduct
        if (item != null && event.mPreviewCount == 1) {
            val fragment = IssuePreviewFragment.newInstance(IssuePreviewAdapter.FILTER_ONLY_FOCUSED, item.id, item.type)
            fragment?.show(childFragmentManager, "preview")
            event.mPreviewCount = 0
        }
    }

   /**
    * Wires up the search header. Expanding the search view stretches it to full width and hides
    * the title and back button; closing returns it to wrap width and shows them again.
    */
   @SuppressLint("RestrictedApi")
   fun search() {
        mSearchView.setOnQueryTextListener(mOnQueryTextListener)
        mSearchView.queryHint = resources.getText(R.string.issues_search_hint)
        mSearchView.setOnSearchClickListener {
            if (mSearchView != null) {
                val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                params.addRule(RelativeLayout.ALIGN_PARENT_END)
                mSearchView.layoutParams = params
            }
                mTopBarTitle?.visibility = View.GONE
                mTopBarBackButton?.visibility = View.GONE
        }

        mSearchView.setOnCloseListener {
            if (mSearchView != null) {
                val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                params.addRule(RelativeLayout.ALIGN_PARENT_END)
                mSearchView.layoutParams = params
            }
            mTopBarTitle?.visibility = View.VISIBLE
            mTopBarBackButton?.visibility = View.VISIBLE
            // Returning false lets SearchView carry out its default close behaviour after the
            // layout is restored.
            false
        }
    }

    private val mOnQueryTextListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String): Boolean {
            // Submit filters the issue manager's shared product list. If that notifies observers,
            // mProductDataObserver rebuilds this dialog's list.
            IssueManager.instance!!.filterProducts(query)
            mSearchView.clearFocus()
            return true
        }

        override fun onQueryTextChange(newText: String): Boolean {
            if (mAdapter != null) {
                // Typing filters only the current adapter's items; nothing is filtered before an
                // adapter exists.
                mAdapter!!.getFilter().filter(newText)
            }
            return true
        }
    }


}
