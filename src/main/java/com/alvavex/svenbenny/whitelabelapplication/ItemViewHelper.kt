/*
 * Routes taps on product items to actions such as subscribing, downloading, purchasing, sharing,
 * reading, previewing and playing. Each listener first copies its clicked view, context, activity,
 * product, badge view and fragment manager into fields of this shared object, together with a
 * numeric action code. The listener then does one of three things: it hands off to an access
 * check, shows an updated-issue dialog, or calls performClickListeners, which picks a branch by
 * that code. Because all state sits in these object fields, a listener must fill them before
 * dispatch, and any later click or listener construction overwrites them. Opening helpers mostly
 * post EventBus events instead of starting screens directly, and analytics rows are written
 * through PushEventInDB.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Parcelable
import android.support.v4.app.FragmentManager
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.apprater.AppRater
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.activities.MediaActivity
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.mibkit.services.download.IssueXmlParser
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaTriggerActionState
import com.alvavex.svenbenny.mibkit.utils.LogoutPreferences
import com.alvavex.svenbenny.mibkit.utils.PreviewProductSharedPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.alert.AlertActivityInfo
import com.alvavex.svenbenny.whitelabelapplication.alert.CancelAlertActivity
import com.alvavex.svenbenny.whitelabelapplication.alert.DownloadAlertActivity
import com.alvavex.svenbenny.whitelabelapplication.events.DecompressIssueEvent
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenGridContent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenHtmlContentEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenPdfContent
import com.alvavex.svenbenny.whitelabelapplication.events.PurchaseProductEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveBadgeEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent
import com.alvavex.svenbenny.whitelabelapplication.libraryfolders.RemoveAllLibraryFoldersFragments

import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileInputStream

//Click and dialog handling for product items
@SuppressLint("StaticFieldLeak")
object ItemViewHelper {

    /**
     * Name of the preferences file whose searched-data entry is removed whenever an issue is
     * opened through action codes 2 or 3.
     */
    private val PREFS_PAN_AMERICANO_SEARCH_FILE = "search_file"
    /**
     * Key removed from that file, so a new issue does not start with search results from an
     * earlier one.
     */
    private val PREFS_PAN_AMERICANO_SEARCHED_DATA = "searched_data"
    /**
     * Only cases 2 and 3 of performClickListeners use this and the editor below, and both reassign
     * them on every run, so no value carries over between clicks.
     */
    private var mSharedPreferences: SharedPreferences? = null
    private var mEditor: SharedPreferences.Editor? = null
    /**
     * Product for the pending action. It is written by every BaseClickListener constructor and
     * again in most onClick methods, so it holds whichever listener was created or clicked last.
     */
    internal var mproduct: ProductInfo? = null
    /**
     * Badge view that removeBadge hides once an action is taken; it may be null.
     */
    internal var mbadgeView: View? = null
    /**
     * Fragment manager handed to dismissAllLibraryDialogs before content is opened.
     */
    internal var mFragmentManager: FragmentManager? = null
    /**
     * Rebuilt from the current context on each gated click; its logoutType decides whether the
     * access check runs instead of direct dispatch.
     */
    private var mLogoutPreferences: LogoutPreferences? = null
    //Which listener triggered the click; selects the action in performClickListeners
    internal var callingFrom: Int = 0

    /**
     * Context of the last clicked view. savePurchaseStartAnalytics and openIssue also read it, so
     * those depend on a click having set it first.
     */
    internal var mContext: Context? = null
    /**
     * Activity resolved from the clicked view's context. The PDF, HTML and grid openers skip their
     * direct-open path while it is null.
     */
    private var mActivity: Activity? = null

    /**
     * performClickListeners reads this first, so calling it before any listener has assigned the
     * view throws UninitializedPropertyAccessException.
     */
    internal lateinit var mView: View

    /**
     * Action code 4. If the app_enable_initial_page resource is true and logoutType is 2, the tap
     * goes to CheckUserAccessSingleton when online and is dropped silently when offline. In every
     * other case it dispatches straight away.
     */
    class SubscribeClickListener(product: ProductInfo?, badgeView: View?, fragmentManager: FragmentManager?) : BaseClickListener(product, badgeView, fragmentManager) {
        override fun onClick(v: View) {
            // The code is stored before the shared fields so that either dispatch path can read
            // it.
            callingFrom = 4
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager

            mLogoutPreferences = LogoutPreferences(mContext!!)
            // logoutType is consulted only when the initial page is enabled; otherwise the tap
            // always dispatches directly.
            if (v.getContext().resources.getBoolean(R.bool.app_enable_initial_page)) {
                if (mLogoutPreferences!!.logoutType == 2) {
                    if (NetworkUtils.isConnectionAvailable(v.getContext())) {
                        CheckUserAccessSingleton.getInstance().checkAccess(mActivity!!, mproduct!!, mbadgeView, callingFrom)
                    }
                    // Ends the click without dispatch whether or not the access check ran, so
                    // nothing happens offline.
                    return
                } else
                    performClickListeners()
            } else
                performClickListeners()
        }
    }

    /**
     * Action code 1, gated the same way as subscribe. Dispatch leads to the download branch, which
     * can open a local preview copy instead of downloading.
     */
    class DownloadClickListener(product: ProductInfo?, badgeView: View?, fragmentManager: FragmentManager?) : BaseClickListener(product, badgeView, fragmentManager) {
        override fun onClick(v: View) {
            callingFrom = 1
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager

            mLogoutPreferences = LogoutPreferences(mContext!!)
            if (v.getContext().resources.getBoolean(R.bool.app_enable_initial_page)) {
                if (mLogoutPreferences!!.logoutType == 2) {
                    if (NetworkUtils.isConnectionAvailable(v.getContext())) {
                        CheckUserAccessSingleton.getInstance().checkAccess(mActivity!!, mproduct!!, mbadgeView, callingFrom)
                    }
                    return
                } else
                    performClickListeners()
            } else
                performClickListeners()
        }
    }

    /**
     * Action code 5, gated like the others but without an early return, so the purchase-start
     * analytics below run on every path.
     */
    class PurchaseClickListener(product: ProductInfo?, badgeView: View?, fragmentManager: FragmentManager?) : BaseClickListener(product, badgeView, fragmentManager) {
        override fun onClick(v: View) {
            callingFrom = 5
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager

            mLogoutPreferences = LogoutPreferences(mContext!!)
            if (v.getContext().resources.getBoolean(R.bool.app_enable_initial_page)) {
                if (mLogoutPreferences!!.logoutType == 2) {
                    if (NetworkUtils.isConnectionAvailable(v.getContext())) {
                        CheckUserAccessSingleton.getInstance().checkAccess(mActivity!!, mproduct!!, mbadgeView, callingFrom)
                    }
                } else
                    performClickListeners()
            } else
                performClickListeners()
            // Runs after the access check, after dispatch, and also when the offline check skipped
            // both, so a purchase-start row can be written even though no purchase flow began.
            savePurchaseStartAnalytics(product)
        }
    }

    /**
     * Action code 6, gated like subscribe. Dispatch opens a share chooser.
     */
    class ShareClickListener(product: ProductInfo?, badgeView: View?, fragmentManager: FragmentManager?) : BaseClickListener(product, badgeView, fragmentManager) {
        override fun onClick(v: View) {
            callingFrom = 6
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager

            mLogoutPreferences = LogoutPreferences(mContext!!)
            if (v.getContext().resources.getBoolean(R.bool.app_enable_initial_page)) {
                if (mLogoutPreferences!!.logoutType == 2) {
                    if (NetworkUtils.isConnectionAvailable(v.getContext())) {
                        CheckUserAccessSingleton.getInstance().checkAccess(mActivity!!, mproduct!!, mbadgeView, callingFrom)
                    }
                    return
                } else
                    performClickListeners()
            } else
                performClickListeners()
        }
    }

    /**
     * Action code 2. Before any gating it compares the product's mibId with the id saved beside a
     * downloaded copy. A mismatch shows the updated-issue dialog; a match or no local copy falls
     * through to the usual gate.
     */
    class ReadClickListener(product: ProductInfo?, badgeView: View?, fragmentManager: FragmentManager?) : BaseClickListener(product, badgeView, fragmentManager) {
        override fun onClick(v: View) {
            callingFrom = 2
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager

            mLogoutPreferences = LogoutPreferences(mContext!!)
            val mibId = product!!.mibId
            // getMiBId returns "0" when no id file exists, which turns off the comparison.
            // Integer.parseInt throws NumberFormatException unless the file text is a bare
            // integer.
            val fileMibId = Integer.parseInt(getMiBId(product!!))
            // Example: mibId 42 with "41" on disk shows the dialog; "42" or a missing file goes on
            // to the gate.
            if (fileMibId != 0 && mibId != fileMibId) {
                showDialog(mActivity!!, product, mActivity!!.resources.getString(R.string.updated_issue_alert_title),
                        mActivity!!.resources.getString(R.string.updated_issue_alert_message),
                        mActivity!!.resources.getString(R.string.updated_issue_alert_button_read),
                        mActivity!!.resources.getString(R.string.updated_issue_alert_button_download), callingFrom)
            } else if (v.getContext().resources.getBoolean(R.bool.app_enable_initial_page)) {
                if (mLogoutPreferences!!.logoutType == 2) {
                    if (NetworkUtils.isConnectionAvailable(v.getContext())) {
                        CheckUserAccessSingleton.getInstance().checkAccess(mActivity!!, mproduct!!, mbadgeView, callingFrom)
                    }
                } else
                    performClickListeners()
            } else
                performClickListeners()
            // A "Read issue" analytics row is written after every branch, including when the
            // dialog was shown or the access check was skipped offline.
            val mEvent = IssueEvents()
            mEvent.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Read issue")
            mEvent.product_id = product?.id.toString()
            mEvent.price = product?.price
            // The comparison is case-sensitive, so only the exact text "subscriptions-api" is
            // classed as a subscription.
            if (product!!.productType.equals("subscriptions-api", ignoreCase = false)) {
                mEvent.analytics_type = "subscription"
            } else
                mEvent.analytics_type = "issue"
            mEvent.currency = product?.currencyCode
            PushEventInDB.getInstance().insertInDB(mContext, mEvent)
        }
    }


    /**
     * Action code 3. It follows the read listener's checks, but records no analytics, and at
     * dispatch it chooses between preview and opening.
     */
    class ThumbNailClickListener(product: ProductInfo?, badgeView: View, fragmentManager: FragmentManager?) : BaseClickListener(product, badgeView, fragmentManager) {
        override fun onClick(v: View) {
            callingFrom = 3
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager

            mLogoutPreferences = LogoutPreferences(mContext!!)
            val mibId = product!!.mibId
            val fileMibId = Integer.parseInt(getMiBId(product!!))
            if (fileMibId != 0 && mibId != fileMibId) {
                showDialog(mActivity!!, product, mActivity!!.resources.getString(R.string.updated_issue_alert_title),
                        mActivity!!.resources.getString(R.string.updated_issue_alert_message),
                        mActivity!!.resources.getString(R.string.updated_issue_alert_button_read),
                        mActivity!!.resources.getString(R.string.updated_issue_alert_button_download), callingFrom)
            } else if (v.getContext().resources.getBoolean(R.bool.app_enable_initial_page)) {
                if (mLogoutPreferences!!.logoutType == 2) {
                    if (NetworkUtils.isConnectionAvailable(v.getContext())) {
                        CheckUserAccessSingleton.getInstance().checkAccess(mActivity!!, mproduct!!, mbadgeView, callingFrom)
                    }
                } else
                    performClickListeners()
            } else
                performClickListeners()
        }

    }

    /**
     * It does not write the action code or the shared fields in onClick, so it never goes through
     * performClickListeners. It asks for confirmation through CancelAlertActivity.
     */
    class CancelDownloadClickListener(product: ProductInfo?, badgeView: View?, fragmentManager: FragmentManager?) : BaseClickListener(product, badgeView, fragmentManager) {
        override fun onClick(v: View) {
            // A listener built with a null product ignores taps.
            if (product == null) {
                return
            }
            // For a product in state 5 the control is disabled and no dialog appears.
            if (product!!.state == 5) {
                v.isEnabled = false
                return
            }
            // The badge is hidden before the user confirms, so it stays hidden even if they choose
            // not to cancel.
            removeBadge(product, badgeView)
            AlertActivityInfo.Builder()
                    .setTitle(R.string.cancel_dialog_title)
                    .setMessage(R.string.cancel_dialog_text)
                    .setPositiveButton(R.string.cancel_dialog_button_yes)
                    .setNegativeButton(R.string.cancel_dialog_button_no)
                    .addParcelableExtra(CancelAlertActivity.PRODUCT_KEY, product!! as Parcelable)
                    .show(v.context, CancelAlertActivity::class.java)
        }

    }

    /**
     * Action code 8. After the updated-issue check it skips the access gate. It opens PDFs only on
     * API 21 or later and shows a toast on older devices.
     */
    class ReadPDFClickListener(product: ProductInfo?, badgeView: View?, fragmentManager: FragmentManager?) : BaseClickListener(product, badgeView, fragmentManager) {
        override fun onClick(v: View) {
            callingFrom = 8
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager

            mLogoutPreferences = LogoutPreferences(mContext!!)
            val mibId = product!!.mibId
            val fileMibId = Integer.parseInt(getMiBId(product!!))
            if (fileMibId != 0 && mibId != fileMibId) {
                showDialog(mActivity!!, product, mActivity!!.resources.getString(R.string.updated_issue_alert_title),
                        mActivity!!.resources.getString(R.string.updated_issue_alert_message),
                        mActivity!!.resources.getString(R.string.updated_issue_alert_button_read),
                        mActivity!!.resources.getString(R.string.updated_issue_alert_button_download), callingFrom)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                performClickListeners()
            else
                Toast.makeText(mActivity, mActivity!!.getString(R.string.pdf_read_version_error), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Action code 9. The dialog uses the play label for its keep-current button; otherwise it
     * dispatches with no access gate.
     */
    class PlayVideoClickListener(product: ProductInfo?, badgeView: View?, fragmentManager: FragmentManager?) : BaseClickListener(product, badgeView, fragmentManager) {
        override fun onClick(v: View) {
            callingFrom = 9
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager

            mLogoutPreferences = LogoutPreferences(mContext!!)
            val mibId = product!!.mibId
            val fileMibId = Integer.parseInt(getMiBId(product!!))
            if (fileMibId != 0 && mibId != fileMibId) {
                showDialog(mActivity!!, product, mActivity!!.resources.getString(R.string.updated_issue_alert_title),
                        mActivity!!.resources.getString(R.string.updated_issue_alert_message),
                        mActivity!!.resources.getString(R.string.updated_issue_alert_button_play),
                        mActivity!!.resources.getString(R.string.updated_issue_alert_button_download), callingFrom)
            } else
                performClickListeners()
        }
    }

    /**
     * Action code 7, for HTML content. It runs the updated-issue check and then dispatches with no
     * access gate.
     */
    class ReadZipClickListener(product: ProductInfo?, badgeView: View?, fragmentManager: FragmentManager?) : BaseClickListener(product, badgeView, fragmentManager) {
        override fun onClick(v: View) {
            callingFrom = 7
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager

            mLogoutPreferences = LogoutPreferences(mContext!!)
            val mibId = product!!.mibId
            val fileMibId = Integer.parseInt(getMiBId(product!!))
            if (fileMibId != 0 && mibId != fileMibId) {
                showDialog(mActivity!!, product, mActivity!!.resources.getString(R.string.updated_issue_alert_title),
                        mActivity!!.resources.getString(R.string.updated_issue_alert_message),
                        mActivity!!.resources.getString(R.string.updated_issue_alert_button_read),
                        mActivity!!.resources.getString(R.string.updated_issue_alert_button_download), callingFrom)
            } else
                performClickListeners()
        }
    }

    /**
     * Action code 10, for grid content. It has the same flow as the zip listener.
     */
    class ReadGridClickListener(product: ProductInfo?, badgeView: View?, fragmentManager: FragmentManager?) : BaseClickListener(product, badgeView, fragmentManager) {
        override fun onClick(v: View) {
            callingFrom = 10
            mView = v
            mContext = v.context
            mActivity = GetActivity.getActivity(mContext!!)
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager

            mLogoutPreferences = LogoutPreferences(mContext!!)
            val mibId = product!!.mibId
            val fileMibId = Integer.parseInt(getMiBId(product!!))
            if (fileMibId != 0 && mibId != fileMibId) {
                showDialog(mActivity!!, product, mActivity!!.resources.getString(R.string.updated_issue_alert_title),
                        mActivity!!.resources.getString(R.string.updated_issue_alert_message),
                        mActivity!!.resources.getString(R.string.updated_issue_alert_button_read),
                        mActivity!!.resources.getString(R.string.updated_issue_alert_button_download), callingFrom)
            } else
                performClickListeners()
        }

    }

    /**
     * Returns the text of mib_id.txt in the product's issue directory, or "0" when the file is
     * absent. Read, thumbnail, PDF, video, zip and grid listeners parse the result to detect an
     * updated issue.
     */
    fun getMiBId(product: ProductInfo): String {
        //Check if issue is already downloaded, only then get ID
        val mmibdirectory = product.issueDirectory
        val idFile = File(mmibdirectory, "mib_id.txt")
        if (idFile.exists()) {
            // The buffer is sized from the file length, and String(bytes) decodes it with the
            // platform default charset.
            val bytes = ByteArray(idFile.length().toInt())
            val stream = FileInputStream(idFile)
            try {
                stream.read(bytes)
            } finally {
                // Closing in finally releases the stream even when read throws.
                stream.close()
            }
            return String(bytes)
        }
        return "0"
    }


    /**
     * Offers a choice for a product whose stored id differs from its current one. The positive
     * button triggers ReDownloadClickListener. The negative button gets ProductClickListener with
     * the same action code, so the chosen action can go on with the existing copy.
     */
    internal fun showDialog(context: Activity, product: ProductInfo?, dialogTitle: String, dialogMessage: String, readBtnTxt: String, downloadBtnTxt: String, type: Int) {
        val alertDialog: AlertDialog.Builder

        // Uses the Material alert theme on API 21 and above and the default builder on older
        // versions.
        alertDialog = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
        else
            AlertDialog.Builder(context)

        alertDialog
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton(downloadBtnTxt, ReDownloadClickListener(product!!))
                .setNegativeButton(readBtnTxt, ProductClickListener(type, product))
                .show()
    }

    /**
     * Dispatches on callingFrom using the shared fields that the last listener wrote. Codes
     * outside 1 to 10 do nothing except the AppRater step at the end.
     */
    fun performClickListeners(){
        // Captured once for the signed-in subscription dialog in cases 4 and 5.
        val view = mView
        when (callingFrom) {
            // The labelled run block lets each return@downloadCase leave only this branch, so the
            // AppRater step after the when still runs.
            1 -> run downloadCase@{
                // The badge is hidden before any check, so it disappears even when the download is
                // then refused offline.
                removeBadge(mproduct, mbadgeView)
                val mmibdirectory = mproduct!!.issueDirectory
                val mFile = File(mmibdirectory)
                // While app config is not loaded, the preview branch is skipped and a normal
                // download follows.
                if (FulfillmentService.getService()!!.mAppConfig != null) {
                    // The preview branch applies only when a local directory exists, previews are
                    // enabled, the product has an interactable preview, the user is not entitled
                    // and verticalPreviewToIndex is positive.
                    if (mFile.exists() && FulfillmentService.getService()!!.mAppConfig!!.preview_enabled && mproduct!!.interactablePreviewEnable && !mproduct!!.isEntitled && mproduct!!.verticalPreviewToIndex > 0) {
                        RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(mFragmentManager)
                        val verticalPreview = File(mFile, "verticals")
                        if (verticalPreview.exists()) {
                            // Counts verticals in the local copy from its issue.xml and verticals
                            // folder.
                            val numberOfVertical = IssueXmlParser.verticalsCountForPreview(File(mFile.toString() + "/issue.xml"), File(mFile.toString() + "/verticals"))
                            // Example: 12 local verticals with verticalPreviewToIndex 5 deletes
                            // the copy and downloads again; 5 or fewer opens the local copy at the
                            // line below the if.
                            if (numberOfVertical > mproduct!!.verticalPreviewToIndex) {
                                // Deletion comes before the network checks, so it happens on every
                                // path through this branch.
                                IssueManager.getInstance()?.deleteIssue(mproduct!!)
                                if (!NetworkUtils.isConnectionAvailable(mContext!!)) {
                                    Toast.makeText(mContext, R.string.no_internet_connection, Toast.LENGTH_LONG).show()
                                    return@downloadCase
                                }
                                // On a metered network DownloadAlertActivity asks for confirmation
                                // with the product attached, and no download starts here.
                                if (NetworkUtils.inConnectionMetered(mContext!!)) {
                                    AlertActivityInfo.Builder()
                                            .setTitle(R.string.metered_download_dialog_title)
                                            .setMessage(R.string.metered_download_dialog_text)
                                            .setPositiveButton(R.string.metered_download_dialog_positive_button)
                                            .setNegativeButton(R.string.metered_download_dialog_negative_button)
                                            .addParcelableExtra(DownloadAlertActivity.PRODUCT_KEY, mproduct!! as Parcelable)
                                            .show(mContext!!, DownloadAlertActivity::class.java)
                                    return@downloadCase
                                }
                                if (mproduct != null) {
                                    IssueManager.getInstance()!!.startDownload(mproduct!!)
                                    // An interstitial ad is shown when either ad network flag is
                                    // enabled.
                                    if (mContext!!.resources.getBoolean(R.bool.adcolony_enabled) || mContext!!.resources.getBoolean(R.bool.admarvel_enabled)) {
                                        //Show interstitial ads
                                        AlvaVexActivity.showAdsInterstitialAd()
                                    }
                                }
                                return@downloadCase
                            }
                        }
                        // Reached when the verticals folder is missing or the local copy is not
                        // larger than the preview limit.
                        openIssue(mproduct!!)
                        return@downloadCase
                    }
                }

                // Plain download path: it stops offline, asks for confirmation on metered
                // networks, and otherwise starts the download and may show an ad.
                if (!NetworkUtils.isConnectionAvailable(mContext!!)) {
                    Toast.makeText(mContext, R.string.no_internet_connection, Toast.LENGTH_LONG).show()
                    return@downloadCase
                }
                if (NetworkUtils.inConnectionMetered(mContext!!)) {
                    AlertActivityInfo.Builder()
                            .setTitle(R.string.metered_download_dialog_title)
                            .setMessage(R.string.metered_download_dialog_text)
                            .setPositiveButton(R.string.metered_download_dialog_positive_button)
                            .setNegativeButton(R.string.metered_download_dialog_negative_button)
                            .addParcelableExtra(DownloadAlertActivity.PRODUCT_KEY, mproduct!! as Parcelable)
                            .show(mContext!!, DownloadAlertActivity::class.java)
                    return@downloadCase
                }
                if (mproduct != null) {
                    IssueManager.getInstance()!!.startDownload(mproduct!!)
                    if (mContext!!.resources.getBoolean(R.bool.adcolony_enabled) || mContext!!.resources.getBoolean(R.bool.admarvel_enabled)) {
                        //Show interstitial ads
                        AlvaVexActivity.showAdsInterstitialAd()
                    }
                }
            }
            // Read: close library dialogs, hide the badge, open the issue, clear stored search
            // data, record a read value of 1 and possibly show an ad.
            2 -> {
                RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(mFragmentManager)
                removeBadge(mproduct, mbadgeView)
               openIssue(mproduct!!)

                mSharedPreferences = mContext!!.getSharedPreferences(PREFS_PAN_AMERICANO_SEARCH_FILE, Context.MODE_PRIVATE)
                mEditor = mSharedPreferences!!.edit()
                //Clear previously searched data, if any
                if (mSharedPreferences!!.contains(PREFS_PAN_AMERICANO_SEARCHED_DATA)) {
                    mEditor!!.remove(PREFS_PAN_AMERICANO_SEARCHED_DATA)
                    // commit writes synchronously, so the entry is gone before the issue screen
                    // reads preferences.
                    mEditor!!.commit()
                }
                // getInstance is called with the context before the static saveReadValue, and its
                // return value is unused.
                ClickableAreaTriggerActionState.getInstance(mContext)
                ClickableAreaTriggerActionState.saveReadValue(1)
                if (mContext!!.resources.getBoolean(R.bool.adcolony_enabled) || mContext!!.resources.getBoolean(R.bool.admarvel_enabled)) {
                    //Show interstitial ads
                    AlvaVexActivity.showAdsInterstitialAd()
                }
            }

            3 -> {
                // Any product that is neither ready nor readable while downloading gets a preview
                // event with count 1 instead of being opened.
                if ((mproduct!!.state != ProductInfo.STATE_READY && mproduct!!.state != ProductInfo.STATE_DOWNLOADING_READY_TO_READ)) {
                    val preview = IssuePreviewEvent()
                    preview.mProduct = mproduct
                    preview.mPreviewCount = 1
                    EventBus.getDefault().post(preview)
                } else {
                    if (FulfillmentService.getService()!!.mAppConfig != null) {
                        // Even a ready product gets a preview event when it is limited to an
                        // interactable preview and the user is not entitled.
                        if (FulfillmentService.getService()!!.mAppConfig!!.preview_enabled && mproduct!!.interactablePreviewEnable && !mproduct!!.isEntitled && mproduct!!.verticalPreviewToIndex > 0) {
                            val preview1 = IssuePreviewEvent()
                            preview1.mProduct = mproduct
                            preview1.mPreviewCount = 1
                            EventBus.getDefault().post(preview1)
                        } else {
                            RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(mFragmentManager)
                            openIssue(mproduct!!)
                        }
                    } else {
                        RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(mFragmentManager)
                        openIssue(mproduct!!)
                    }

                    // Search data is cleared and the read value saved for both ready sub-paths,
                    // including the preview one.
                    mSharedPreferences = mContext!!.getSharedPreferences(PREFS_PAN_AMERICANO_SEARCH_FILE, Context.MODE_PRIVATE)
                    mEditor = mSharedPreferences!!.edit()
                    //Clear previously searched data, if any
                    if (mSharedPreferences!!.contains(PREFS_PAN_AMERICANO_SEARCHED_DATA)) {
                        mEditor!!.remove(PREFS_PAN_AMERICANO_SEARCHED_DATA)
                        mEditor!!.commit()
                    }
                    ClickableAreaTriggerActionState.getInstance(mContext)
                    ClickableAreaTriggerActionState.saveReadValue(1)
                    if (mContext!!.resources.getBoolean(R.bool.adcolony_enabled) || mContext!!.resources.getBoolean(R.bool.admarvel_enabled)) {
                        //Show interstitial ads
                        AlvaVexActivity.showAdsInterstitialAd()
                    }
                }
                // The badge is hidden on every thumbnail path.
                removeBadge(mproduct, mbadgeView)
            }

            // For type 1 products with brand_no_duplicate_subscription set and a session token
            // present, the signed-in dialog replaces the subscription popup and the badge stays
            // visible. Every other case posts the popup event and hides the badge.
            4 -> if (mproduct!!.type == 1) {
                if (mContext!!.resources.getBoolean(R.bool.brand_no_duplicate_subscription)) {
                    if (FulfillmentService.getService()!!.sessionToken != null) {
                        openDisableSubscriptionApiDialog(view)

                    } else {
                        EventBus.getDefault().post(SubscriptionPopupEvent())
                        removeBadge(mproduct, mbadgeView)
                    }
                } else {
                    EventBus.getDefault().post(SubscriptionPopupEvent())
                    removeBadge(mproduct, mbadgeView)
                }
            } else {
                EventBus.getDefault().post(SubscriptionPopupEvent())
                removeBadge(mproduct, mbadgeView)
            }

            // Same rule as case 4, but posts PurchaseProductEvent for the product instead of the
            // subscription popup.
            5 -> if (mproduct!!.type == 1) {
                if (mContext!!.resources.getBoolean(R.bool.brand_no_duplicate_subscription)) {
                    if (FulfillmentService.getService()!!.sessionToken != null) {
                        openDisableSubscriptionApiDialog(view)

                    } else {
                        EventBus.getDefault().post(PurchaseProductEvent(mproduct!!))
                        removeBadge(mproduct, mbadgeView)
                    }
                } else {
                    EventBus.getDefault().post(PurchaseProductEvent(mproduct!!))
                    removeBadge(mproduct, mbadgeView)
                }
            } else {
                EventBus.getDefault().post(PurchaseProductEvent(mproduct!!))
                removeBadge(mproduct, mbadgeView)
            }

            // Wraps the product's share intent in a chooser titled from a string resource and
            // started from the clicked view's context.
            6 -> mContext!!.startActivity(Intent.createChooser(mproduct!!.getShareIntent(mContext!!), mContext!!.getResources().getString(R.string.shareactionprovider_share_with_application)))
            7 -> {
                // HTML content uses the same readiness test as the thumbnail case: a preview event
                // when not ready, otherwise openHTMLContent.
                if ((mproduct!!.state != ProductInfo.STATE_READY && mproduct!!.state != ProductInfo.STATE_DOWNLOADING_READY_TO_READ)) {
                    val preview2 = IssuePreviewEvent()
                    preview2.mProduct = mproduct
                    preview2.mPreviewCount = 1
                    EventBus.getDefault().post(preview2)
                } else {
                    RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(mFragmentManager)
                    openHTMLContent(mproduct!!)
                }
            }


            // PDF content follows the same readiness rule and opens through openPDFContent.
            8 -> if ((mproduct!!.state != ProductInfo.STATE_READY && mproduct!!.state != ProductInfo.STATE_DOWNLOADING_READY_TO_READ)) {
                val preview3 = IssuePreviewEvent()
                preview3.mProduct = mproduct
                preview3.mPreviewCount = 1
                EventBus.getDefault().post(preview3)
            } else {
                RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(mFragmentManager)
                openPDFContent(mproduct!!)
            }
            9 ->

                if ((mproduct!!.state != ProductInfo.STATE_READY && mproduct!!.state != ProductInfo.STATE_DOWNLOADING_READY_TO_READ)) {
                    val preview4 = IssuePreviewEvent()
                    preview4.mProduct = mproduct
                    preview4.mPreviewCount = 1
                    EventBus.getDefault().post(preview4)
                } else {
                    RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(mFragmentManager)
                    // Video content starts MediaActivity on the data folder inside the issue
                    // directory; this needs mActivity to be non-null.
                    val intent = Intent(mActivity, MediaActivity::class.java)
                    intent.putExtras(MediaActivity.createBundle(mproduct!!.issueDirectory + "/data"))
                    mActivity!!.startActivity(intent)
                }

            10 ->

                if ((mproduct!!.state != ProductInfo.STATE_READY && mproduct!!.state != ProductInfo.STATE_DOWNLOADING_READY_TO_READ)) {
                    val preview5 = IssuePreviewEvent()
                    preview5.mProduct = mproduct
                    preview5.mPreviewCount = 1
                    EventBus.getDefault().post(preview5)
                } else {
                    RemoveAllLibraryFoldersFragments.dismissAllLibraryDialogs(mFragmentManager)
                    openGridContent(mproduct!!)
                }
            else -> {
            }
        }

        // Every code except 3 counts as an app-rater event, including unknown codes and branches
        // that stopped early, but only when the activity is an AlvaVexActivity.
        if (callingFrom != 3) {
            if (mActivity is AlvaVexActivity) {
                AppRater.getInstance(mActivity as AlvaVexActivity).incrementEventHit()
            }
        }
    }

    /**
     * Records a purchase-start analytics row. Type 0 gets the paid-issue event and type 1 the
     * subscription event; other types and a null product record nothing. It writes with mContext,
     * so a click must have set it.
     */
    fun savePurchaseStartAnalytics(product: ProductInfo?) {
        product?.let {
            if (product.type == 0) {
                val mEvent = IssueEvents()
                mEvent.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Paid issue purchase start")
                mEvent.price = product.price
                mEvent.currency = product.currencyCode
                // analytics_type follows productType, not type. For example, a type 0 product with
                // productType "subscriptions-api" is still logged as "subscription".
                if (product.productType.equals("subscriptions-api", ignoreCase = false)) {
                    mEvent.analytics_type = "subscription"
                } else
                    mEvent.analytics_type = "issue"
                mEvent.product_id = product.id.toString()
                PushEventInDB.getInstance().insertInDB(mContext, mEvent)
            }
            if (product.type == 1) {
                val mEvent = IssueEvents()
                mEvent.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Subscription purchase start")
                mEvent.price = product.price
                mEvent.currency = product.currencyCode
                if (product.productType.equals("subscriptions-api", ignoreCase = false)) {
                    mEvent.analytics_type = "subscription"
                } else
                    mEvent.analytics_type = "issue"
                mEvent.product_id = product.id.toString()
                PushEventInDB.getInstance().insertInDB(mContext, mEvent)
            }
        }
    }

    /**
     * Shown instead of subscribe or purchase when a session token exists. It is not cancelable, so
     * only its single button closes it.
     */
    fun openDisableSubscriptionApiDialog(view: View) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(view.context)
        builder.setTitle(view.context.resources.getString(R.string.title_subscription_signed_in))
                .setMessage(view.context.resources.getString(R.string.message_subscription_signed_in))
                .setCancelable(false)
                .setPositiveButton(view.context.resources.getString(R.string.button_subscription_signed_in),
                        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })

        //showing the dialog
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Hides the badge if one is given, and always posts RemoveBadgeEvent, even when both the view
     * and the product are null.
     */
    fun removeBadge(product: ProductInfo?, badgeView: View?) {
        badgeView?.visibility = View.GONE
        val badge = RemoveBadgeEvent()
        badge.product = product
        EventBus.getDefault().post(badge)
    }

    /**
     * Its init copies the constructor values into the object's shared fields, so merely creating a
     * listener replaces the state of any pending action. Most subclasses write the fields again in
     * onClick, so the tapped listener's values are the ones in place at dispatch.
     */
    abstract class BaseClickListener(internal var product: ProductInfo?, internal var badgeView: View?, internal var fragmentManager: FragmentManager?) : View.OnClickListener {

        init {
            mproduct = product
            mbadgeView = badgeView
            mFragmentManager = fragmentManager
        }
    }

    /**
     * Holds a non-null product and an optional badge view for checkbox listeners.
     */
    abstract class BaseCheckedChangeListener(internal var product: ProductInfo, internal var badgeView: View?) : CompoundButton.OnCheckedChangeListener

    /**
     * The product is force-unwrapped in the constructor, so passing null throws when the listener
     * is created.
     */
    class FavoriteCheckedChangeListener(product: ProductInfo?, badgeView: View?, internal var mFavoriteCallbacks: FavoriteCallbacks) : BaseCheckedChangeListener(product!!, badgeView) {

        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            // Type 1 products are ignored, and their badge is left as it is.
            if (product.type == 1) return
            // The directory key is storagePath joined directly to the product id, with no
            // separator added.
            val mmibdirectory = FulfillmentService.getService()!!.storagePath + product.id.toString()
            if (isChecked) {
                // null.toString() yields the text "null", which is passed as the second argument
                // to both callbacks. The ready flag is true only in STATE_READY.
                mFavoriteCallbacks.onFavoriteAdded(mmibdirectory, null.toString(), product.title!!, 0, 1, product.contentType, product.state == ProductInfo.STATE_READY, product.readMibBackwards)
            } else {
                mFavoriteCallbacks.onFavoriteRemoved(mmibdirectory, null.toString())
            }
            removeBadge(product, badgeView)
        }
    }

    /**
     * Opens an issue in up to three steps. If a .mib archive exists at storagePath plus id, it
     * posts DecompressIssueEvent and stops. Otherwise it posts LoadNewMIBEvent when the issue
     * directory is set. It then saves preview limits for preview-restricted products.
     */
    fun openIssue(product: ProductInfo) {

        val tmpmmibdirectory = FulfillmentService.getService()!!.storagePath + product.id.toString() + ".mib"
        val tmpFile = File(tmpmmibdirectory)
        if (tmpFile.exists()) {
            EventBus.getDefault().post(DecompressIssueEvent(tmpFile.path, null))
            return
        }

        if (!TextUtils.isEmpty(product.issueDirectory)) {
            //open the successfully decompressed issue
            val event = LoadNewMIBEvent()
            event.setMMIBPath(product.issueDirectory)
            event.setMUrl(product.contentUrl)
            if (product.readMibBackwards) {
                // For backwards reading the start vertical is the vertical count in issue.xml; for
                // example, 8 verticals means start value 8.
                event.setMStartVertical(IssueXmlParser.getVerticalsCount(File(product.issueDirectory + "/issue.xml")))
                event.setMReadMibBackwards(product.readMibBackwards)
            }
            EventBus.getDefault().post(event)
        }

        // This runs even when the issue directory is empty, but not after the archive early return
        // above.
        if (FulfillmentService.getService()!!.mAppConfig != null) {
            if (FulfillmentService.getService()!!.mAppConfig!!.preview_enabled && product.interactablePreviewEnable && !product.isEntitled && product.verticalPreviewToIndex > 0) {
                // Passes null as the context when no click has set mContext.
                val productVerticalIndex = PreviewProductSharedPreferences(mContext?.applicationContext)
                productVerticalIndex.setProductId(product.id)
                productVerticalIndex.setProductEntitled(product.isEntitled)
                productVerticalIndex.setProductPreview(product.interactablePreviewEnable)
                productVerticalIndex.setPreviewEnabled(FulfillmentService.getService()!!.mAppConfig!!.preview_enabled)
                productVerticalIndex.setProductVerticalIndex(product.verticalPreviewToIndex)
            }
        }
    }

    /**
     * Posts OpenPdfContent when a file or folder named after the product id exists under
     * storagePath and an activity is known. Otherwise it falls back to LoadNewMIBEvent when the
     * issue directory is set, and does nothing if neither holds.
     */
    fun openPDFContent(product: ProductInfo) {
        val pdfmmibdirectory = FulfillmentService.getService()!!.storagePath + product.id.toString()

        val pdfFile = File(pdfmmibdirectory)
        if (pdfFile.exists() && mActivity != null) {
            val event1 = OpenPdfContent(mActivity!!.resources.getString(R.string.pdf_content), pdfFile.path, product.title!!, 0, false)
            EventBus.getDefault().post(event1)
            return
        }

        if (!TextUtils.isEmpty(product.issueDirectory)) {
            //open the successfully decompressed issue
            val event = LoadNewMIBEvent()
            event.setMMIBPath(product.issueDirectory)
            event.setMUrl(product.contentUrl)
            EventBus.getDefault().post(event)
        }
    }

    /**
     * Opens index.html under the product folder as a file URL when it exists and an activity is
     * known; otherwise it falls back to LoadNewMIBEvent like the PDF opener.
     */
    fun openHTMLContent(product: ProductInfo) {
        val zipmmibdirectory = hTMLContentPath(product)
        val zipFile = File(zipmmibdirectory)
        if (zipFile.exists() && mActivity != null) {
            val event = OpenHtmlContentEvent(mActivity!!.resources.getString(R.string.non_mib_content_title), "file://" + hTMLContentPath(product), false)
            EventBus.getDefault().post(event)
            return
        }

        if (!TextUtils.isEmpty(product.issueDirectory)) {
            //open the successfully decompressed issue
            val event = LoadNewMIBEvent()
            event.setMMIBPath(product.issueDirectory)
            event.setMUrl(product.contentUrl)
            EventBus.getDefault().post(event)
        }
    }

    /**
     * With storagePath "/data/files/" and id 42 this yields "/data/files/42/index.html"; the
     * separator before the id comes only from storagePath.
     */
    fun hTMLContentPath(product: ProductInfo): String {
        return FulfillmentService.getService()!!.storagePath + product.id.toString() + "/index.html"

    }

    /**
     * Posts OpenGridContent for the product folder under storagePath when it exists and an
     * activity is known; otherwise it falls back to LoadNewMIBEvent when the issue directory is
     * set.
     */
    fun openGridContent(product: ProductInfo) {
        val zipmmibdirectory = FulfillmentService.getService()!!.storagePath + product.id.toString()

        val zipFile = File(zipmmibdirectory)
        if (zipFile.exists() && mActivity != null) {
            val event = OpenGridContent(mActivity!!.resources.getString(R.string.grid_content), zipFile.path, false)
            EventBus.getDefault().post(event)
            return
        }

        if (!TextUtils.isEmpty(product.issueDirectory)) {
            //open the successfully decompressed issue
            val event = LoadNewMIBEvent()
            event.setMMIBPath(product.issueDirectory)
            event.setMUrl(product.contentUrl)
            EventBus.getDefault().post(event)
        }
    }
}
