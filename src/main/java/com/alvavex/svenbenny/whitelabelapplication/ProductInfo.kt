/*
 * Models one purchasable issue or subscription for the issue grid and carries it between
 * components as a Parcelable. An instance is filled in one of three ways: from an issue directory
 * on disk, from ServicePlus issue or subscription data, or from billing data that adds price and
 * SKU. The download state is stored in the adapter-settings SharedPreferences under keys built
 * from the product id, and each state change is reported to the registered listeners. Progress
 * updates go to the same listeners but are not stored. The usual order is: construct with a
 * context, call addInfo with the issue or subscription (this sets the id and then reads the stored
 * state), then call addInfo with the BillingProduct to add the price.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.content.FileProvider
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.Log
import android.util.Pair

import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.applib.util.RxUtils
import com.alvavex.svenbenny.billingmanager.BillingProduct
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.serviceplus.FulfillmentHelper
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.nostra13.universalimageloader.core.ImageLoader

import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.jvm.JvmField

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

import rx.functions.Action1

/**
 * Fields with an "m" prefix and no public accessor are reachable only through the methods below.
 * State persistence works only when the instance was built with a non-null context, because only
 * that path sets mStatePrefs.
 */
class ProductInfo : Parcelable {

    companion object {
        /**
         * The code below compares against the literals 0 and 1 in several places, and these match
         * TYPE_ISSUE and TYPE_SUBSCRIPTION.
         */
        const val TYPE_ISSUE = 0
        const val TYPE_SUBSCRIPTION = 1
        /**
         * Download lifecycle values stored in preferences under the product id. The state setter
         * treats STATE_DOWNLOADING and STATE_DOWNLOADING_READY_TO_READ as "download in progress"
         * when it decides what to clean up.
         */
        val STATE_READY_TO_PURCHASE = 0
        val STATE_READY_TO_DOWNLOAD = 1
        val STATE_DOWNLOADING = 2
        val STATE_DOWNLOADING_READY_TO_READ = 3
        val STATE_READY = 4
        val STATE_DECOMPRESSING = 5
        /**
         * Kept apart from the sequential values 0 to 5, so a failed download never collides with a
         * normal state.
         */
        val STATE_DOWNLOAD_FAILED = 99
        /**
         * Suffixes appended to the product id string to form preference keys. For id 123 the state
         * is stored under "123", the download id under "123_downloadID" and the MIB id under
         * "123_MibId".
         */
        val DOWNLOAD_ID = "_downloadID"
        val DOWNLOAD_MIB_ID = "_MibId"
        /**
         * Both patterns quote the Z as a literal, so SimpleDateFormat parses the time in the
         * device's default time zone. The issue.xml pattern has minute precision and the service
         * pattern has second precision.
         */
        private const val DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'"
        private const val ISSUE_XML_DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm'Z'"
        /**
         * Appended to verticals/<link>/thumbnails/<link> to find a vertical's cover thumbnail. JPG
         * is tried first and PNG is the fallback.
         */
        private const val THUMBNAIL_SUFFIX_JPG = "_stwt_00.jpg"
        private const val THUMBNAIL_SUFFIX_PNG = "_stwt_00.png"

        /**
         * The Parcel constructor reads fields in exactly the order writeToParcel writes them.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ProductInfo> = object : Parcelable.Creator<ProductInfo> {
            override fun createFromParcel(`in`: Parcel): ProductInfo {
                return ProductInfo(`in`)
            }

            override fun newArray(size: Int): Array<ProductInfo?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Tries the billing library's mapping first and falls back to the literals "issue" (0) and
         * "subscription" (1). For example, if BillingProduct does not know "subscription", it
         * returns -1 and this returns 1. An unknown string or null keeps whatever the billing
         * mapping returned.
         */
        fun getTypeFromString(type: String?): Int {
            var btype = BillingProduct.getBillingTypeFromString(type)
            // The fallback runs only when the billing mapping returned -1, so a billing-known type
            // always wins.
            if (btype == -1 && type != null) {
                if (type == "issue") {
                    btype = 0
                } else if (type == "subscription") {
                    btype = 1
                }
            }
            return btype
        }
    }

    var position = 0

    var title: String? = null
    var description: String? = null
    var price: String? = null
    /**
     * Set to true by addInfo(ServicePlusIssue) when no store is configured but the issue has a
     * Google or Amazon identifier. It is never set to null in the code shown, so the !! reads do
     * not throw here.
     */
    private var mSubscriptionAPIProduct: Boolean? = false

