/*
 * A process-wide singleton that runs a user's action on a product only after the fulfillment
 * service confirms the user still has access. checkAccess stores the activity, product, badge view
 * and action code, shows a progress dialog and binds the service. When the binding connects, the
 * connection asks for an access check. Depending on the result, it unbinds; or it wipes local
 * issues and shows the login dialog; or it runs performClickListeners. performClickListeners
 * unbinds and dispatches on the stored code to download, open, preview, subscribe, purchase or
 * share, mostly by posting EventBus events. A second checkAccess before the first callback arrives
 * overwrites the stored context the callback reads.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.IBinder
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.Toast

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaTriggerActionState
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.CheckAccess
import com.alvavex.svenbenny.whitelabelapplication.alert.AlertActivityInfo
import com.alvavex.svenbenny.whitelabelapplication.alert.DownloadAlertActivity
import com.alvavex.svenbenny.whitelabelapplication.events.DecompressIssueEvent
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveBadgeEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent

import de.greenrobot.event.EventBus

import java.io.File

/**
 * The constructor is private, so getInstance is the only way to obtain the shared instance.
 */
class CheckUserAccessSingleton private constructor() {
    private var mActivity: Activity? = null
    private var mProductInfo: ProductInfo? = null
    private var mBadgeView: View? = null
    /**
     * Action code read by performClickListeners; values 1 to 6 select a branch, and any other
     * value only unbinds the service.
     */
    private var mCallingFrom: Int = 0
    /**
     * Set only in onServiceConnected and cleared by destroy or onServiceDisconnected, so
     * unbindService is called at most once per binding.
     */
    internal var isFulfillmentServiceBound = false
    internal var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null
    private var mSharedPreferences: SharedPreferences? = null
    private var mEditor: SharedPreferences.Editor? = null

