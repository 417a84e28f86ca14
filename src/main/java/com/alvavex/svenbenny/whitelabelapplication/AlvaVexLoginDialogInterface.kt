/*
 * Shows a non-cancelable login dialog whose WebView loads a login page built from the server base
 * URL, the brand id and the device's hardware id. init must run first: it fills every field, wires
 * a WebViewClient and a WebChromeClient, applies the WebView settings, and only then loads the URL
 * and shows the dialog. The WebViewClient hides the loading spinner, reacts to the exit-login flag
 * in LoginPreferences by closing the dialog and then either deleting local issues or posting a
 * search-page event, and offers a retry alert when a load fails. onPause and onDestroy close both
 * dialogs, and callers share one lazily created instance.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

import com.alvavex.svenbenny.mibkit.events.SearchPageEvent
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.mibkit.utils.AlvavexWebViewClient

import de.greenrobot.event.EventBus

class AlvaVexLoginDialogInterface {

    private var mDialog: Dialog? = null
    private  var mAlertDialog: AlertDialog? = null
    private  var mActivity: Activity? = null
    private  var mWebView: WebView? = null
    private  var mLoginUrl: String? = null
    private  var mLoginPreferences: LoginPreferences? = null
    private  var mAlvaVexLoginUrl: AlvaVexLoginUrl? = null
    /**
     * True when either store's single-issue flag is set; it decides which branch onPageFinished
     * takes after the exit-login flag is seen.
     */
    private  var mSingleIssue: Boolean = false

    /**
     * Does all setup and shows the dialog in one pass; until it has run, onPause and onDestroy
     * find null dialogs and do nothing.
     */
    fun init(activity: Activity) {
        this.mActivity = activity
        mDialog = Dialog(mActivity!!, R.style.LoginDialogStyle)
        // Resize mode lets the window shrink for the soft keyboard, so the page's input fields are
        // not hidden behind it.
        mDialog!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // With both cancel paths off, the dialog closes only through the exit-login flag in
        // onPageFinished or through onPause and onDestroy.
        mDialog!!.setCancelable(false)
        mDialog!!.setCanceledOnTouchOutside(false)
        mDialog!!.setContentView(R.layout.login_dialog)
        mSingleIssue = (mActivity!!.resources.getBoolean(R.bool.is_single_issue_app_google)
                || mActivity!!.resources.getBoolean(R.bool.is_single_issue_app_amazon))
        mLoginPreferences = LoginPreferences(mActivity!!)
        mAlvaVexLoginUrl = AlvaVexLoginUrl(mActivity!!)

        val params = HashMap<String,String>()
        val brandId = mActivity!!.resources.getString(R.string.brand_id)
        params.put("brand_id", brandId)
        val deviceId = mLoginPreferences!!.deviceId
        params.put("hardware_id", deviceId)

        // The page path is appended to the server base before MIBUtils adds the brand_id and
        // hardware_id entries, so both values go into the request for the first page.
        mLoginUrl = MIBUtils.addPostEntriesToUrl(mAlvaVexLoginUrl!!.getLoginUrl() + LOGIN_INITIAL_PAGE, params)

        mWebView = mDialog!!.findViewById<WebView>(R.id.login_dialog_webview) as WebView
        mWebView!!.setBackgroundColor(mActivity!!.resources.getColor(android.R.color.white))

        val loadingProgressBar = mDialog!!.findViewById<ProgressBar>(R.id.login_dialog_loading_progress) as ProgressBar

        mWebView!!.setWebViewClient(object : AlvavexWebViewClient(mActivity, 0, -1, null) {
            // Holds the last load event. A page that finishes after shouldOverrideUrlLoading was
            // called keeps the spinner visible, so it hides only once a load finishes with no
            // redirect in between.
            private var webViewPreviousState: Int = 0
            private val PAGE_STARTED = 0x1
            private val PAGE_REDIRECTED = 0x2

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                webViewPreviousState = PAGE_STARTED
            }

            override fun shouldOverrideUrlLoading(view: WebView, urlNewString: String): Boolean {
                webViewPreviousState = PAGE_REDIRECTED
                return super.shouldOverrideUrlLoading(view, urlNewString)
            }

            override fun onPageFinished(view: WebView, url: String) {

                if (webViewPreviousState == PAGE_STARTED) {
                    loadingProgressBar.visibility = View.GONE
                }

                // The flag is cleared before acting on it, so a later page finish in the same
                // dialog doesn't repeat the dismissal or the cleanup.
                if (mLoginPreferences!!.exitLogin) {
                    mLoginPreferences!!.saveExitLogin(false)
                    if (mDialog != null && mDialog!!.isShowing()) {
                        mDialog!!.dismiss()
                    }

                    if (!mSingleIssue) {
                        if (mActivity!!.resources.getBoolean(R.bool.app_enable_initial_page)) {

                            // Without a session, downloaded issues are removed once access was revoked
                            if (mLoginPreferences!!.sessionToken == null || mLoginPreferences!!.sessionToken!!.length <= 0) {

                                // Deletion runs only when the revoke flag is set, and that flag is
                                // cleared first, so issues are removed at most once per flag.
                                if (mLoginPreferences!!.revokeIssues) {
                                    mLoginPreferences!!.saveRevokeIssues(false)
                                    val localProducts = IssueManager.getInstance()!!.localProducts
                                    // The loop runs over this ArrayList copy, so deleting issues
                                    // does not change the list being iterated.
                                    val productList = ArrayList<ProductInfo>(localProducts!!)

                                    if (productList.size > 0) {
                                        for (product in productList) {
                                            IssueManager.getInstance()!!.deleteIssue(product)
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (mActivity!!.resources.getBoolean(R.bool.app_enable_initial_page)) {
                            // Single-issue apps post a SearchPageEvent with show set only when a
                            // non-empty session token exists, meaning the login succeeded.
                            if (mLoginPreferences != null && (mLoginPreferences!!.sessionToken != null && mLoginPreferences!!.sessionToken!!.length > 0)) {
                                val showEvent = SearchPageEvent()
                                showEvent.show = true
                                EventBus.getDefault().post(showEvent)
                            }
                        }
                    }
                }
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                // Loading a blank page replaces the WebView's error page while the alert is shown.
                mWebView!!.loadUrl("about:blank")
                mAlertDialog = AlertDialog.Builder(mActivity).create()
                mAlertDialog!!.setTitle(mActivity!!.resources.getString(R.string.no_internet_dialog_error_title))
                mAlertDialog!!.setCancelable(false)
                mAlertDialog!!.setCanceledOnTouchOutside(false)
                mAlertDialog!!.setMessage(mActivity!!.resources.getString(R.string.no_internet_dialog_error_message))
                // The retry button reloads the original login URL, including its parameters, and
                // closes the alert; since the alert can't be cancelled, this button is the only
                // way out of it.
                mAlertDialog!!.setButton(AlertDialog.BUTTON_POSITIVE, mActivity!!.getResources().getString(R.string.no_internet_dialog_error_button), object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, which: Int) {
                        mWebView!!.loadUrl(mLoginUrl)
                        di.dismiss()
                    }
                })
                mAlertDialog!!.show()
                super.onReceivedError(view, errorCode, description, failingUrl)
            }

        })

        mWebView!!.setWebChromeClient(object : WebChromeClient() {
            override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
                super.onShowCustomView(view, callback)
                // The login URL is also handed to any activity that handles ACTION_VIEW, in
                // addition to the base call.
                mActivity!!.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mLoginUrl)))
            }
        })

        val settings = mWebView!!.settings
        // When this resource flag is set, the page starts at 100% scale and is laid out with a
        // wide viewport zoomed out to fit.
        if (mActivity!!.resources.getBoolean(R.bool.override_zoom_in_web_activity)) {
            mWebView!!.setInitialScale(100)
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
        }
        settings.javaScriptEnabled = true
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.setSupportZoom(true)
        settings.allowFileAccess = true
        settings.domStorageEnabled = true

        // Loading starts before the dialog is shown, so the spinner is already visible when the
        // dialog appears.
        mWebView!!.loadUrl(mLoginUrl)
        mDialog!!.show()
    }

    fun onPause() {
        // Both dialogs are closed here, but the fields keep their references, so a later onDestroy
        // only checks isShowing again.
        if (mDialog != null && mDialog!!.isShowing()) {
            mDialog!!.dismiss()
        }
        if (mAlertDialog != null && mAlertDialog!!.isShowing()) {
            mAlertDialog!!.dismiss()
        }
    }

    fun onDestroy() {
        if (mDialog != null && mDialog!!.isShowing()) {
            mDialog!!.dismiss()
        }
        if (mAlertDialog != null && mAlertDialog!!.isShowing()) {
            mAlertDialog!!.dismiss()
        }
    }

    companion object {

        private val LOGIN_INITIAL_PAGE = "initial_page"

        /**
         * Volatile makes the instance written inside the lock visible to threads that take the
         * unlocked first check.
         */
        @Volatile
        private var sInterface: AlvaVexLoginDialogInterface? = null

        @JvmStatic
        fun getInstance() = instance

        /**
         * The JvmName avoids a JVM signature clash between this property's getter and the
         * getInstance function above.
         */
        @get:JvmName("instanceProperty")
        val instance: AlvaVexLoginDialogInterface?
            get() {
                // Double-checked locking: the outer check skips the lock once the instance exists,
                // and the inner check stops two threads from each creating one.
                if (sInterface == null) {
                    synchronized(AlvaVexLoginDialogInterface::class.java) {
                        if (sInterface == null) {
                            sInterface = AlvaVexLoginDialogInterface()
                        }
                    }
                }
                return sInterface
            }
    }
}
