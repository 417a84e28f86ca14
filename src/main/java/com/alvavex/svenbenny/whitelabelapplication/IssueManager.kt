package com.alvavex.svenbenny.whitelabelapplication

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.support.v4.util.LongSparseArray
import android.text.TextUtils
import android.widget.Toast

import com.alvavex.fulfillmentkit.util.SubscriptionDetails
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.billingmanager.BillingProduct
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import com.alvavex.svenbenny.mibkit.events.DownloadedIssuesEvent
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.events.ShowPreviewIssueEvent
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.services.download.DownloadBinder
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.PreviewProductSharedPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.serviceplus.pojos.Library
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.adapters.IssuePreviewAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.ImportWizardDecompressEvent
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveBadgeEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuePreviewFragment
import com.alvavex.svenbenny.whitelabelapplication.libraryfolders.FolderList

import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileFilter
import java.lang.ref.WeakReference
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.TreeSet
import java.util.concurrent.Executor
import java.util.concurrent.Executors

import org.apache.commons.io.FileUtils

/**
 * Process-wide singleton, reached through getInstance(). It connects the fulfillment, favorites
 * and download services and keeps the product list, badges and read state in step with them.
 */
class IssueManager
private constructor() {

    /*
    Tracking the state of the Fulfillment Service
     */
    var isInitialized = false
        internal set
    internal var isFulfillmentServiceBound = false

    internal var isFavoriteServiceBound = false

    internal var mContext: Context? = null
    internal var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null
    internal var mDownloadService: DownloadBinder? = null
    internal var mNotifier: WhiteLabelDownloadNotifier? = null
    internal var mFavoritesService: Messenger? = null


    var productList: ProductList = ProductList()

    var folderList: FolderList = FolderList()

    var foldersData: List<Folders>? = ArrayList()


    private var mUnMappedIssueIds: List<Long> = ArrayList()

    var template_type: String


    // Registers with EventBus for the onEvent and onEventMainThread handlers below.
    // onEventMainThread handlers are delivered on the main thread. The template type is read once
    // here.
    init {
        template_type = WhiteLabelApplication.getInstance().resources.getString(R.string.app_template_type)
        EventBus.getDefault().register(this)
        productList = ProductList()
        folderList = FolderList()

    }


    private val mDownloadListeners = LongSparseArray<ProductDownloadListener>()
    // One thread, so queued tasks run one at a time and in order.
    internal val mExecutor: Executor = Executors.newSingleThreadExecutor()
    private val mRequestLibraryListener = object : Listeners.RequestLibraryListener {
        override fun onResult(library: Library?) {

            // Results that arrive after destroy() are ignored.
            if (!isInitialized) {
                return
            }
            if (library != null) {
                updateBadges(library)
                deleteExpiredIssues(library)
                mFulfillmentBinder?.service?.requestAvailableIssues(mIssueRequestListener)
                mFulfillmentBinder?.service?.requestAvailableSubscriptions(mSubscriptionListener)
                // Active subscriptions are only checked for the Google store. While the store is
                // not yet initialized, they are checked only after a pull to refresh.
                if (StoreManager.getInstance()!!.isInitialized && StoreManager.getInstance()!!.storeType == StoreManager.STORE_GOOGLE) {
                    mFulfillmentBinder!!.service.requestActiveSubscriptions(mActiveSubscriptionsListener)
                } else if (AlvaVexActivity.PULLTOREFRESH_CALLED) {
                    if (StoreManager.getInstance()!!.storeType == StoreManager.STORE_GOOGLE) {
                        mFulfillmentBinder!!.service.requestActiveSubscriptions(mActiveSubscriptionsListener)
                    }
                }
            }
        }
    }

    internal val mRequestFolderListener = IssueManagerMRequestFolderListenerClosure(this)

    private val mFulfillmentServiceConnection = IssueManagerMFulfillmentServiceConnectionClosure(this)

    val subscriptionProducts: List<ProductInfo>
        get() {
            val subscriptions = ArrayList<ProductInfo>()
            for (product in productList) {
                if (product.type == ProductInfo.TYPE_SUBSCRIPTION) {
                    subscriptions.add(product)
                }
            }
            return subscriptions
        }

    // Null until the fulfillment binder and its library are available.
    val featuredContent: ProductInfo?
        get() {
            if (mFulfillmentBinder == null) {
                return null
            }
            val library = mFulfillmentBinder!!.service.mLibrary
            return if (library != null && library.hasFeaturedContent()) {
                productList.getProductItem(library.featuredContentId,
                        ProductInfo.Companion.getTypeFromString(library.featuredContentType))
            } else null

        }

    internal val mMessenger = Messenger(IncomingHandler(this))
    // On connect, registers mMessenger as the reply target so the favorites service can report
    // changes back to IncomingHandler.
    private val mFavoriteServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mFavoritesService = Messenger(service)
            isFavoriteServiceBound = true
            val message = Message.obtain(null, FavoritesService.MSG_ADD_CLIENT)
            message.replyTo = mMessenger
            try {
                mFavoritesService!!.send(message)
            } catch (e: RemoteException) {
            }

        }

        override fun onServiceDisconnected(name: ComponentName) {
            mFavoritesService = null
            isFavoriteServiceBound = false
        }
    }

    private val mDownloadServiceConnection = IssueManagerMDownloadServiceConnectionClosure(this)

    // Builds the grid in a fixed order: subscription issues first, then folders, then unmapped
    // issues. product must not be null.
    internal fun folderAllData(product: ProductList?, folders: List<Folders>?): List<Any> {
        val listAll = ArrayList<Any>()

        //For subscription issue print at first position.
        if (subscriptionIssueIdsData != null && !subscriptionIssueIdsData!!.isEmpty()) {
            // The TreeSet sorts by sProductInfoComparator and drops items that compare equal.
            val issueSubSet = TreeSet<ProductInfo>(sProductInfoComparator)
            for (subscriptionId in subscriptionIssueIdsData!!) {
                val productInfoId: Long = subscriptionId!!.toLong()
                for (productInfo in product!!.filteredData) {
                    if (productInfo.id == productInfoId) {
                        //Here need to check 'Vertical Issues' is in subscription block then not display in main issues or folder.
                        if (productInfo.displayInIssuesGridView()) {
                            issueSubSet.add(productInfo)
                        }
                        break
                    }
                }
            }

            if (activeSubscriptionIssueIdsData != null && !activeSubscriptionIssueIdsData!!.isEmpty()) {
                //Subscription in main issues
                //Need to removed active issue do not display in subscription block.
                for (activeProductId in activeSubscriptionIssueIdsData!!) {
                    val activeProductInfoId: Long = activeProductId!!.toLong()
                    for (productInfo in issueSubSet) {
                        if (productInfo.id == activeProductInfoId) {
                            // The break is required: removing from the set and then continuing the
                            // same loop would throw ConcurrentModificationException.
                            issueSubSet.remove(productInfo)
                            break
                        }
                    }
                }
            }
            listAll.addAll(issueSubSet)
        }


        //For folder second position.
        if (folders != null && !folders.isEmpty()) {
            val foldersSubSet = ArrayList<Folders>()
            foldersSubSet.addAll(folders)
            listAll.addAll(foldersSubSet)
        }
        //For lastly unmapped issues.
        if (product!!.filteredData != null && getUnMappedIssueIdsData() != null && !product.filteredData.isEmpty() && !getUnMappedIssueIdsData()!!.isEmpty()) {
            val issueSubSet = TreeSet<ProductInfo>(sProductInfoComparator)
            for (UnMappedIssueProductId in getUnMappedIssueIdsData()!!) {
                val unMappedIssueProductInfoProductId: Long = UnMappedIssueProductId!!.toLong()
                for (productInfo in product.filteredData) {
                    if (productInfo.id == unMappedIssueProductInfoProductId) {
                        issueSubSet.add(productInfo)
                        break
                    }
                }

            }
            listAll.addAll(issueSubSet)
        }
        return listAll
    }

    private val subscriptionIssueIdsData: List<Long?>?
        get() {
            if (mFulfillmentBinder == null) {
                return null
            }
            val library = mFulfillmentBinder!!.service.mLibrary
            return if (library != null) {
                library.available_subscription_products
            } else null

        }
    private val activeSubscriptionIssueIdsData: List<Long?>?
        get() {
            if (mFulfillmentBinder == null) {
                return null
            }
            val library = mFulfillmentBinder!!.service.mLibrary
            return if (library != null) {
                library.activeSubscriptionProducts
            } else null

        }

    private fun getUnMappedIssueIdsData(): List<Long?>? {
        if (mFulfillmentBinder == null) {
            return null
        }
        val library = mFulfillmentBinder!!.service.mLibrary
        if (library != null) {
            // Caches the ids. A library without unmapped ids throws here.
            mUnMappedIssueIds = library.unmapped_issue_ids!!
            return mUnMappedIssueIds
        }
        return null
    }

    // Only folders that contain export.xml count as imported issues. Returns null when there is no
    // folder at all.
    private val importedIssues: Collection<ProductInfo>?
        get() {
            val issueDirs = localIssueDirectories
            if (issueDirs == null || issueDirs.isEmpty()) {
                return null
            }
            val items = ArrayList<ProductInfo>()

            for (foobar in issueDirs) {
                val exportXmlPath = foobar.absolutePath + File.separator + "export.xml"
                val exportXml = File(exportXmlPath)
                if (exportXml.exists() && exportXml.isFile) {
                    items.add(ProductInfo(foobar, mContext!!))
                }
            }
            return items
        }

    // An issue counts as unread while its key exists; the stored value is not read. Every key must
    // be numeric, as each one is parsed with toLong.
    fun getAllUnreadIssueIds(): List<Long> {
        val preference = mContext!!.getSharedPreferences(BaseIssueGridViewAdapter.Companion.ISSUE_READ_STATE,
                Context.MODE_PRIVATE)
        val keys = preference.all
        val mKeys = keys.keys
        val unreadProduct = ArrayList<Long>(mKeys.size)
        for (`val` in mKeys) {
            unreadProduct.add(`val`.toLong())
        }
        return unreadProduct
    }

    // Counts the ids whose value is true. BADGE_COUNT holds an Int, not true, so it is not
    // counted.
    fun getNumOfBadgedItems(): Int {
        val badgePrefs = mContext!!.getSharedPreferences(BADGE_NEW, Context.MODE_PRIVATE)
        val badges = badgePrefs.all
        if (badges.isEmpty()) {
            return 0
        }
        var badgedCount = 0
        for (key in badges.keys) {
            if (badges[key] == true) {
                badgedCount++
            }
        }
        return badgedCount
    }


    // Requires the fulfillment binder. Returns null when the storage root is missing; listFiles
    // also returns null on an I/O error.
    private val localIssueDirectories: Array<File>?
        get() {
            val service = mFulfillmentBinder!!.service
            val rootPath = service.storagePath
            val rootDir = File(rootPath)
            return if (rootDir.exists() && rootDir.isDirectory) {
                rootDir.listFiles(FileFilter { pathname -> pathname.isDirectory })
            } else null

        }

    val localProducts: Collection<ProductInfo>?
        get() {
            val locals = localIssueDirectories ?: return null

            val items = ArrayList<ProductInfo>(locals.size)

            // Folder names are tried as issue ids, then as paths. Otherwise a new ProductInfo is
            // built from the folder.
            for (issueDir in locals) {
                var productItem: ProductInfo? = null
                try {
                    productItem = productList.getProductItem(java.lang.Long.parseLong(issueDir.name), ProductInfo.Companion.TYPE_ISSUE)
                } catch (e: NumberFormatException) {
                    LogUtils.w(LOG_TAG, e.toString())
                }

                if (productItem == null) {
                    productItem = productList.getProductItem(issueDir.absolutePath)
                    if (productItem == null) {
                        productItem = if (mContext != null) {
                            ProductInfo(issueDir, mContext!!)
                        } else {
                            ProductInfo(issueDir, WhiteLabelApplication.getInstance())
                        }
                    }
                }
                if (mFulfillmentBinder!!.service.mAppConfig != null) {
                    if (productItem.issueDirectory != null) {
                        val state = MIBDownloadService.isIssueDownloaded(productItem.issueDirectory!!,
                                mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, productItem.interactablePreviewEnable, productItem.isEntitled, productItem.verticalPreviewToIndex)

                        // A folder counts as local when it is complete under the configured
                        // preview rule, or complete as a full download.
                        if (state) {
                            items.add(productItem)
                        } else {
                            if (productItem.issueDirectory != null && MIBDownloadService.isIssueDownloaded(productItem.issueDirectory!!, false, productItem.interactablePreviewEnable, productItem.isEntitled, productItem.verticalPreviewToIndex)) {
                                items.add(productItem)
                            }
                        }
                    }
                } else {
                    if (productItem.issueDirectory != null && MIBDownloadService.isIssueDownloaded(productItem.issueDirectory!!, false, productItem.interactablePreviewEnable, productItem.isEntitled, productItem.verticalPreviewToIndex)) {
                        items.add(productItem)
                    }
                }
            }
            return items
        }


    // Requires the fulfillment binder. The library is requested with cache allowed, and issues
    // already on disk are added right away.
    internal fun init() {
        LogUtils.e(LOG_TAG, "init() called with: ")
        mFulfillmentBinder!!.service.requestLibrary(mRequestLibraryListener, true)
        val imported: Collection<ProductInfo>? = importedIssues
        if (imported != null && !imported.isEmpty()) {
            productList.addAll(imported)
        }
        val locals: Collection<ProductInfo>? = localProducts
        if (locals != null && !locals.isEmpty()) {
            productList.addAll(locals)
        }

        if (StoreManager.getInstance()!!.isInitialized) {
            StoreManager.getInstance()!!.updatePurchases()
        }
    }

    // Issue products are marked not entitled before the list drops them, so references still held
    // elsewhere see them as not owned.
    fun clearProducts() {
        for (product in productList) {
            if (product.type == ProductInfo.TYPE_ISSUE) {
                product.isEntitled = false
            }
        }
        folderList.clear()
        productList.clear()
        productList.updateFilter()
    }

    // Runs once until destroy(). The download service is started as well as bound, so it keeps
    // running between onStop and onStart. isInitialized is set before the service connections
    // arrive, so the binders may still be null.
    fun init(c: Context) {
        if (isInitialized) {
            return
        }
        mContext = c

        mContext!!.bindService(Intent(mContext, FavoritesService::class.java), mFavoriteServiceConnection, Context.BIND_AUTO_CREATE)
        mContext!!.bindService(Intent(mContext, FulfillmentService::class.java), mFulfillmentServiceConnection, Context.BIND_AUTO_CREATE)
        mContext!!.startService(Intent(mContext, MIBDownloadService::class.java))

        isInitialized = true

        SubscriptionDetails.init(mContext!!)
    }

    // Each onStart must be paired with one onStop. Unbinding a connection that is not bound throws
    // IllegalArgumentException.
    fun onStart() {
        mContext!!.bindService(Intent(mContext, MIBDownloadService::class.java), mDownloadServiceConnection, Context.BIND_AUTO_CREATE)
    }

    fun onStop() {
        mContext!!.unbindService(mDownloadServiceConnection)
    }

    // Removes this client from the favorites service before unbinding, so no more replies arrive.
    // Requires the favorites service to be connected.
    fun destroy() {
        if (!isInitialized) {
            return
        }
        val message = Message.obtain(null, FavoritesService.MSG_REMOVE_CLIENT)
        message.replyTo = mMessenger
        try {
            mFavoritesService!!.send(message)
        } catch (e: RemoteException) {
        }

        mContext!!.unbindService(mFavoriteServiceConnection)
        mContext!!.unbindService(mFulfillmentServiceConnection)

        isInitialized = false
        mContext = null
    }

    private fun deleteExpiredIssues(library: Library?) {
        if (library == null) {
            return
        }
        if (library.expiredProducts == null) {
            return
        }
        var deleteCount = 0
        for (productId in library.expiredProducts!!) {
            val id = productId!!
            // As elsewhere, storagePath must end with a separator for this path to match the issue
            // folder.
            val issuePath = mFulfillmentBinder!!.service.storagePath + id.toString()
            val expiredItem = File(issuePath)
            if (!expiredItem.exists()) {
                continue
            }
            try {
                // Issues without an expiry date are skipped. A negative difference means the
                // expiry time has passed.
                if (getTimeDifferenceToNow(library.getExpiredProductExpiryDate(id) ?: continue) < 0) {

                    // Forget the issue stored for automatic opening if it is the one being deleted
                    val prefs = mContext!!.getSharedPreferences(ContentFragment.Companion.PREFERENCE_FILE,
                            Context.MODE_PRIVATE)
                    val storedIssuePath = prefs.getString("issue", null)
                    if (storedIssuePath == expiredItem.absolutePath) {
                        prefs.edit()
                                .remove("issue")
                                .apply()
                    }

                    // Every expired issue found on disk must also be in productList, or this
                    // throws.
                    val info = productList.getProductItem(id, ProductInfo.Companion.TYPE_ISSUE)!!
                    info.state = ProductInfo.Companion.STATE_READY_TO_PURCHASE
                    val message = Message.obtain(null, FavoritesService.MSG_REMOVE_FAVORITE)
                    val data = Bundle()
                    data.putString(FavoritesService.FAVORITE_NAME_KEY, mFulfillmentBinder!!.service.storagePath + productId!!.toString())
                    message.data = data
                    try {
                        mFavoritesService!!.send(message)
                    } catch (e: RemoteException) {
                        /* Ignored */
                    }

                    FileUtils.deleteQuietly(expiredItem)
                    deleteCount++
                }
            } catch (pe: ParseException) {
                pe.printStackTrace()
            }

        }
        if (deleteCount > 0) {

            val message: String
            if (deleteCount == 1) {
                message = mContext!!.resources.getString(R.string.expired_issues_dialog_message_sing)
            } else {
                val messagePlural = mContext!!.resources.getString(R.string.expired_issues_dialog_message_plur)
                message = String.format(messagePlural, deleteCount)
            }
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show()
        }
    }

    @Throws(ParseException::class)
    private fun getTimeDifferenceToNow(time: String): Long {
        // Expects the ISO form with a literal trailing Z, read as UTC. Any other form throws
        // ParseException, which skips that issue.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val date = dateFormat.parse(time)
        return date.time - System.currentTimeMillis()

    }

    fun addToUnreadList(issueId: String) {
        mContext!!.getSharedPreferences(BaseIssueGridViewAdapter.Companion.ISSUE_READ_STATE, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(issueId, true)
                .apply()
    }

    private fun showToast(stringId: Int) {
        val resources = mContext!!.resources
        if (resources != null) {
            Toast.makeText(mContext, stringId, Toast.LENGTH_LONG).show()
        }
    }

    internal fun updateBadges(library: Library) {
        val sharedPreferences = mContext!!.getSharedPreferences(BADGE_NEW, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        //Check if app is new
        val isFirstStart = mContext!!.getSharedPreferences("firstStart", Context.MODE_PRIVATE)
        val firstStart = isFirstStart.getBoolean("firstStart", true)

        // On first start only one issue is badged; after that, up to MAX_NUM_NEW_BADGES are. For
        // example, with 8 unseen issues, the first 5 in library order get true and the other 3 get
        // false. BADGE_COUNT is then 5.
        val maxNumNewBadges: Int
        if (firstStart) {
            // commit is synchronous, so the first-start flag is stored before any badge is
            // written.
            isFirstStart.edit().putBoolean("firstStart", false).commit()
            maxNumNewBadges = 1
        } else {
            maxNumNewBadges = MAX_NUM_NEW_BADGES
        }
        var newCount = 0

        //Checks to see if the issue is unread
        if (library.available_issues != null) {
            for (`val` in library.available_issues!!) {
                // Ids not stored yet default to true and count as new. Ids already set to false
                // are skipped and never badged again.
                if (sharedPreferences.getBoolean(`val`.toString(), true)) {
                    if (newCount < maxNumNewBadges) {
                        editor.putBoolean(`val`.toString(), true)
                        newCount++
                    } else {
                        editor.putBoolean(`val`.toString(), false)
                    }
                }
            }
        }

        editor.putInt(BADGE_COUNT, newCount)
        editor.commit()
    }

    fun onEvent(e: RemoveBadgeEvent) {
        val sharedPreferences = mContext!!.getSharedPreferences(BADGE_NEW, Context.MODE_PRIVATE)
        val badgeEditor = sharedPreferences.edit()

        badgeEditor.putBoolean(e.product!!.id.toString(), false)
        var num = sharedPreferences.getInt(BADGE_COUNT, 0)
        // The count is decremented without going below zero.
        if (num > 0) {
            badgeEditor.putInt(BADGE_COUNT, --num)
        }
        badgeEditor.apply()
    }

    fun deleteIssue(product: ProductInfo) {
        if (TextUtils.isEmpty(product.issueDirectory)) {
            return
        }

        val path = File(product.issueDirectory!!)
        if (path.exists()) {
            // A running download is cancelled before its folder is removed.
            if (product.state == ProductInfo.Companion.STATE_DOWNLOADING || product.state == ProductInfo.Companion.STATE_DOWNLOADING_READY_TO_READ) {
                cancelDownload(product)
            }
            if (!product.isImported) {
                if (mFulfillmentBinder!!.service.mAppConfig != null) {
                    // A preview-only product keeps its state so its preview stays listed. Imported
                    // issues cannot be downloaded again, so they leave the list instead.
                    if (!(mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled && product.interactablePreviewEnable && !product.isEntitled && product.verticalPreviewToIndex > 0)) {
                        product.state = ProductInfo.Companion.STATE_READY_TO_DOWNLOAD
                    }
                } else {
                    product.state = ProductInfo.Companion.STATE_READY_TO_DOWNLOAD
                }
            } else {
                productList.remove(product)
            }
            IssueManagerDeleteIssueClosure(path).start()
            val message = Message.obtain()
            message.what = FavoritesService.MSG_SET_AVAILABLE
            val data = Bundle()
            data.putString(FavoritesService.ISSUE_ID_KEY, path.absolutePath)
            data.putBoolean(FavoritesService.IS_AVAILABLE_KEY, false)
            message.data = data
            try {
                mFavoritesService!!.send(message)
            } catch (e: RemoteException) {
            }

            productList.updateFilter()

            val preferences = PreviewProductSharedPreferences(mContext)
            // A stored productId of 0 means no preview product is recorded.
            if (!preferences.productId.equals(0) && preferences.productId == product.id) {
                preferences.clearProductPrefs()
            }
        }
    }


    fun onEventMainThread(e: PurchaseProductEvent) {
        if (e.mProduct == null) {
            return
        }

        StoreManager.getInstance()!!.purchase(e.mProduct!!, object : StoreManager.OnPurchaseIssueListener {
            override fun onPurchaseComplete(resultCode: Int, info: ProductInfo) {
                LogUtils.d(LOG_TAG, "onPurchaseComplete: " + resultCode + " sku: " + info.productIdentifier)
                val issueEvents = IssueEvents()
                val alvaVexAnalyticsEvents = AlvaVexAnalyticsEvents()

                if (info.type == ProductInfo.TYPE_ISSUE) {


                    if (resultCode == StoreManager.RESULT_SUCCESSFUL || resultCode == StoreManager.RESULT_ALREADY_OWNED) {

                        issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Paid issue purchase complete"))
                        issueEvents.setPrice(info.price)
                        issueEvents.setCurrency(info.currencyCode)
                        issueEvents.setProduct_id(info.id.toString())
                        // The "subscriptions-api" check is case-sensitive.
                        if (info.productType.equals("subscriptions-api", ignoreCase = false)) {
                            issueEvents.setAnalytics_type("subscription")
                        } else {
                            issueEvents.setAnalytics_type("issue")
                        }
                        PushEventInDB.getInstance().insertInDB(mContext, issueEvents)
                        //push data in DB

                    } else if (resultCode == StoreManager.RESULT_USER_CANCELED) {
                        //do nothing
                    } else if (resultCode == StoreManager.RESULT_ERROR || resultCode == StoreManager.RESULT_VERIFICATION_FAILED) {

                        issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Paid issue purchase fail"))
                        issueEvents.setPrice(info.price)
                        issueEvents.setCurrency(info.currencyCode)
                        issueEvents.setProduct_id(info.id.toString())
                        if (info.productType.equals("subscriptions-api", ignoreCase = false)) {
                            issueEvents.setAnalytics_type("subscription")
                        } else {
                            issueEvents.setAnalytics_type("issue")
                        }
                        PushEventInDB.getInstance().insertInDB(mContext, issueEvents)
                        //push data in DB

                    }


                } else if (info.type == ProductInfo.TYPE_SUBSCRIPTION) {

                    if (resultCode == StoreManager.RESULT_SUCCESSFUL || resultCode == StoreManager.RESULT_ALREADY_OWNED) {


                        issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Subscription purchase complete"))
                        issueEvents.setPrice(info.price)
                        issueEvents.setCurrency(info.currencyCode)
                        issueEvents.setProduct_id(info.id.toString())
                        if (info.productType.equals("subscriptions-api", ignoreCase = false)) {
                            issueEvents.setAnalytics_type("subscription")
                        } else {
                            issueEvents.setAnalytics_type("issue")
                        }
                        PushEventInDB.getInstance().insertInDB(mContext, issueEvents)
                        //push data in DB
                    } else if (resultCode == StoreManager.RESULT_USER_CANCELED) {
                        //do nothing
                    } else if (resultCode == StoreManager.RESULT_ERROR || resultCode == StoreManager.RESULT_VERIFICATION_FAILED) {

                        issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Subscription purchase fail"))
                        issueEvents.setPrice(info.price)
                        issueEvents.setCurrency(info.currencyCode)
                        issueEvents.setProduct_id(info.id.toString())
                        if (info.productType.equals("subscriptions-api", ignoreCase = false)) {
                            issueEvents.setAnalytics_type("subscription")
                        } else {
                            issueEvents.setAnalytics_type("issue")
                        }
                        PushEventInDB.getInstance().insertInDB(mContext, issueEvents)
                    }


                }


                EventBus.getDefault().post(ProductPurchasedEvent(resultCode, info))
                // A failed verification triggers a refresh of the store purchases.
                if (resultCode == StoreManager.RESULT_VERIFICATION_FAILED) {
                    StoreManager.getInstance()!!.updatePurchases()
                }
            }
        })
    }

    fun onEventMainThread(e: ProductPurchasedEvent) {
        if (e.mProduct == null) {
            return
        }
        // Only a fresh success acts here. RESULT_ALREADY_OWNED is posted too, but it is ignored.
        if (e.mResult != StoreManager.RESULT_SUCCESSFUL) {
            return
        }

        // After a subscription purchase, preview-only copies on disk are deleted so the full issue
        // can be downloaded. The library is then fetched without cache so the new entitlements
        // show.
        if (e.mProduct!!.type == ProductInfo.TYPE_SUBSCRIPTION) {
            for (product in productList) {

                if (mFulfillmentBinder!!.service.mAppConfig != null) {
                    if ((mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled && product.interactablePreviewEnable) && !product.isEntitled && product.verticalPreviewToIndex > 0) {
                        val payForIssue = File(product.issueDirectory)
                        if (payForIssue.exists()) {

                            // deleteIssue leaves the state alone for a preview-only product, so
                            // the state set here is the one that remains after the preview copy is
                            // deleted.
                            product.state = ProductInfo.Companion.STATE_READY_TO_DOWNLOAD

                            deleteIssue(product)

                        }

                    }
                }

            }
            mFulfillmentBinder!!.service.requestLibrary(mRequestLibraryListener, false)

        }
        if (e.mProduct!!.type == ProductInfo.TYPE_ISSUE) {
            val productItem: ProductInfo? = productList.getProductItem(e.mProduct!!.id, e.mProduct!!.type)
            if (productItem != null) {
                productItem.isEntitled = true
                productList.updateFilter()
            }
            if (mFulfillmentBinder!!.service.mAppConfig != null) {
                if (mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled) {
                    // With preview enabled, a purchased issue that is missing from productList
                    // ends in an exception.
                    if (productItem == null) throw NullPointerException()
                    // Now that the issue is entitled, an existing preview directory is deleted.
                    // deleteIssue then resets the product to ready-to-download, because the
                    // not-entitled condition no longer holds.
                    if ((productItem.interactablePreviewEnable && productItem.isEntitled) && productItem.verticalPreviewToIndex > 0) {
                        val payForIssue = File(productItem.issueDirectory)
                        if (payForIssue.exists()) {
                            deleteIssue(productItem)
                            return
                        } else {
                            productItem.state = ProductInfo.Companion.STATE_READY_TO_DOWNLOAD
                        }
                    }
                }
            }
        }
    }

    private val mSubscriptionListener: Listeners.SubscriptionRequestListener = SubscriptionRequestHandler(this)

    private val mIssueRequestListener: Listeners.IssueRequestListener = IssueRequestHandler(this)

    // Unlike deleteIssue, this always removes the product from the list and deletes the folder on
    // the calling thread. It also posts both refresh events.
    internal fun disableIssues(product: ProductInfo) {
        if (TextUtils.isEmpty(product.issueDirectory)) {
            return
        }
        val path = File(product.issueDirectory!!)
        if (path.exists()) {
            val preferences = mContext!!.getSharedPreferences(ContentFragment.Companion.PREFERENCE_FILE, Context.MODE_PRIVATE)
            if (preferences.getString(ContentFragment.Companion.ISSUE_KEY, null) == path.absolutePath) {
                preferences.edit()
                        .remove("issue")
                        .apply()
            }
            product.state = ProductInfo.Companion.STATE_READY_TO_DOWNLOAD
            productList.remove(product)
            val removeIssuesEvent = RemoveIssuesEvent()
            removeIssuesEvent.mRemoveIssuesButton = 1
            EventBus.getDefault().post(removeIssuesEvent)
            val mDownloadedIssuesEvent = DownloadedIssuesEvent()
            mDownloadedIssuesEvent.mDownloadedIssuesButton = 1
            EventBus.getDefault().post(mDownloadedIssuesEvent)
            val message = Message.obtain()
            message.what = FavoritesService.MSG_SET_AVAILABLE
            val data = Bundle()
            data.putString(FavoritesService.ISSUE_ID_KEY, path.absolutePath)
            data.putBoolean(FavoritesService.IS_AVAILABLE_KEY, false)
            message.data = data
            try {
                mFavoritesService!!.send(message)
            } catch (e: RemoteException) {
            }

            FileUtils.deleteQuietly(path)
        }

    }

    // Checks run one after another on the single-thread executor. A subscription the store no
    // longer reports as owned has its server record deleted and new subscription data posted. The
    // library is refetched once at the end.
    private val mActiveSubscriptionsListener: Listeners.SubscriptionRequestListener = object : Listeners.SubscriptionRequestListener {
        override fun onRequestSuccess(resultList: List<ServicePlusSubscription>) {

            mExecutor.execute {
                if (!isFulfillmentServiceBound) {
                    return@execute
                }

                if (resultList == null) {
                    return@execute
                }

                if (resultList.isEmpty()) {
                    return@execute
                }

                var shouldRefreshLibrary = false

                for (subscription in resultList) {
                    val googleSubId = subscription.getProductIdentifier(StoreManager.getInstance()!!.storeIdentifier)
                    val product = BillingProduct(googleSubId, ProductInfo.TYPE_SUBSCRIPTION)
                    try {
                        if (!StoreManager.getInstance()!!.isProductOwned(product)) {
                            // If the record cannot be deleted, nothing is posted for that
                            // subscription.
                            if (!mFulfillmentBinder!!.service.deleteGoogleSubscriptionPurchase(product.sku)) {
                                LogUtils.w(LOG_TAG, "Unable to remove invalid google subscription.")
                                continue
                            }

                            shouldRefreshLibrary = true
                            mFulfillmentBinder!!.service.postSubscriptionData(SubscriptionDetails.subsDataRequestBody(SubscriptionDetails.postData(product.sku)), SubscriptionPostListener(product))
                            shouldRefreshLibrary = true
                        }
                    } catch (e: UnsupportedOperationException) {
                        LogUtils.e(LOG_TAG, "Unable to check if product is owned", e)
                    }

                }
                if (shouldRefreshLibrary) {
                    mFulfillmentBinder!!.service.requestLibrary(mRequestLibraryListener, false)
                }
            }
        }

        override fun onRequestFail() {
            LogUtils.e(LOG_TAG, "Unable to verify owned subscriptions.")
        }
    }

    fun filterProducts(constraint: CharSequence?) {
        productList.filter.filter(constraint)
    }

    // Ids of zero or below are ignored. Every product with this id is started, whatever its type.
    fun startDownload(issueID: Long) {
        if (issueID <= 0) {
            return
        }
        for (product in productList) {
            if (product.id == issueID) {
                startDownload(product)
            }

        }
    }


    // Each true flag writes its own event. A product with a price counts as paid, and any other as
    // free, unless it is a "subscriptions-api" product.
    fun analyticsPush(product: ProductInfo, isIssueDownloadComplete: Boolean, isIssueDownloadFailed: Boolean, isIssueDownloadStart: Boolean) {

        if (isIssueDownloadComplete) {
            val issueEvents = IssueEvents()
            val alvaVexAnalyticsEvents = AlvaVexAnalyticsEvents()
            if (product.productType.equals("subscriptions-api", ignoreCase = false)) {
                issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Subscription api issue download complete"))
                issueEvents.setAnalytics_type("subscription")

            } else if (product.price != null) {
                issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Paid issue download complete"))
                issueEvents.setAnalytics_type("issue")
            } else {
                issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Free issue download complete"))
                issueEvents.setAnalytics_type("issue")
            }
            issueEvents.setPrice(product.price)
            issueEvents.setCurrency(product.currencyCode)
            issueEvents.setProduct_id(product.id.toString())
            PushEventInDB.getInstance().insertInDB(mContext, issueEvents)
            //push data
        }
        if (isIssueDownloadFailed) {
            val issueEvents = IssueEvents()
            val alvaVexAnalyticsEvents = AlvaVexAnalyticsEvents()
            if (product.productType.equals("subscriptions-api", ignoreCase = false)) {
                issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Subscription api issue download failed"))
                issueEvents.setAnalytics_type("subscription")

            } else if (product.price != null) {
                issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Paid issue download failed"))
                issueEvents.setAnalytics_type("issue")
            } else {
                issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Free issue download failed"))
                issueEvents.setAnalytics_type("issue")
            }
            issueEvents.setPrice(product.price)
            issueEvents.setCurrency(product.currencyCode)
            issueEvents.setProduct_id(product.id.toString())
            PushEventInDB.getInstance().insertInDB(mContext, issueEvents)
            //push data
        }
        if (isIssueDownloadStart) {

            val issueEvents = IssueEvents()
            val alvaVexAnalyticsEvents = AlvaVexAnalyticsEvents()
            if (product.productType.equals("subscriptions-api", ignoreCase = false)) {
                issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Subscription api issue download start"))
                issueEvents.setAnalytics_type("subscription")

            } else if (product.price != null) {
                issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Paid issue download start"))
                issueEvents.setAnalytics_type("issue")
            } else {
                issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Free issue download start"))
                issueEvents.setAnalytics_type("issue")
            }


            issueEvents.setPrice(product.price)
            issueEvents.setCurrency(product.currencyCode)
            issueEvents.setProduct_id(product.id.toString())
            PushEventInDB.getInstance().insertInDB(mContext, issueEvents)
            //push data
        }
    }


    // Requires the notifier, the fulfillment binder and the download service (bound in onStart) to
    // be set. Imported issues are never downloaded.
    fun startDownload(product: ProductInfo) {
        if (!isInitialized || product.isImported) {
            return
        }
        mNotifier!!.addProductData(product)
        val path = product.contentUrl
        var sessionToken = ""
        if (mFulfillmentBinder!!.service.sessionToken != null) {
            // The session token is joined with "?", so contentUrl is expected to carry no query
            // string of its own.
            sessionToken = "?session_token=" + mFulfillmentBinder!!.service.sessionToken!!
        }
        val mUrl = path + sessionToken

        if (mFulfillmentBinder!!.service.mAppConfig == null) {
            // storagePath is joined to the id without a separator, so it must end with one.
            // Without an app config, the preview flag is passed as false.
            mDownloadService!!.downloadIssue(mUrl, mFulfillmentBinder!!.service.userAgent, mFulfillmentBinder!!.service.storagePath + product.id, getListener(product), product.contentType, false, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex, product.readMibBackwards)

        } else {
            mDownloadService!!.downloadIssue(mUrl, mFulfillmentBinder!!.service.userAgent, mFulfillmentBinder!!.service.storagePath + product.id, getListener(product), product.contentType, mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex, product.readMibBackwards)

        }
        product.state = ProductInfo.Companion.STATE_DOWNLOADING
        analyticsPush(product, false, false, true)


    }

    fun startDownload(product: ProductInfo, listener: MIBDownloadService.IssueDownloadListener) {
        if (!isInitialized || product.isImported) {
            return
        }

        mNotifier!!.addProductData(product)
        val path = product.contentUrl
        var sessionToken = ""
        if (mFulfillmentBinder!!.service.sessionToken != null) {
            sessionToken = "?session_token=" + mFulfillmentBinder!!.service.sessionToken!!
        }
        val mUrl = path + sessionToken

        if (mFulfillmentBinder!!.service.mAppConfig == null) {
            mDownloadService!!.downloadIssue(mUrl, mFulfillmentBinder!!.service.userAgent, mFulfillmentBinder!!.service.storagePath + product.id, listener, product.contentType, false, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex, product.readMibBackwards)
        } else {
            mDownloadService!!.downloadIssue(mUrl, mFulfillmentBinder!!.service.userAgent, mFulfillmentBinder!!.service.storagePath + product.id, listener, product.contentType, mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex, product.readMibBackwards)
        }
        product.state = ProductInfo.Companion.STATE_DOWNLOADING
        analyticsPush(product, false, false, true)


    }

    fun reDownload(product: ProductInfo, listener: MIBDownloadService.IssueDownloadListener) {
        if (!isInitialized || product.isImported) {
            return
        }
        val rootfolder = File(product.issueDirectory!!)
        // The new copy is downloaded into "<folder>_temp" next to the current issue. The current
        // issue stays readable until onComplete swaps the folders in. Any leftover temp folder is
        // wiped first.
        val file = File(mFulfillmentBinder!!.service.storagePath, rootfolder.name + "_temp")
        if (!file.exists()) {
            file.mkdirs()
        } else {
            FileUtils.deleteQuietly(file)
            file.mkdirs()
        }

        // onComplete, onFailed and cancelDownload look for issueDirectory + "_temp". That matches
        // this folder only when issueDirectory sits directly inside storagePath.
        product.tempIssueDirectory = product.issueDirectory
        product.tempIssueDirectory = file.path
        mNotifier!!.addProductData(product)
        val path = product.contentUrl
        var sessionToken = ""
        if (mFulfillmentBinder!!.service.sessionToken != null) {
            sessionToken = "?session_token=" + mFulfillmentBinder!!.service.sessionToken!!
        }
        val mUrl = path + sessionToken

        // clearTasks is called before the new download is queued, so any other queued downloads
        // are dropped with it.
        mDownloadService!!.clearTasks()

        if (mFulfillmentBinder!!.service.mAppConfig == null) {
            mDownloadService!!.downloadIssue(mUrl, mFulfillmentBinder!!.service.userAgent, product.tempIssueDirectory!!, listener, product.contentType, false, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex, product.readMibBackwards)
        } else {
            mDownloadService!!.downloadIssue(mUrl, mFulfillmentBinder!!.service.userAgent, product.tempIssueDirectory!!, listener, product.contentType, mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex, product.readMibBackwards)
        }
        product.state = ProductInfo.Companion.STATE_DOWNLOADING
    }

    fun reDownload(product: ProductInfo) {
        if (!isInitialized || product.isImported) {
            return
        }
        val rootfolder = File(product.issueDirectory!!)
        val file = File(mFulfillmentBinder!!.service.storagePath, rootfolder.name + "_temp")
        if (!file.exists()) {
            file.mkdirs()
        } else {
            FileUtils.deleteQuietly(file)
            file.mkdirs()
        }

        product.tempIssueDirectory = product.issueDirectory
        product.tempIssueDirectory = file.path
        mNotifier!!.addProductData(product)
        val path = product.contentUrl
        var sessionToken = ""
        if (mFulfillmentBinder!!.service.sessionToken != null) {
            sessionToken = "?session_token=" + mFulfillmentBinder!!.service.sessionToken!!
        }
        val mUrl = path + sessionToken

        mDownloadService!!.clearTasks()

        if (mFulfillmentBinder!!.service.mAppConfig == null) {
            mDownloadService!!.downloadIssue(mUrl, mFulfillmentBinder!!.service.userAgent, product.tempIssueDirectory!!, getListener(product), product.contentType, false, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex, product.readMibBackwards)
        } else {
            mDownloadService!!.downloadIssue(mUrl, mFulfillmentBinder!!.service.userAgent, product.tempIssueDirectory!!, getListener(product), product.contentType, mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex, product.readMibBackwards)
        }
        product.state = ProductInfo.Companion.STATE_DOWNLOADING
    }

    fun cancelDownload(id: Long) {
        cancelDownload(productList.getProductItem(id, ProductInfo.Companion.TYPE_ISSUE))
    }

    fun cancelDownload(productInfo: ProductInfo?) {
        if (productInfo == null) {
            return
        }

        if (mFulfillmentBinder!!.service.mAppConfig != null) {
            if ((mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled && productInfo.interactablePreviewEnable) && !productInfo.isEntitled && productInfo.verticalPreviewToIndex > 0) {
                // An existing "_temp" folder means a re-download was cancelled. The current copy
                // is kept and stays READY. Otherwise the partial issue folder is deleted.
                val payForIssue = File(productInfo.issueDirectory + "_temp")
                if (payForIssue.exists()) {
                    val remove = productInfo.contentUrl
                    mDownloadService!!.cancelIssueDownload(remove!!)
                    productInfo.state = ProductInfo.Companion.STATE_READY
                } else {
                    val remove = productInfo.contentUrl
                    mDownloadService!!.cancelIssueDownload(remove!!)
                    FileUtils.deleteQuietly(File(productInfo.issueDirectory!!))
                    productInfo.state = ProductInfo.Companion.STATE_READY
                }
            } else {
                val payForIssue = File(productInfo.issueDirectory + "_temp")
                if (payForIssue.exists()) {
                    val remove = productInfo.contentUrl
                    mDownloadService!!.cancelIssueDownload(remove!!)
                    productInfo.state = ProductInfo.Companion.STATE_READY
                } else {
                    val remove = productInfo.contentUrl
                    mDownloadService!!.cancelIssueDownload(remove!!)
                    FileUtils.deleteQuietly(File(productInfo.issueDirectory!!))
                    // Outside the preview-only case, a cancelled first download goes back to
                    // ready-to-download. The preview-only branch above sets STATE_READY instead.
                    productInfo.state = ProductInfo.Companion.STATE_READY_TO_DOWNLOAD
                }
            }


        } else {
            val payForIssue = File(productInfo.issueDirectory + "_temp")
            if (payForIssue.exists()) {
                val remove = productInfo.contentUrl
                mDownloadService!!.cancelIssueDownload(remove!!)
                productInfo.state = ProductInfo.Companion.STATE_READY
            } else {
                val remove = productInfo.contentUrl
                mDownloadService!!.cancelIssueDownload(remove!!)
                FileUtils.deleteQuietly(File(productInfo.issueDirectory!!))
                productInfo.state = ProductInfo.Companion.STATE_READY_TO_DOWNLOAD
            }
        }
    }

    // Reconciles a product marked as downloading with the disk and the download service. A
    // finished download becomes READY; metadata on disk allows reading while the download runs. If
    // the service is still downloading, the listener is reattached. Otherwise the result is READY
    // or DOWNLOAD_FAILED.
    internal fun fixDownloadState(product: ProductInfo) {
        if (product.state != ProductInfo.Companion.STATE_DOWNLOADING &&
                product.state != ProductInfo.Companion.STATE_DOWNLOADING_READY_TO_READ) {
            return
        }

        val issueDirectory = product.issueDirectory ?: return


        if (mFulfillmentBinder!!.service.mAppConfig != null) {
            if (MIBDownloadService.isIssueDownloaded(issueDirectory, mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex)) {
                product.state = ProductInfo.Companion.STATE_READY
                mFulfillmentBinder!!.service.postDownloadComplete(product.id, product.mibId)
            } else if (product.state == ProductInfo.Companion.STATE_DOWNLOADING &&
                    MIBDownloadService.isMetadataDownloaded(issueDirectory, mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex)) {
                product.state = ProductInfo.Companion.STATE_DOWNLOADING_READY_TO_READ
            }
        } else {
            if (MIBDownloadService.isIssueDownloaded(issueDirectory, false, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex)) {
                product.state = ProductInfo.Companion.STATE_READY
                mFulfillmentBinder!!.service.postDownloadComplete(product.id, product.mibId)
            } else if (product.state == ProductInfo.Companion.STATE_DOWNLOADING &&
                    MIBDownloadService.isMetadataDownloaded(issueDirectory, false, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex)) {
                product.state = ProductInfo.Companion.STATE_DOWNLOADING_READY_TO_READ
            }
        }

        // Without a bound download service, the state is left as decided from the disk alone.
        if (mDownloadService == null) {
            return
        }
        val url = product.contentUrl
        if (url != null && mDownloadService!!.isDownloadingIssue(url)) {

            if (mFulfillmentBinder!!.service.mAppConfig != null) {
                if (product.state == ProductInfo.Companion.STATE_DOWNLOADING &&
                        MIBDownloadService.isMetadataDownloaded(issueDirectory, mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex)) {
                    product.state = ProductInfo.Companion.STATE_DOWNLOADING_READY_TO_READ
                }
            } else {
                if (product.state == ProductInfo.Companion.STATE_DOWNLOADING &&
                        MIBDownloadService.isMetadataDownloaded(issueDirectory, false, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex)) {
                    product.state = ProductInfo.Companion.STATE_DOWNLOADING_READY_TO_READ
                }
            }
            mDownloadService!!.addIssueDownloadListener(product.contentUrl!!, getListener(product))
            return
        }

        if (mFulfillmentBinder!!.service.mAppConfig != null) {
            product.state = if (MIBDownloadService.isIssueDownloaded(issueDirectory, mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex))
                ProductInfo.Companion.STATE_READY
            else
                ProductInfo.Companion.STATE_DOWNLOAD_FAILED
        } else {
            product.state = if (MIBDownloadService.isIssueDownloaded(issueDirectory, false, product.interactablePreviewEnable, product.isEntitled, product.verticalPreviewToIndex))
                ProductInfo.Companion.STATE_READY
            else
                ProductInfo.Companion.STATE_DOWNLOAD_FAILED
        }
    }

    // One listener per product id is cached and reused, including when fixDownloadState reattaches
    // to a running download. Entries are never removed.
    private fun getListener(info: ProductInfo): ProductDownloadListener {
        var l: ProductDownloadListener? = mDownloadListeners.get(info.id)
        if (l == null) {
            l = ProductDownloadListener(info.id)
            mDownloadListeners.put(info.id, l)
        }
        return l
    }

    // Does nothing before the fulfillment service is bound.
    fun updateProductList(allowCache: Boolean) {
        if (mFulfillmentBinder != null) {
            mFulfillmentBinder!!.service.requestLibrary(mRequestLibraryListener, allowCache)
            productList.updateFilter()
        }
    }

    fun updateFoldersList() {
        if (mFulfillmentBinder != null) {
            mFulfillmentBinder!!.service.requestFolders(mRequestFolderListener)
            productList.updateFilter()
        }
    }

    // Looks the product up by id on every callback, so it keeps working after productList is
    // rebuilt. Updates for ids no longer in the list are dropped.
    private inner class ProductDownloadListener(private val productId: Long) : MIBDownloadService.IssueDownloadListener {

        override fun onMetadataDownloadComplete(issueUrl: String) {
            LogUtils.d(LOG_TAG, "Metadata download complete for " + productId)
            val productItem = productList.getProductItem(productId, ProductInfo.Companion.TYPE_ISSUE)
            if (productItem != null) {
                productItem.state = ProductInfo.Companion.STATE_DOWNLOADING_READY_TO_READ
            }
        }

        override fun onExtractionStarted(issueUrl: String) {
            val productItem = productList.getProductItem(productId, ProductInfo.Companion.TYPE_ISSUE)
            if (productItem != null) {
                productItem.state = ProductInfo.Companion.STATE_DECOMPRESSING

                productList.notifyDataSetChanged()
            }
        }


        override fun onComplete(issueUrl: String) {
            LogUtils.d(LOG_TAG, "Issue download complete for " + productId)
            val productItem = productList.getProductItem(productId, ProductInfo.Companion.TYPE_ISSUE)
            if (productItem != null) {
                val file = File(productItem.issueDirectory + "_temp")

                // A "_temp" folder means this was a re-download. The old issue is replaced only
                // when the new folder holds issue.xml, index.html or grid.json, or the content is
                // pdf or video. Otherwise the old folder is kept.
                if (file.exists()) {
                    val issue = File(file.path + File.separator + "issue.xml")
                    val index = File(file.path + File.separator + "index.html")
                    val index_json = File(file.path + File.separator + "grid.json")
                    var videoExistFlag = false

                    if (productItem.contentType != null && (productItem.contentType.equals("pdf", ignoreCase = false) || productItem.contentType.equals("video", ignoreCase = false))) {
                        if (File(file.path).exists()) {
                            videoExistFlag = true
                        }
                    }

                    if (issue.exists() || index.exists() || index_json.exists() || videoExistFlag) {

                        val files = File(productItem.issueDirectory!!)
                        val flag = FileUtils.deleteQuietly(files)

                        // deleteQuietly swallows errors. forceDelete is tried as a second attempt
                        // and its failure is only printed.
                        if (!flag) {
                            try {
                                FileUtils.forceDelete(files)
                            } catch (excep: Exception) {
                                excep.printStackTrace()
                            }

                        }
                        file.renameTo(File(productItem.issueDirectory!!))
                        productItem.tempIssueDirectory = null
                    }
                }

                // The state becomes READY and completion is reported even when no "_temp" swap
                // took place.
                productItem.state = ProductInfo.Companion.STATE_READY
                productList.updateFilter()

                mFulfillmentBinder!!.service.saveMibId(productId.toString(), productItem.mibId.toString())
                mFulfillmentBinder!!.service.postDownloadComplete(productItem.id, productItem.mibId)
                analyticsPush(productItem, true, false, false)

            }
        }

        override fun onFailed(issueUrl: String, failureReason: Int) {
            // Failure reason codes as reported by the download service
            if (failureReason == 7) {
                return
            }
            LogUtils.w(LOG_TAG, "Download failed for " + productId + " reason: " + failureReason)
            val productItem = productList.getProductItem(productId, ProductInfo.Companion.TYPE_ISSUE)

            // Code 11 shows the insufficient-space message. It is posted to the main looper
            // because this callback may arrive on another thread.
            if (failureReason == 11) {
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    Toast.makeText(mContext, R.string.download_error_insufficient_space, Toast.LENGTH_LONG).show()

                }
            }
            if (productItem != null) {
                val file = File(productItem.issueDirectory + "_temp")
                val currentFile = File(productItem.issueDirectory!!)

                // While a re-download into "_temp" is running, a failure keeps the existing copy
                // readable when its files are present. Otherwise the state is left unchanged.
                if (file.exists() && currentFile.exists()) {
                    val issue = File(currentFile.path + File.separator + "issue.xml")
                    val index = File(file.path + File.separator + "index.html")
                    val index_json = File(file.path + File.separator + "grid.json")

                    if (issue.exists() || index.exists() || index_json.exists()) {

                        productItem.state = ProductInfo.Companion.STATE_READY
                    }
                } else {
                    if (mFulfillmentBinder!!.service.mAppConfig != null) {
                        if ((mFulfillmentBinder!!.service.mAppConfig!!.preview_enabled && productItem.interactablePreviewEnable) && !productItem.isEntitled && productItem.verticalPreviewToIndex > 0) {
                            // Code 6 returns a preview-only product to STATE_READY, since its
                            // preview stays usable. Other products return to ready-to-download.
                            // Any other code marks the download as failed.
                            productItem.state = if (failureReason == 6)
                                ProductInfo.Companion.STATE_READY
                            else
                                ProductInfo.Companion.STATE_DOWNLOAD_FAILED

                        } else {
                            productItem.state = if (failureReason == 6)
                                ProductInfo.Companion.STATE_READY_TO_DOWNLOAD
                            else
                                ProductInfo.Companion.STATE_DOWNLOAD_FAILED
                        }
                    } else {
                        productItem.state = if (failureReason == 6)
                            ProductInfo.Companion.STATE_READY_TO_DOWNLOAD
                        else
                            ProductInfo.Companion.STATE_DOWNLOAD_FAILED

                    }
                }

                analyticsPush(productItem, false, true, false)

            }
        }

        override fun onProgress(issueUrl: String, bytesDownloaded: Long, bytesTotal: Long) {
            val productItem = productList.getProductItem(productId, ProductInfo.Companion.TYPE_ISSUE)
            if (productItem != null) {
                // The current state is passed through, so progress does not change the state.
                productItem.setDownloadProgress(bytesDownloaded, bytesTotal, productItem.state)
            }
        }


    }

    // Holds the manager weakly so queued messages do not keep it alive. The no-argument Handler
    // binds to the Looper of the creating thread, so the first getInstance() call must come from a
    // thread that has one.
    class IncomingHandler(manager: IssueManager) : Handler() {

        var managerRef: WeakReference<IssueManager> = WeakReference(manager)

        override fun handleMessage(msg: Message) {
            val manager = managerRef.get() ?: return

            // Handling a message requires FulfillmentService.service to be set.
            val fulfillmentService = FulfillmentService.service
            val rootPath = fulfillmentService!!.storagePath

            val data = msg.data
            val id = data.getString(FavoritesService.ISSUE_ID_KEY)
            val vertical = data.getString(FavoritesService.VERTICAL_ID_KEY)

            // Messages that carry a vertical id refer to something other than a whole issue and
            // are ignored here.
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(rootPath) || vertical != null) {
                return
            }

            val issueId: Int
            try {
                // Favorite ids are the issue path, so stripping storagePath leaves the numeric id.
                // For example, root "/s/issues/" and id "/s/issues/42" give 42. Ids beyond Int
                // range fail the parse and are ignored.
                issueId = id!!.replace(rootPath!!, "").toInt()
            } catch (e: NumberFormatException) {
                LogUtils.w(LOG_TAG, "Unable to get issue id from favorite id")
                return
            }

            val product = manager.productList.getProductItem(issueId.toLong(), ProductInfo.Companion.TYPE_ISSUE)

            val message = msg.what
            if (message == FavoritesService.MSG_ADD_FAVORITE) {
                // The favorite issue must be present in productList, or this throws.
                product!!.setFavorite(true)
            } else if (message == FavoritesService.MSG_REMOVE_FAVORITE) {
                product!!.setFavorite(false)
            }

        }
    }

    // Opens the focused preview of the issue stored for automatic opening, if that issue is still
    // in productList.
    fun onEventMainThread(e: ShowPreviewIssueEvent) {
        if (e.showPreview == 1) {
            val preferences = mContext!!.getSharedPreferences(ContentFragment.Companion.PREFERENCE_FILE, Context.MODE_PRIVATE)
            val productName = preferences.getString(ContentFragment.Companion.ISSUE_KEY, null)
            if (productName != null) {
                val mProductInfo = productList.getProductItem(productName)
                if (mProductInfo != null) {
                    val titleName = mContext!!.resources.getString(R.string.issues_title)
                    EventBus.getDefault().post(SwitchFragmentEvent(titleName))
                    val dialog = IssuePreviewFragment.Companion.newInstance(IssuePreviewAdapter.Companion.FILTER_ONLY_FOCUSED, mProductInfo.id, mProductInfo.type)
                    if (dialog != null) {
                        dialog.show(e.fragment.childFragmentManager, "preview")
                    }
                }
            }
        }
    }

    fun onEvent(e: DecompressEvent) {
        var productId: String? = e.mMIBPath
        // Keeps the file name after the last separator and drops its last four characters. For
        // example, "/store/1234-2.abc" gives "1234-2", and the dash cut below then gives "1234". A
        // name shorter than four characters throws here.
        productId = productId!!.substring(productId.lastIndexOf(File.separator) + 1, e.mMIBPath!!.length - 4)
        val dashIndex = productId.lastIndexOf("-")
        if (dashIndex != -1) {
            productId = productId.substring(0, dashIndex)
        }
        var id: Long
        try {
            id = java.lang.Long.parseLong(productId)
        } catch (e1: NumberFormatException) {
            // A name that does not parse as a number is accepted only for a finished import-wizard
            // event. That event builds its own ProductInfo below, so the -1 id is never used to
            // find a product.
            if (e.javaClass != ImportWizardDecompressEvent::class.java || !e.isDone) {
                return
            }
            id = -1L
        }

        var client = productList.getProductItem(id, ProductInfo.Companion.TYPE_ISSUE)
        if (e.isStarted) {
            // A started event requires the product to already be in productList; an unknown id
            // throws here.
            client!!.state = ProductInfo.Companion.STATE_DECOMPRESSING
            client.setDecompressProgress(e.mProgress, e.mNumOfEntries)
            client.issueDirectory = e.mDecompressPath
            return
        } else if (e.isDone) {

            // parseLong also accepts a leading plus sign, which isDigitsOnly rejects. Such names
            // are dropped on completion for plain decompress events.
            if (!TextUtils.isDigitsOnly(productId) && e.javaClass == DecompressEvent::class.java) {
                return
            }
            if (e.javaClass == ImportWizardDecompressEvent::class.java) {
                val imported = File(e.mDecompressPath)
                val importedIssue = ProductInfo(imported, mContext!!)
                client = importedIssue
                productList.put(client)
            }
            client!!.state = if (e.result) ProductInfo.Companion.STATE_READY else ProductInfo.Companion.STATE_DOWNLOAD_FAILED
            productList.updateFilter()
            return
        }
        client!!.setDecompressProgress(e.mProgress, e.mNumOfEntries)
    }

    fun onEvent(e: LoadNewMIBEvent) {

        val fullPath = e.mMIBPath
        // The read-state key is the last path segment. For example, ".../42" clears "42", matching
        // the ids read by getAllUnreadIssueIds.
        val title = fullPath!!.substring(fullPath.lastIndexOf(File.separator) + 1)
        val preferences = mContext!!.getSharedPreferences(BaseIssueGridViewAdapter.Companion.ISSUE_READ_STATE, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.remove(title)
        editor.apply()
    }

    companion object {

        internal val LOG_TAG = "IssueManager"

        const val TEMPLATE_DEFAULT = "default"
        const val TEMPLATE_1 = "template_1"
        const val TEMPLATE_2 = "template_2"
        const val TEMPLATE_3 = "template_3"
        const val TEMPLATE_4 = "template_4"
        val BADGE_NEW = "Badge New"
        val BADGE_COUNT = "Badge Count"
        private val MAX_NUM_NEW_BADGES = 5
        @Volatile
        private var sManager: IssueManager? = null

        @JvmStatic
        fun getInstance() = instance

        @get:JvmName("instanceProperty")
        val instance: IssueManager?
            get() {
                // Double-checked locking; @Volatile makes the new instance visible to other
                // threads once it is set.
                if (sManager == null) {
                    synchronized(IssueManager::class.java) {
                        if (sManager == null) {
                            sManager = IssueManager()
                        }
                    }
                }
                return sManager
            }

        private val sProductInfoComparator = ProductInfoComparator()
    }
}