    internal var mFulfillmentServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mFulfillmentBinder = service as FulfillmentService.FulfillmentBinder
            isFulfillmentServiceBound = true
            // Every branch of this callback dismisses the progress dialog first, since checkAccess
            // left it showing.
            mFulfillmentBinder!!.service.requestCheckAccess(object : Listeners.CheckAccessRequestListener {
                override fun onResult(checkAccess: CheckAccess?) {
                    ProgressDialogSingleton.getInstance().dismiss()
                    // A null result just unbinds, and no action runs.
                    if (checkAccess == null) {
                        destroy(mActivity)
                        return
                    } else if (checkAccess.access_revoked) {
                        deleteProductList(1)
                        AlvaVexLoginDialogInterface.getInstance()!!.init(mActivity!!)
                        destroy(mActivity)
                    } else {
                        performClickListeners()
                    }
                }
            })
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mFulfillmentBinder = null
            isFulfillmentServiceBound = false

        }
    }
    companion object {
        private var mInstance: CheckUserAccessSingleton? = null
        /**
         * Synchronized, so concurrent first calls still create a single instance lazily.
         */
        @Synchronized
        fun getInstance(): CheckUserAccessSingleton {

            if (mInstance == null) {
                mInstance = CheckUserAccessSingleton()
            }
            return mInstance!!
        }
        /**
         * Preference file and key holding saved search data, which cases 2 and 3 clear before an
         * issue opens.
         */
        private val PREFS_PAN_AMERICANO_SEARCH_FILE = "search_file"
        private val PREFS_PAN_AMERICANO_SEARCHED_DATA = "searched_data"
    }

    /**
     * The result arrives asynchronously through mFulfillmentServiceConnection once the bind
     * completes, so the fields set here must stay valid until then.
     */
    fun checkAccess(activity: Activity, productInfo: ProductInfo, badgeView: View?, callingFrom: Int) {
        this.mActivity = activity
        this.mProductInfo = productInfo
        this.mBadgeView = badgeView
        mCallingFrom= callingFrom
        ProgressDialogSingleton.getInstance().show(mActivity!!)
        mActivity!!.bindService(Intent(mActivity, FulfillmentService::class.java), mFulfillmentServiceConnection, Context.BIND_AUTO_CREATE)
    }


    /**
     * Replaces the stored activity with the argument, and unbinds through it when bound, so the
     * argument must be non-null while a binding is active.
     */
    fun destroy(activity: Activity?) {
        this.mActivity = activity
        if (isFulfillmentServiceBound) {
            mActivity!!.unbindService(mFulfillmentServiceConnection)
            isFulfillmentServiceBound = false
        }
    }

    /**
     * Acts only when download is 1. It iterates over a copy of the local product list, so the loop
     * does not walk the manager's own list while deleteIssue runs. An empty list deletes nothing.
     */
    fun deleteProductList(download: Int) {
        if (download == 1) {
            val mUpdateProductList = ArrayList<ProductInfo>(IssueManager.getInstance()!!.localProducts!!)

            if (mUpdateProductList.size > 0) {
                for (product in mUpdateProductList) {
                    IssueManager.getInstance()!!.deleteIssue(product)
                }
            }

        }
    }

    /**
     * Unbinds before acting, because the service is only needed for the access check.
     */
    internal fun performClickListeners() {
        destroy(mActivity)
        // Example: code 2 hides the badge, opens the issue, clears saved search data, saves read
        // value 1, then shows an interstitial if either ad flag is on.
        when (mCallingFrom) {
            1 -> {
                removeBadge(mProductInfo, mBadgeView)
                // Case 1 checks the network in order: no connection shows a toast, and a metered
                // connection asks for confirmation through an alert activity that carries the
                // product. Only otherwise does the download start here.
                if (!NetworkUtils.isConnectionAvailable(mActivity!!)) {
                    Toast.makeText(mActivity, R.string.no_internet_connection, Toast.LENGTH_LONG).show()
                    return
                } else if (NetworkUtils.inConnectionMetered(mActivity!!)) {
                    AlertActivityInfo.Builder()
                            .setTitle(R.string.metered_download_dialog_title)
                            .setMessage(R.string.metered_download_dialog_text)
                            .setPositiveButton(R.string.metered_download_dialog_positive_button)
                            .setNegativeButton(R.string.metered_download_dialog_negative_button)
                            .addParcelableExtra(DownloadAlertActivity.PRODUCT_KEY, mProductInfo!! as Parcelable)
                            .show(mActivity!!, DownloadAlertActivity::class.java)
                    return
                } else {
                    // A null product skips both the download and the ad.
                    if (mProductInfo != null) {
                        IssueManager.getInstance()!!.startDownload(mProductInfo!!)
                        if (mActivity!!.resources.getBoolean(R.bool.adcolony_enabled) ||
                                mActivity!!.resources.getBoolean(R.bool.admarvel_enabled)) {
                            AlvaVexActivity.showAdsInterstitialAd()
                        }
                    }
                    return
                }
            }
            2 -> {
                removeBadge(mProductInfo, mBadgeView)
                openIssue(mProductInfo)

                // Clear any saved search data
                mSharedPreferences = mActivity!!.getSharedPreferences(PREFS_PAN_AMERICANO_SEARCH_FILE, 0)
                mEditor = mSharedPreferences!!.edit()
                // The remove is committed only when the key exists; commit writes synchronously.
                if (mSharedPreferences!!.contains(PREFS_PAN_AMERICANO_SEARCHED_DATA)) {
                    mEditor!!.remove(PREFS_PAN_AMERICANO_SEARCHED_DATA)
                    mEditor!!.commit()
                }
                // getInstance is called with the activity before the static saveReadValue, and
                // that order is kept in case 3 as well.
                ClickableAreaTriggerActionState.getInstance(mActivity)
                ClickableAreaTriggerActionState.saveReadValue(1)
                if (mActivity!!.resources.getBoolean(R.bool.adcolony_enabled) ||
                        mActivity!!.resources.getBoolean(R.bool.admarvel_enabled)) {
                    AlvaVexActivity.showAdsInterstitialAd()
                }
                return
            }
            3 -> {
                // Only a product that is ready, or downloading but already readable, opens like
                // case 2; any other state posts a preview event. The badge is removed in both
                // paths.
                if (mProductInfo!!.state == ProductInfo.STATE_READY || mProductInfo!!.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                    openIssue(mProductInfo)
                    mSharedPreferences = mActivity!!.getSharedPreferences(PREFS_PAN_AMERICANO_SEARCH_FILE, 0)
                    mEditor = mSharedPreferences!!.edit()
                    if (mSharedPreferences!!.contains(PREFS_PAN_AMERICANO_SEARCHED_DATA)) {
                        mEditor!!.remove(PREFS_PAN_AMERICANO_SEARCHED_DATA)
                        mEditor!!.commit()
                    }
                    ClickableAreaTriggerActionState.getInstance(mActivity)
                    ClickableAreaTriggerActionState.saveReadValue(1)
                    if (mActivity!!.resources.getBoolean(R.bool.adcolony_enabled) || mActivity!!.resources.getBoolean(R.bool.admarvel_enabled)) {
                        AlvaVexActivity.showAdsInterstitialAd()
                    }
                    removeBadge(mProductInfo, mBadgeView)
                } else {
                    val previewEvent = IssuePreviewEvent()
                    previewEvent.mProduct = mProductInfo
                    EventBus.getDefault().post(previewEvent)
                    removeBadge(mProductInfo, mBadgeView)
                }
                return
            }

            4 -> {
                // A type 1 product shows the informational dialog instead of the subscription
                // popup when the brand forbids duplicate subscriptions and a session token exists.
                // In that branch the badge stays visible.
                if (mProductInfo!!.type == 1 && mActivity!!.resources.getBoolean(R.bool.brand_no_duplicate_subscription) && FulfillmentService.getService()!!.sessionToken != null) {
                    openDisableSubscriptionApiDialog(mActivity!!)
                } else {
                    EventBus.getDefault().post(SubscriptionPopupEvent())
                    removeBadge(mProductInfo, mBadgeView)
                }
                return
            }
            5 -> {

                // Same guard as case 4, but the fallback posts a purchase event for this product.
                if (mProductInfo!!.type == 1 && mActivity!!.resources.getBoolean(R.bool.brand_no_duplicate_subscription) && FulfillmentService.getService()!!.sessionToken != null) {
                    openDisableSubscriptionApiDialog(mActivity!!)
                } else {
                    EventBus.getDefault().post(PurchaseProductEvent(mProductInfo!!))
                    removeBadge(mProductInfo, mBadgeView)
                }
                return
            }
            6 -> {
                // Wraps the product's share intent in a system chooser; unlike the other cases,
                // the badge is left as is.
                val intent = Intent.createChooser(mProductInfo!!.getShareIntent(mActivity!!), mActivity!!.resources.getString(R.string.shareactionprovider_share_with_application))
                mActivity!!.startActivity(intent)
            }
        }

    }

    /**
     * Hides the view only when one is given, but always posts RemoveBadgeEvent, even with a null
     * product.
     */
    fun removeBadge(product: ProductInfo?, badgeView: View?) {
        if (badgeView != null) {
            badgeView.visibility = View.GONE
        }
        val removeBadgeEvent = RemoveBadgeEvent()
        removeBadgeEvent.product = product
        EventBus.getDefault().post(removeBadgeEvent)
    }

    fun openIssue(product: ProductInfo?) {
        // The path is the storage path, the product id and ".mib" joined with no separator added;
        // for example, id 42 gives the storage path followed by "42.mib".
        val stringBuilder = FulfillmentService.getService()!!.getStoragePath() + product!!.id.toString() + ".mib"
        val issueFile = File(stringBuilder)
        // A local file is decompressed; otherwise a non-empty issue directory is loaded with the
        // product's content URL; with neither, nothing is posted.
        if (issueFile.exists()) {
            EventBus.getDefault().post(DecompressIssueEvent(issueFile.getPath(), null))
        } else if (!TextUtils.isEmpty(product.issueDirectory)) {
            val event = LoadNewMIBEvent()
            event.setMMIBPath(product.issueDirectory)
            event.setMUrl(product.contentUrl)
            EventBus.getDefault().post(event)
        }
    }


    /**
     * The dialog cannot be dismissed with back, and its single button just cancels it.
     */
    fun openDisableSubscriptionApiDialog(activity: Activity) {

        val builder = AlertDialog.Builder(activity)

        builder.setTitle(activity.resources.getString(R.string.title_subscription_signed_in))
        builder.setMessage(activity.resources.getString(R.string.message_subscription_signed_in))
                .setCancelable(false)
                .setPositiveButton(activity.resources.getString(R.string.button_subscription_signed_in), DialogInterface.OnClickListener { di, _ -> di.cancel() })
        val alert = builder.create()
        alert.show()
    }

}