    /**
     * Used as the preference key for the stored state, so it must be assigned before
     * getStateFromPrefs or the state setter runs.
     */
    var id = -1L
    var productType: String? = ""
    var type: Int = 0
    /**
     * Null for instances built from a Parcel or with a null context. In that case the state setter
     * changes only memory and getStateFromPrefs throws.
     */
    private var mStatePrefs: SharedPreferences? = null
    private var mContext: Context? = null
    private var mState = STATE_READY_TO_PURCHASE
    private var mHandler: Handler? = null
    /**
     * Copy-on-write lets a listener add or remove listeners while a notification loop is
     * iterating, without a ConcurrentModificationException.
     */
    private val mListeners = CopyOnWriteArrayList<ProductInfoChangedListener>()

    var mibId = 0
    var contentType: String? = "mib"
    var contentId = 0
    var contentUrl: String? = null
    private var mImageUrls: MutableList<String>? = null
    var coverUrl: String? = null
    private var mAvailable = false
    private var mDisplayInIssuesGrid = false
    private var mImageWidth: String? = null
    private var mImageHeight: String? = null

    private var mReleaseDate: Date? = null
    var issueDirectory: String? = null
    var tempIssueDirectory: String? = null

    /**
     * Download byte counts. They are reset to 0 when a download in progress fails or drops back to
     * ready-to-download.
     */
    private var mProgressBytes: Long = 0
    private var mTotalBytes: Long = 0
    /**
     * Decompression progress is delivered to listeners but is neither written to the Parcel nor
     * stored in preferences.
     */
    private var mDecompressProgress: Int = 0
    private var mDecompressTotal: Int = 0
    var isImported: Boolean = false
    /**
     * Nullable, yet isFavorite() and writeToParcel dereference it with !!, so assigning null
     * directly makes those calls throw.
     */
    var isFavorite: Boolean? = false

    //ServicePlus fields
    var productIdentifier: String? = null
    /**
     * Assigning the field directly, as addInfo and the directory constructor do, skips the state
     * transitions that the isEntitled setter performs.
     */
    private var mEntitled: Boolean = false

    var currencyCode: String? = null
    /**
     * Price in millionths of the currency unit, so 1990000 means 1.99. It is -1 after the primary
     * constructor until billing data arrives.
     */
    var priceMicroUnits = 0L
        private set

