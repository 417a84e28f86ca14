/*
 * Shows an account web page inside a WebView and reacts to the custom-scheme URLs that page
 * navigates to. initWebView builds the first request by appending session, device, brand and
 * optional promotion parameters as a query string. MyAccountWebViewClient catches submit, login,
 * logout and close URLs. It reloads the page with new parameters, stores or clears the fulfillment
 * session token, refreshes the issue list and switches to the issues screen. The user agent is
 * switched to the fulfillment service's before each load and restored in onPageFinished. A
 * shared-preferences flag makes the initial_launch parameter go out only until the view has loaded
 * once.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import com.google.gson.Gson
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.fragments.BaseWebFragment
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R

import de.greenrobot.event.EventBus

import java.io.File
import java.util.regex.Pattern

import org.json.JSONException
import org.json.JSONObject

/**
 * My Account Fragment shows the account web view and handles login, logout and promo code submission
 */
class MyAccountFragment : BaseWebFragment() {
    /**
     * User agent read in initWebView just before it is overwritten; onPageFinished puts it back
     * after every load, so only the service requests carry the fulfillment agent.
     */
    private var mOriginalUserAgent: String? = null
    /**
     * Assigned only in the login branch when promotion data exists and never cleared, so a later
     * login without promotion data still shows the earlier message.
     */
    private var mpromoMessage: String? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        changeActionBar(R.string.myaccount_title)
        setHasOptionsMenu(true)
        // Throws if the fragment is created without a parent container.
        val view = inflateView(R.layout.myaccount_fragment, container!!, false)
        // Must be set before initWebView, which reads the view through mWebView!!.
        mWebView = view.findViewById(R.id.myaccount_webview) as WebView
        initWebView()
        return view
    }

    override fun initWebView() {
        super.initWebView()
        // switch to the fulfillment service's user agent
        mOriginalUserAgent = mWebView!!.settings.userAgentString
        mWebView!!.settings.userAgentString = FulfillmentService.Companion.service!!.userAgent
        // Without a config nothing is loaded and the shown flag at the end stays unset.
        if (mAppConfig == null) {
            return
        }
        // add parameters to myaccount view URL
        val myaccountViewUrl = mAppConfig!!.myAccountViewUrl
        // Values may be null; addPostEntriesToUrl writes a null value as an empty parameter, e.g.
        // session_token=.
        val postEntries = HashMap<String, String?>()
        postEntries.put(SESSION_TOKEN_KEY, FulfillmentService.Companion.service!!.sessionToken)
        postEntries.put(DEVICE_ID, FulfillmentService.Companion.service!!.deviceId)
        // Brand id is added only while the fragment is attached to an application.
        activity?.application?.let { postEntries.put(BRAND_ID, it.getString(R.string.brand_id)) }
        // Requires a promotion entry under subscription_api in the serialized config, not just a
        // non-null promotionCode.
        if (checkPromotionData()) {
            postEntries.put(PROMO_CODE, mAppConfig!!.promotionCode!!)
        }

        // sets the initial launch option if the view has not been shown before
        if (mAppConfig!!.isMyAccountViewInitialLaunch) {
            // With the option on, initial_launch=1 is sent only while the preference flag is still
            // false.
            if (!hasBeenShown(activity!!)) {
                postEntries.put(INITIAL_LAUNCH_KEY, "1")
            }
        }

        // make service call
        mWebView!!.loadUrl(addPostEntriesToUrl(myaccountViewUrl, postEntries))
        // Set on every load that reaches here, even when the initial-launch option is off, so
        // turning the option on later sends no initial_launch.
        activity!!.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putBoolean(HAS_BEEN_SHOWN_KEY, true).apply()
    }

    override fun createWebViewClient(): WebViewClient? {
        return MyAccountWebViewClient()
    }

    private fun addPostEntriesToUrl(url: String?, postEntries: Map<String, String?>): String? {
        if (postEntries.isEmpty()) {
            return url
        }
        if (url == null) {
            return null
        }
        var queryStr: String? = if (url!!.contains("?") && !url!!.endsWith("&")) "&" else "?"
        for (entry in postEntries.entries) {
            val key = entry.key
            val value = entry.value
            // Inserts a separator between pairs but never right after the leading ? or &.
            if (!queryStr!!.endsWith("&") && !queryStr!!.endsWith("?")) {
                queryStr += "&"
            }
            queryStr += key + "=" + (value ?: "")
        }
        return url + queryStr
    }

    private fun showLoginSuccessAlertDialog() {
        val builder = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
        builder.setTitle(getResources().getString(R.string.brand_app_name))
        builder.setMessage(mpromoMessage)
        builder.setPositiveButton(getString(android.R.string.ok), DismissOnClickListener.dismissListener)
        builder.create().show()
    }

    /**
     * Serializes the config with Gson and inspects the JSON, so the check depends on the
     * serialized field names. A parse failure is logged and counts as no promotion.
     */
    private fun checkPromotionData(): Boolean {
        val gson = Gson()
        val json = gson.toJson(mAppConfig)
        try {
            val jsonObject = JSONObject(json)
            if (jsonObject.has("subscription_api")) {
                val subscriptionObj = jsonObject.getJSONObject("subscription_api")
                return subscriptionObj.has("promotion")
            }
        } catch (e: JSONException) {
            LogUtils.e(LOG_TAG, e.message)
        }
        return false
    }

    /**
     * Records a my-account view event in the local analytics table each time the fragment's
     * activity is created.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val appEvent = AppEvents()
        appEvent.setAnalytics_event_id(AlvaVexAnalyticsEvents().getEventId("View menu my_account"))
        PushEventInDB.getInstance().insertInDB(activity, appEvent)
    }

    /**
     * The Webview client for this WebFragment
     */
    protected inner class MyAccountWebViewClient : BaseWebViewClient() {
        /**
         * Returning true keeps the WebView from loading the custom-scheme URL itself. URLs that
         * match no prefix go to the base client.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.startsWith(SUBMIT_URL)) {
                if (mAppConfig == null) {
                    return false
                }
                val promoCodeMatcher = sPromoCodePattern.matcher(url)
                if (!promoCodeMatcher.matches()) {
                    return false
                }
                val promoCode = promoCodeMatcher.group(1)
                // open authentication URL in my account view
                val postEntries = HashMap<String, String>()
                // Unlike initWebView, this throws if the service has no session token.
                postEntries.put(SESSION_TOKEN_KEY, FulfillmentService.Companion.service!!.sessionToken!!)
                postEntries.put(DEVICE_ID, FulfillmentService.Companion.service!!.deviceId)
                postEntries.put(BRAND_ID, getString(R.string.brand_id))
                // The code typed on the page goes out as code, separate from the configured
                // promo_code.
                postEntries.put(PR_CODE, promoCode)

                if (this@MyAccountFragment.checkPromotionData()) {
                    postEntries.put(PROMO_CODE, this@MyAccountFragment.mAppConfig!!.promotionCode!!)
                }

                // Reset so this request goes out with the service agent; onPageFinished restores
                // the original afterwards.
                mWebView!!.settings.userAgentString = FulfillmentService.Companion.service!!.userAgent
                val myaccountViewUrl = mAppConfig!!.myAccountViewUrl
                mWebView!!.loadUrl(addPostEntriesToUrl(myaccountViewUrl, postEntries))
                return true
            } else if (url.startsWith(LOGIN_URL)) {
                if (mAppConfig == null) {
                    return false
                }
                val sessionTokenMatcher = sSessionTokenPattern.matcher(url)
                if (!sessionTokenMatcher.matches()) {
                    return false
                }
                val sessionToken = sessionTokenMatcher.group(1)
                // open authentication URL in my account view
                val postEntries = HashMap<String, String>()
                // The token comes from the URL, because the service is not updated until after the
                // reload below.
                postEntries.put(SESSION_TOKEN_KEY, sessionToken)
                postEntries.put(DEVICE_ID, FulfillmentService.Companion.service!!.deviceId)
                activity?.application?.let { postEntries.put(BRAND_ID, it.getString(R.string.brand_id)) }

                if (this@MyAccountFragment.checkPromotionData()) {
                    postEntries.put(PROMO_CODE, this@MyAccountFragment.mAppConfig!!.promotionCode!!)
                    mpromoMessage = this@MyAccountFragment.mAppConfig!!.promotionMessage
                }

                mWebView!!.settings.userAgentString = FulfillmentService.Companion.service!!.userAgent
                val myaccountViewUrl = mAppConfig!!.myAccountViewUrl
                mWebView!!.loadUrl(addPostEntriesToUrl(myaccountViewUrl, postEntries))
                // login the user
                mFulfillmentBinder!!.service.setSessionToken(sessionToken)
                // refresh the subscription level and update UI to reflect new settings
                val issues = IssueManager.getInstance()!!
                        .productList

                // for preview enabled apps, delete downloaded previews of issues that are not entitled
                for (pi in issues) {
                    // Deletes only when previews are enabled in the service config, the issue has
                    // an interactable preview, is not entitled, has a preview index above zero,
                    // and its directory exists on disk.
                    if ((mFulfillmentBinder!!.service.getMAppConfig() != null) && mFulfillmentBinder!!.service
                            .getMAppConfig()!!
                            .preview_enabled &&
                            pi.interactablePreviewEnable &&
                            !pi.isEntitled &&
                            pi.verticalPreviewToIndex > 0) {
                        val issueDir = pi.issueDirectory
                        if (File(issueDir).exists()) {
                            // The state is reset before deleteIssue so the issue is offered for
                            // download again.
                            pi.state = ProductInfo.Companion.STATE_READY_TO_DOWNLOAD
                            IssueManager.getInstance()!!.deleteIssue(pi)
                        }
                    }
                }

                // Cleared and rebuilt so entitlements reflect the new session.
                IssueManager.getInstance()!!.clearProducts()
                IssueManager.getInstance()!!.updateProductList(false)
                EventBus.getDefault().post(SwitchFragmentEvent(resources.getString(R.string.issues_title)))
                // The dialog appears only for a non-empty promotion message.
                if (mpromoMessage != null && mpromoMessage!!.length > 0) {
                    this@MyAccountFragment.showLoginSuccessAlertDialog()
                }

                val appEvent = AppEvents()
                appEvent.setAnalytics_event_id(AlvaVexAnalyticsEvents().getEventId("Login"))
                PushEventInDB.getInstance().insertInDB(activity, appEvent)

                return true
            } else if (url.startsWith(LOGOUT_URL)) {
                // log the user out
                mFulfillmentBinder!!.service.setSessionToken(null)
                for (pi in IssueManager.getInstance()!!.productList) {
                    // downloadable issues become purchasable again
                    if (pi.type == 0 && pi.state == ProductInfo.Companion.STATE_READY_TO_DOWNLOAD) {
                        pi.state = ProductInfo.Companion.STATE_READY_TO_PURCHASE
                    }
                }
                IssueManager.getInstance()!!.clearProducts()
                IssueManager.getInstance()!!.updateProductList(false)
                // reset user agent to the fulfillment service's
                mWebView!!.settings.userAgentString = FulfillmentService.Companion.service!!.userAgent

                val appEvent = AppEvents()
                appEvent.setAnalytics_event_id(AlvaVexAnalyticsEvents().getEventId("Logout"))
                PushEventInDB.getInstance().insertInDB(activity, appEvent)
                EventBus.getDefault().post(SwitchFragmentEvent(resources.getString(R.string.issues_title)))
            }
            // Also reached after the logout branch, which then falls through to the base client's
            // handling. A close URL switches to the issues screen without loading anything.
            if (url.startsWith(CLOSE_URL)) {
                // close webview
                EventBus.getDefault().post(SwitchFragmentEvent(resources.getString(R.string.issues_title)))
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }

        /**
         * Runs after every finished page, including ones that loaded without a user-agent switch.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // reset user agent back to the original one after the URL for the service call loaded
            mWebView!!.settings.userAgentString = mOriginalUserAgent
        }
    }

    companion object {

        /**
         * The preferences file holds only the flag that controls initial_launch.
         */
        private val PREFS_FILE = "MyAccountFragment"
        private val HAS_BEEN_SHOWN_KEY = "has_been_shown"
        private val INITIAL_LAUNCH_KEY = "initial_launch"

        private val LOG_TAG = "MyAccountFragment"
        private val SESSION_TOKEN_KEY = "session_token"
        private val DEVICE_ID = "hardware_id"
        private val BRAND_ID = "brand_id"
        private val PROMO_CODE = "promo_code"
        private val PR_CODE = "code"
        private val LOGIN_URL = "alvavex://myaccountview/login/"
        private val LOGOUT_URL = "alvavex://myaccountview/logout"
        private val CLOSE_URL = "alvavex://myaccountview/close"
        private val SUBMIT_URL = "alvavex://myaccountview/submit/"
        // alvavex://myaccountview/login/session_token
        private val sSessionTokenPattern = Pattern.compile("^" + LOGIN_URL + "(.+)$")
        // alvavex://myaccountview/submit/promo_code
        private val sPromoCodePattern = Pattern.compile("^" + SUBMIT_URL + "(.+)$")

        /**
         * Returns false until initWebView has loaded the view once with a config; it is read by
         * the fragment before that write happens.
         */
        fun hasBeenShown(c: Context): Boolean {
            val sp = c.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            return sp.getBoolean(HAS_BEEN_SHOWN_KEY, false)
        }
    }
}