    var interactablePreviewEnable = false
    var verticalPreviewToIndex = 0
    var readMibBackwards = false

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The sentinel values -1 for price, id, type and mibId mark an instance not yet filled by
     * addInfo or by the directory constructor.
     */
    constructor(context: Context?) {
        priceMicroUnits = -1L
        id = -1
        type = -1
        mibId = -1
        // Only the application context is kept, so an activity passed here is not retained by the
        // product.
        if (context != null) {
            this.mStatePrefs = context.getSharedPreferences(BaseIssueGridViewAdapter.ADAPTER_SETTINGS, Context.MODE_PRIVATE)
            this.mContext = context.applicationContext
        }
        this.mHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Free means no store SKU, already entitled, and not sold through the subscription API. An
     * entitled issue that has a SKU is therefore not free.
     */
    fun isFree(): Boolean {
        return TextUtils.isEmpty(productIdentifier) && mEntitled && !mSubscriptionAPIProduct!!
    }

    fun isSubscriptionApiProduct(): Boolean {
        return mSubscriptionAPIProduct!!
    }

    /**
     * Setting entitlement on an issue (type 0) switches between purchase and download states
     * through the state setter, so the change is stored and listeners are notified. A product in
     * any other state, such as downloading, is left alone.
     */
    var isEntitled: Boolean
        get() {
        return mEntitled
    }

    set(isEntitled) {
        mEntitled = isEntitled
        if (type == 0) {
            if (mEntitled && mState == STATE_READY_TO_PURCHASE) {
                state = STATE_READY_TO_DOWNLOAD
            } else if (!mEntitled && mState == STATE_READY_TO_DOWNLOAD) {
                state = STATE_READY_TO_PURCHASE
            }
        }
    }

    var imageUrls: MutableList<String>?
        get() {
        return mImageUrls
    }

    set(previewUrlsList) {
        this.mImageUrls = previewUrlsList
    }

    /**
     * Stores the new state, posts analytics events for download start, completion and failure, and
     * clears the download bookkeeping keys. The setter then notifies listeners.
     */
    var state: Int
        get() {
        return mState
    }

    set(newState) {
        Log.d("ProductInfo", "setState() called with: newState = [$newState]")
        // Shadows the Long id with its string form, which serves as the base preference key.
        val id = id.toString()
        // All preference changes are staged in one editor and committed together by apply() below.
        // With no prefs, the editor is null and every change is skipped.
        val editor = mStatePrefs?.edit()
        editor?.putInt(id, newState)
        // Posts a "download started" event and stages this product's mibId under the _MibId key so
        // the later completion or failure events can report it.
        if (newState == STATE_DOWNLOADING) {
            val mib = AnalyticsEvent()
            mib.mEventDescription = "Issue Download Started"
            mib.mParameters["issue"] = mStatePrefs?.getInt(id + ProductInfo.DOWNLOAD_MIB_ID, -1).toString()
            EventBus.getDefault().post(mib)
            editor?.putInt(id + ProductInfo.DOWNLOAD_MIB_ID, this.mibId)
        }
        // Cleanup runs only when the previous state was a download in progress. mState still holds
        // the old value here because it is assigned after apply().
        if (newState == STATE_DECOMPRESSING) {
            if (mState == STATE_DOWNLOADING || mState == STATE_DOWNLOADING_READY_TO_READ) {
                // The removals are only staged in the editor, so the getInt below still reads the
                // stored MIB id for the event.
                editor?.remove(id + ProductInfo.DOWNLOAD_ID)
                editor?.remove(id + ProductInfo.DOWNLOAD_MIB_ID)
                val mib = AnalyticsEvent()
                mib.mEventDescription = "Issue Downloaded"
                mib.mParameters["issue"] = mStatePrefs?.getInt(id + ProductInfo.DOWNLOAD_MIB_ID, -1).toString()
                EventBus.getDefault().post(mib)
            }
        }
        // A failure after an active download posts an event, drops the stored download keys and
        // zeroes the byte counters, so a retry starts from 0.
        if (newState == STATE_DOWNLOAD_FAILED) {
            if (mState == STATE_DOWNLOADING || mState == STATE_DOWNLOADING_READY_TO_READ) {
                val mib = AnalyticsEvent()
                mib.mEventDescription = "Issue Download Failed"
                mib.mParameters["issue"] = mStatePrefs?.getInt(id + ProductInfo.DOWNLOAD_MIB_ID, -1).toString()
                EventBus.getDefault().post(mib)
                editor?.remove(id + ProductInfo.DOWNLOAD_ID)
                editor?.remove(id + ProductInfo.DOWNLOAD_MIB_ID)
                mProgressBytes = 0
                mTotalBytes = 0
            }
        }
        // Dropping back to ready-to-download from an active download resets the progress counters,
        // but the stored download keys stay.
        if (newState == STATE_READY_TO_DOWNLOAD) {
            if (mState == STATE_DOWNLOADING || mState == STATE_DOWNLOADING_READY_TO_READ) {
                mProgressBytes = 0
                mTotalBytes = 0
            }
        }
        // apply() writes asynchronously. The in-memory state is updated right after, so readers of
        // this object see the new state before the disk write ends.
        editor?.apply()
        mState = newState
        notifyChange()
    }

    /**
     * Returns (downloaded, total) bytes. Both are 0 before any progress arrives or after a reset.
     */
    val downloadProgress: Pair<Long, Long>
        get() {
        return Pair.create(mProgressBytes, mTotalBytes)
    }

    /**
     * The state argument only sets the "ready to read" flag that listeners receive. It does not
     * change mState; callers must use the state setter for that.
     */
    fun setDownloadProgress(downloaded: Long, total: Long, state: Int) {
        mProgressBytes = downloaded
        mTotalBytes = total
        for (listeners in mListeners) {
            if (state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                listeners.onDownloadProgress(mProgressBytes, mTotalBytes, true)
            } else {
                listeners.onDownloadProgress(mProgressBytes, mTotalBytes, false)
            }
        }
    }

    /**
     * Stores the current decompression counts and passes them to every listener unchanged.
     */
    fun setDecompressProgress(current: Int, total: Int) {
        mDecompressProgress = current
        mDecompressTotal = total
        for (listeners in mListeners) {
            listeners.onDecompressProgress(mDecompressProgress, mDecompressTotal)
        }
    }

    /**
     * The contains check makes registration idempotent, so registering the same listener twice
     * still yields one callback per event.
     */
    fun addStateUpdateListener(listener: ProductInfoChangedListener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener)
        }
    }

    fun removeStateUpdateListener(listener: ProductInfoChangedListener) {
        mListeners.remove(listener)
    }

    /**
     * Called after every state assignment through the setter, after billing info is added, and
     * when the favorite flag changes.
     */
    private fun notifyChange() {
        for (listener in mListeners) {
            listener.onProductInfoChanged()
        }
    }

    /**
     * Reloads the state and MIB id stored under the current id. A missing state defaults to
     * ready-to-purchase and a missing MIB id to -1. The !! throws when the instance has no prefs,
     * so a non-null context is a precondition.
     */
    private fun getStateFromPrefs() {
        // get adapter settings
        val id = id.toString()
        this.mState = this.mStatePrefs?.getInt(id, ProductInfo.STATE_READY_TO_PURCHASE)!!
        this.mibId = this.mStatePrefs?.getInt(id + ProductInfo.DOWNLOAD_MIB_ID, -1)!!
        notifyChange()
    }

    /**
     * Creates the ProductInfo based off of the passed in issue directory.
     *
     * @param issueDirectory The issue directory. This must contain an issue.
     * @throws IllegalArgumentException Thrown if the directory is not an issue.
     */
    constructor(issueDirectory: File, context: Context) : this(context) {
        // An issue is recognized if any one of these five entries exists as a regular file. Only
        // issue.xml is parsed below; the others just qualify the directory.
        val issueXml = File(issueDirectory.absolutePath + File.separator + "issue.xml")
        val indexHtml = File(issueDirectory.absolutePath + File.separator + "index.html")
        val articleHtml = File(issueDirectory.absolutePath + File.separator + "0")
        val gridJson = File(issueDirectory.absolutePath + File.separator + "grid.json")
        val dataJson = File(issueDirectory.absolutePath + File.separator + "data")
        if ((!issueXml.exists() || !issueXml.isFile)
                && (!indexHtml.exists() || !indexHtml.isFile)
                && (!articleHtml.exists() || !articleHtml.isFile)
                && (!gridJson.exists() || !gridJson.isFile)
                && (!dataJson.exists() || !dataJson.isFile)) {
            throw IllegalArgumentException("The issue directory must contain a issue.")
        }
        // Issues on disk are treated as already-entitled issues, and the directory's absolute path
        // becomes issueDirectory.
        type = 0
        mEntitled = true
        this.issueDirectory = issueDirectory.absolutePath
        if (description == null) {
            // The fallback description is the directory's last-modified time, formatted with the
            // "MMM dd, yyyy h:mm AA" pattern and adjusted later by export.xml if present.
            description = DateFormat.format("MMM dd, yyyy h:mm AA", issueDirectory.lastModified()).toString()
        }
        if (mStatePrefs == null) {
            mStatePrefs = context.getSharedPreferences(BaseIssueGridViewAdapter.ADAPTER_SETTINGS, Context.MODE_PRIVATE)
        }
        var verticalThumbnail: String? = null
        var dateString: String? = null
        try {
            // The directory name becomes the id only if preferences already hold a state under
            // that name. A name that is not a number is logged and leaves id at -1.
            val id = issueDirectory.name
            if (mStatePrefs!!.contains(id)) {
                this.id = java.lang.Long.parseLong(id)
                mState = mStatePrefs?.getInt(id, ProductInfo.STATE_READY_TO_PURCHASE)!!
                this.mibId = mStatePrefs?.getInt(id + ProductInfo.DOWNLOAD_MIB_ID, -1)!!
            }
        } catch (e: NumberFormatException) {
            Log.d("ProductInfo", "ProductInfo: unable to parse id", e)
        }

        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream(issueXml)
            val parser = XmlPullParserFactory.newInstance().newPullParser()
            parser.setInput(inputStream, null)
            var eventType = parser.eventType
            // A single pass over issue.xml: brand sets the title, publication-date sets the date
            // string, and verticals yields the link of its first child element. Any parse or I/O
            // error is printed and leaves the fields collected so far.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> if (parser.name.equals("brand", ignoreCase = true)) {
                        title = parser.nextText()
                    } else if (parser.name.equals("verticals", ignoreCase = true)) {
                        var inner = parser.next()
                        while (inner != XmlPullParser.START_TAG && inner != XmlPullParser.END_TAG && inner != XmlPullParser.END_DOCUMENT) {
                            inner = parser.next()
                        }
                        // Only the first vertical's link is used. For link "v1" the cover path
                        // becomes <dir>/verticals/v1/thumbnails/v1_stwt_00.jpg.
                        if (inner == XmlPullParser.START_TAG) verticalThumbnail = parser.getAttributeValue(null, "link")
                    } else if (parser.name.equals("publication-date", ignoreCase = true)) {
                        dateString = parser.nextText()
                    }
                    else -> {
                    }
                }
                eventType = parser.next()
            }
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (ignored: IOException) {
                }

            }
        }
        if (verticalThumbnail != null) {
            val thumbnailDir = StringBuilder()
            thumbnailDir.append(issueDirectory.absolutePath).append(File.separator).append("verticals").append(File.separator).append(verticalThumbnail).append(File.separator).append("thumbnails").append(File.separator).append(verticalThumbnail)
            val jpgFile = File(thumbnailDir.toString() + THUMBNAIL_SUFFIX_JPG)
            if (!jpgFile.exists()) {
                // Falls back to the PNG name whenever the JPG is missing, without checking that
                // the PNG exists.
                this.coverUrl = "file://${thumbnailDir.toString() + THUMBNAIL_SUFFIX_PNG}"
            } else {
                this.coverUrl = "file://${thumbnailDir.toString() + THUMBNAIL_SUFFIX_JPG}"
            }
        }
        // A date string that fails to parse is printed and leaves mReleaseDate null.
        if (!TextUtils.isEmpty(dateString)) {
            try {
                val format = SimpleDateFormat(ISSUE_XML_DATE_FORMAT_PATTERN, Locale.getDefault())
                mReleaseDate = format.parse(dateString)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }

        // An export.xml marks the issue as imported and overrides title and description when that
        // file contains them.
        val exportXML = File(issueDirectory.absolutePath + File.separator + "export.xml")
        if (exportXML.exists()) {
            isImported = true
            loadDataFromExportXml(exportXML)
        }
    }

    /**
     * Reads title and description from the given file, replacing values already set. It returns
     * without change if the file is absent, and any parse error keeps the values read before the
     * error.
     */
    internal fun loadDataFromExportXml(exportXml: File) {
        if (!exportXml.exists()) {
            return
        }

        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream(exportXml)
            val parser = XmlPullParserFactory.newInstance().newPullParser()
            parser.setInput(inputStream, null)
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> if (parser.name.equals("title", ignoreCase = true)) {
                        title = parser.nextText()
                    } else if (parser.name.equals("description", ignoreCase = true)) {
                        description = parser.nextText()
                    }
                    else -> {
                    }
                }
                eventType = parser.next()
            }

        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (ignored: IOException) {

                }

            }
        }

    }

    /**
     * Adds store pricing and the SKU from billing. The type is copied from the billing product,
     * which overrides the type set by addInfo. Listeners are notified once at the end.
     */
    fun addInfo(billingProduct: BillingProduct) {
        type = billingProduct.type
        price = billingProduct.price
        productIdentifier = billingProduct.sku
        val priceMicroString = billingProduct.priceAmountMicros
        // An empty or null micro string becomes 0. A non-numeric string makes parseLong throw
        // NumberFormatException out of this method.
        if (priceMicroString != null && priceMicroString != "") {
            priceMicroUnits = java.lang.Long.parseLong(priceMicroString)
        } else {
            priceMicroUnits = 0
        }
        currencyCode = billingProduct.priceCurrencyCode

        notifyChange()
    }

    /**
     * Fills an issue from ServicePlus data. The id is set before getStateFromPrefs so the stored
     * state is read under the right key. The type is forced to 0 afterwards.
     */
    fun addInfo(issue: ServicePlusIssue) {
        position = issue.position
        title = issue.title
        description = issue.description
        // With no store configured, an issue that has a Google or Amazon identifier is flagged as
        // a subscription-API product, which excludes it from isFree.
        if (StoreManager.getInstance()!!.storeType == StoreManager.STORE_NONE && (issue.getProductIdentifier(StoreManager.getStoreIdentifier(StoreManager.STORE_GOOGLE)) != null || issue.getProductIdentifier(StoreManager.getStoreIdentifier(StoreManager.STORE_AMAZON)) != null)) {
            mSubscriptionAPIProduct = true
        }
        productType = issue.type

        // The SKU for the active store; this is null when the issue has no identifier for that
        // store.
        productIdentifier = issue.getProductIdentifier(StoreManager.getInstance()!!.storeIdentifier)
        this.id = issue.id
        // The favorite lookup completes asynchronously, so isFavorite can change and notify
        // listeners after this method returns. Nothing happens when the service or its observable
        // is null.
        val service = FavoritesService.service
        val observable = service?.isIssueFavoriteRx(this.id.toString())
        observable?.compose(RxUtils.applySchedulers<Any>())?.subscribe(object : Action1<Any> {
            override fun call(aBoolean: Any) {
                this@ProductInfo.setFavorite(aBoolean as Boolean)
            }
        })
        getStateFromPrefs()
        type = 0
        // Entitlement is copied into the field directly, so the state read from preferences is not
        // moved between purchase and download here.
        mEntitled = issue.isEntitled
        // Falls back to content_id when mib_id is 0. For mib_id 0 and content_id 42, mibId becomes
        // 42; when both are 0 it stays 0.
        mibId = if (issue.mib_id == 0 && issue.content_id != 0) {
            issue.content_id
        } else {
            issue.mib_id
        }
        contentId = issue.content_id
        contentUrl = issue.content_url
        if (issue.content_type != null) {
            contentType = issue.content_type
        }
        mDisplayInIssuesGrid = true

        mImageUrls = ArrayList()
        val fulfillmentService = FulfillmentService.getService()
        // Cover URL and download directory are set only once the fulfillment app config has
        // arrived. Otherwise coverUrl and issueDirectory keep their previous values.
        if (fulfillmentService?.getMAppConfig() != null && fulfillmentService.isAppConfigReceived()) {
            val template = fulfillmentService.getMAppConfig()!!.issue_image_url_template!!
            coverUrl = FulfillmentHelper.generateCoverImageUrl(template, this.id, false)
            // The id is appended directly to the storage path, so the path must already end with a
            // separator.
            issueDirectory = fulfillmentService.getStoragePath() + this.id
        }

        if (issue.previewImages != null) {
            mImageUrls!!.addAll(issue.previewImages!!)
        }
        // The release date uses the second-precision pattern. A parse failure keeps the previous
        // date.
        if (issue.released_at != null) {
            try {
                mReleaseDate = SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.getDefault()).parse(issue.released_at)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        interactablePreviewEnable = issue.interactable_preview_enable
        verticalPreviewToIndex = issue.vertical_preview_to_index
        readMibBackwards = issue.enable_mib_read_backwards
    }

    /**
     * Fills a subscription. As with issues, the id is set before the stored state is read. The
     * type is then forced to 1 and the image list is rebuilt from secondaryImages.
     */
    fun addInfo(subscription: ServicePlusSubscription) {
        title = subscription.title
        position = subscription.position
        description = subscription.description
        productIdentifier = subscription.getProductIdentifier(StoreManager.getInstance()!!.storeIdentifier)
        id = subscription.id
        getStateFromPrefs()
        type = 1
        mAvailable = subscription.available
        mDisplayInIssuesGrid = subscription.displayInIssuesGrid()
        mImageWidth = subscription.image_width
        mImageHeight = subscription.image_height
        mImageUrls = java.util.ArrayList()

        if (subscription.secondaryImages != null) {
            for (image in subscription.secondaryImages!!) {
                // Fills the size placeholders in each template: <width> becomes 344 and <height>
                // becomes empty, so "w=<width>&h=<height>" turns into "w=344&h=".
                mImageUrls!!.add(image.replace("<width>", "344").replace("<height>", ""))
            }
        }
    }

    /**
     * Int overload that widens to the Long micro-unit field.
     */
    fun setPriceMicroUnits(priceMicroUnits: Int) {
        this.priceMicroUnits = priceMicroUnits.toLong()
    }

    /**
     * Creates the list lazily, then appends. Duplicates are kept.
     */
    fun addImageUrls(previewUrls: List<String>) {
        if (mImageUrls == null) {
            mImageUrls = java.util.ArrayList()
        }
        mImageUrls!!.addAll(previewUrls)
    }

    /**
     * Parses with the second-precision service pattern. If parsing fails, the exception is printed
     * and the previous date stays.
     */
    fun setReleaseDate(releaseDate: String) {
        try {
            val format = SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.getDefault())
            mReleaseDate = format.parse(releaseDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

    }

    fun setReleaseDate(releaseDate: Date) {
        this.mReleaseDate = releaseDate
    }

    val releaseDate: Date?
        get() {
        return mReleaseDate
    }

    /**
     * Throws if isFavorite was assigned null.
     */
    fun isFavorite(): Boolean {
        return isFavorite!!
    }

    /**
     * Notifies listeners only on an actual change, so repeated favorite lookups with the same
     * result do not trigger redraws.
     */
    fun setFavorite(favorite: Boolean) {
        if (isFavorite != favorite) {
            isFavorite = favorite
            notifyChange()
        }
    }

    fun setDisplayInIssuesGridView(displayInIssuesGrid: Boolean) {
        this.mDisplayInIssuesGrid = displayInIssuesGrid
    }

    fun displayInIssuesGridView(): Boolean {
        return mDisplayInIssuesGrid
    }

    /**
     * The write order must stay identical to the read order in the Parcel constructor, or every
     * later field is read misaligned. Booleans travel as bytes. Listeners, preferences, context
     * and decompression progress are not written.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(price)
        dest.writeString(productIdentifier)
        dest.writeLong(id)
        dest.writeInt(type)
        dest.writeByte((if (mEntitled) 1 else 0).toByte())
        dest.writeByte((if (isFavorite!!) 1 else 0).toByte())
        dest.writeInt(mibId)
        dest.writeInt(contentId)
        dest.writeString(contentUrl)
        dest.writeString(contentType)
        dest.writeString(coverUrl)
        dest.writeList(mImageUrls)
        dest.writeByte((if (mAvailable) 1 else 0).toByte())
        dest.writeByte((if (mDisplayInIssuesGrid) 1 else 0).toByte())
        dest.writeString(mImageWidth)
        dest.writeString(mImageHeight)
        // A missing release date is written as -1, which the reader turns back into null.
        dest.writeLong((if (mReleaseDate != null) mReleaseDate!!.time else -1).toLong())
        dest.writeString(issueDirectory)
        dest.writeString(tempIssueDirectory)
        dest.writeInt(mState)
        dest.writeLong(mProgressBytes)
        dest.writeLong(mTotalBytes)
        dest.writeString(productType)
        dest.writeByte((if (interactablePreviewEnable) 1 else 0).toByte())
        dest.writeInt(verticalPreviewToIndex)
        dest.writeByte((if (readMibBackwards) 1 else 0).toByte())
        dest.writeInt(position)
        dest.writeLong(priceMicroUnits)
        dest.writeString(currencyCode)
        dest.writeByte((if (mSubscriptionAPIProduct == true) 1 else 0).toByte())
        dest.writeByte((if (isImported) 1 else 0).toByte())
    }

    override fun toString(): String {
        return ("ProductInfo{mTitle='$title'" +
                "mPosition='$position', " +
                "mDescription='$description', " +
                "mPrice='$price', " +
                "mPriceMicroUnits=$priceMicroUnits, " +
                "mCurrencyCode='$currencyCode', " +
                "mProductIdentifier='$productIdentifier', " +
                "mSubscriptionAPIProduct=$mSubscriptionAPIProduct, " +
                "mId=$id, " +
                "mType=$type, " +
                "mEntitled=$mEntitled, " +
                "mMibId=$mibId, " +
                "mContentId=$contentId, " +
                "mContentUrl='$contentUrl', " +
                "mContentType='$contentType', " +
                "mCoverUrl='$coverUrl', " +
                "mImageUrls=$mImageUrls, " +
                "mAvailable=$mAvailable, " +
                "mDisplayInIssuesGrid=$mDisplayInIssuesGrid, " +
                "mImageWidth='$mImageWidth', " +
                "mImageHeight='$mImageHeight', " +
                "mReleaseDate=$mReleaseDate, " +
                "mIssueDirectory='$issueDirectory', " +
                "mTempIssueDirectory='$tempIssueDirectory', " +
                "mImported=$isImported, " +
                "isFavorite=$isFavorite, " +
                "mState=$mState, " +
                "mProductType=$productType, " +
                "mInteractablePreviewEnable=$interactablePreviewEnable, " +
                "mVerticalPreviewToIndex=$verticalPreviewToIndex, " +
                "mReadMibBackwards=$readMibBackwards}")
    }

    /**
     * Creates the share intent for the issue.
     *
     * @param context Application context.
     */
    fun getShareIntent(context: Context): Intent {
        // Builds an ACTION_SEND intent with the title and description as text. When a cover image
        // can be found, it is attached as a stream.
        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)

        // The cover is cached in external cache under the title, so a file already written for the
        // same title is reused. The !! throws when external storage is unavailable.
        val file = File(context.externalCacheDir!!.toString() + File.separator + title + "_cover.jpg")

        val extras = Bundle()
        // Looks for the cover in ImageLoader's memory cache, then its disk cache. With neither, no
        // file is written and the intent stays text-only.
        if (!file.exists()) {
            var out: FileOutputStream? = null
            try {
                var coverImage: Bitmap? = ImageLoader.getInstance().memoryCache.get(coverUrl)
                if (coverImage == null) {
                    val cacheFile = ImageLoader.getInstance().discCache.get(coverUrl)
                    if (cacheFile != null && cacheFile.exists()) {
                        coverImage = BitmapFactory.decodeFile(cacheFile.absolutePath)
                    }
                }

                if (coverImage != null) {
                    // Draws the cached bitmap onto a fresh bitmap of the same size and config,
                    // then writes it as JPEG at quality 70.
                    val shortImage = Bitmap.createBitmap(coverImage.width, coverImage.height, coverImage.config)

                    val canvas = Canvas(shortImage)
                    canvas.drawBitmap(coverImage, 0f, 0f, null)

                    out = FileOutputStream(file)
                    shortImage.compress(Bitmap.CompressFormat.JPEG, 70, out)
                }
            } catch (e: FileNotFoundException) {
                // A failure to open or write the file changes the intent's MIME type string; no
                // stream is attached unless a file exists.
                share.type = "plain/text"
            } finally {
                try {
                    if (out != null) {
                        out.flush()
                        out.close()
                    }
                } catch (e: IOException) {
                    share.type = "plain/text"
                }
            }
        }

        // Only an existing file is attached. That covers both a file written just now and one left
        // by an earlier share under the same title.
        if (file.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val contentUri = FileProvider.getUriForFile(context, context.packageName
                        + ".provider", file)
                extras.putParcelable(Intent.EXTRA_STREAM, contentUri)
            } else {
                val cover = Uri.fromFile(file)
                extras.putParcelable(Intent.EXTRA_STREAM, cover)

            }
        }
        // Grants the receiving app read access to the content URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The text is the title and description separated by a blank line. replaceExtras then
        // replaces any existing extras with this bundle.
        extras.putString(Intent.EXTRA_TEXT, "$title\n\n$description")
        share.replaceExtras(extras)
        return share
    }

    /**
     * Restores an instance written by writeToParcel. It has no preferences, context or listeners,
     * so later state changes stay in memory only.
     */
    protected constructor(`in`: Parcel) {
        title = `in`.readString()
        description = `in`.readString()
        price = `in`.readString()
        productIdentifier = `in`.readString()
        id = `in`.readLong()
        type = `in`.readInt()
        mEntitled = `in`.readByte().toInt() != 0
        isFavorite = `in`.readByte().toInt() != 0
        mibId = `in`.readInt()
        contentId = `in`.readInt()
        contentUrl = `in`.readString()
        contentType = `in`.readString()
        coverUrl = `in`.readString()
        mImageUrls = java.util.ArrayList()
        // Reads into a fresh list with the default class loader, which is enough for the String
        // entries written here.
        `in`.readList(this.mImageUrls, null)
        mAvailable = `in`.readByte().toInt() != 0
        mDisplayInIssuesGrid = `in`.readByte().toInt() != 0
        mImageWidth = `in`.readString()
        mImageHeight = `in`.readString()
        val tmpMReleaseDate = `in`.readLong()
        mReleaseDate = if (tmpMReleaseDate == -1L) null else Date(tmpMReleaseDate)
        issueDirectory = `in`.readString()
        tempIssueDirectory = `in`.readString()
        mState = `in`.readInt()
        mProgressBytes = `in`.readLong()
        mTotalBytes = `in`.readLong()
        productType = `in`.readString()
        interactablePreviewEnable = `in`.readByte().toInt() != 0
        verticalPreviewToIndex = `in`.readInt()
        readMibBackwards = `in`.readByte().toInt() != 0
        position = `in`.readInt()
        priceMicroUnits = `in`.readLong()
        currencyCode = `in`.readString()
        mSubscriptionAPIProduct = `in`.readByte().toInt() != 0
        isImported = `in`.readByte().toInt() != 0
    }

    /**
     * Receives state and favorite changes, download byte progress (with a flag when the download
     * is already readable), and decompression progress.
     */
    interface ProductInfoChangedListener {
        fun onProductInfoChanged()

        /**
         * isDownloadReady is true only when setDownloadProgress was given
         * STATE_DOWNLOADING_READY_TO_READ.
         */
        fun onDownloadProgress(downloaded: Long, total: Long, isDownloadReady: Boolean)

        fun onDecompressProgress(current: Int, total: Int)
    }
}
