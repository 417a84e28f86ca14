package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.view.KeyEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.HeaderViewListAdapter
import android.widget.RelativeLayout
import com.facebook.CallbackManager
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.analytics.AnalyticsManager
import com.alvavex.svenbenny.applib.analytics.FacebookAnalyticsHandler
import com.alvavex.svenbenny.applib.analytics.FlurryHandler
import com.alvavex.svenbenny.applib.analytics.GoogleAnalyticsHandler
import com.alvavex.svenbenny.applib.analytics.LocalyticsHandler
import com.alvavex.svenbenny.applib.analytics.OmnitureHandler
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.whitelabelapplication.analytics.FirebaseAnalyticsHandler
import com.alvavex.svenbenny.whitelabelapplication.analytics.OmnitureUpdateHandler
import com.alvavex.svenbenny.whitelabelapplication.events.DecompressIssueEvent
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.SubscriptionsFragment
import com.twitter.sdk.android.core.identity.TwitterLoginButton
import de.greenrobot.event.EventBus
import java.io.File
import java.util.HashMap
import kotlin.Triple

open class WhiteLabelActivity : AlvaVexActivity() {

    private var navigationDrawerItems: Int = 0

    private var liveWindowName: String? = null
    private var isFragmentWithNavigationDrawer = false
    private var mState = false

    private var currentProcessId: Int? = 0
    /**
     * LoginPreferences object to save session token
     */
    private var mLoginPreferences: LoginPreferences? = null
    private var socialLoginLayout: RelativeLayout? = null
    private var socialLoginLoadingLayout: RelativeLayout? = null
    private var twitterLoginButton: TwitterLoginButton? = null
    private var fbCallbackManager: CallbackManager? = null

    internal fun initAnalytics() {
        val isSingleIssueApp = isSingleIssueAppAmazon || isSingleIssueAppGoogle
        val config = mFulfillmentBinder?.service?.mAppConfig ?: return
        userConsentForDataCollection
                .subscribe({ isConsentGiven ->
                    if (isConsentGiven) {
                        val analyticsHandlers = debugAnalyticsHandlers

                        if (config.localyticsKey != null) {
                            analyticsHandlers.add(LocalyticsHandler(applicationContext, config.localyticsKey!!, config.localyticsSenderId, config.localyticsPushEnabled))
                        }

                        if (config.omnitureKey != null && !isConfigJsonExists && !isOmniture4xEnabled) {
                            analyticsHandlers.add(OmnitureHandler(applicationContext, config.omnitureKey!!, config.omnitureTrackingServer!!, config.isOmnitureOfflineReportingEnabled))
                        }

                        if (config.flurryKey != null) {
                            analyticsHandlers.add(FlurryHandler(applicationContext, config.flurryKey!!))
                        }

                        if (config.googleAnalyticsKey != null) {
                            analyticsHandlers.add(GoogleAnalyticsHandler(applicationContext, config.googleAnalyticsKey!!))
                            sendCampaignData(config.googleAnalyticsKey)
                        }

                        if (isConfigJsonExists && isOmniture4xEnabled) {
                            analyticsHandlers.add(OmnitureUpdateHandler(applicationContext))
                        }

                        if (resources.getBoolean(R.bool.fcm_json_enabled) && config.localyticsKey == null && config.omnitureKey == null
                                && config.flurryKey == null && config.googleAnalyticsKey == null) {
                            analyticsHandlers.add(FirebaseAnalyticsHandler(this as Activity))
                        }

                        if (mFacebookEnabled && mFacebookApiKey != null && mFacebookApiKey!!.isNotEmpty()) {
                            analyticsHandlers.add(FacebookAnalyticsHandler(this as Activity, mFacebookApiKey!!))
                        }

                        AnalyticsManager.getInstance()?.initialize(analyticsHandlers)

                    }
                }, { })

        val inclusiveIssueSharedPreferences = getSharedPreferences(INCLUSIVE_ISSUE_PREFERENCES, Context.MODE_PRIVATE)
        if (config.inclusive_issue_id != 0 && !isSingleIssueApp && inclusiveIssueSharedPreferences.getBoolean(INCLUSIVE_ISSUE_FIRST_OPEN, true)) {
            inclusiveIssueSharedPreferences.edit().putBoolean(INCLUSIVE_ISSUE_FIRST_OPEN, false).apply()
            InclusiveIssueAlertDialogFragment
                    .newInstance(R.string.inclusive_issue_download_dialog_title, R.string.inclusive_issue_download_dialog_text,
                            config.inclusive_issue_id).show(supportFragmentManager, null)
        }

        if (!isSingleIssueApp) {
            val version = config.subscriptionApiState
            if (config.test_device && "test".equals(version, ignoreCase = true)) {
                isMyAccountEnabled = true
            } else {
                isMyAccountEnabled = "production".equals(version, ignoreCase = true)
            }
        }

        if (isMyAccountEnabled) {
            val adapter = (mDrawerList.adapter as HeaderViewListAdapter).wrappedAdapter as ArrayAdapter<Triple<Int, String, Int>>
            navigationDrawerItems = 3
            val triple = adapter.getItem(navigationDrawerItems)
            if (triple!!.first != R.drawable.my_account && triple.second != resources.getString(R.string.myaccount_title)) {
                adapter.insert(Triple(R.drawable.my_account, resources.getString(R.string.myaccount_title), 0), navigationDrawerItems)
            }
        }

        if (mShareMenuItem != null) {
            val isVisible = config.isSharingEnabled
            if (isVisible != mShareMenuItem!!.isVisible) {
                mShareMenuItem!!.isVisible = isVisible
                invalidateOptionsMenu()
            }
        }
    }

    fun onEventMainThread(event: SubscriptionPopupEvent) {
        val dialogFragment = SubscriptionsFragment.newInstance()
        dialogFragment.show(supportFragmentManager, "SubscriptionsPopup")
    }

    fun onEventBackgroundThread(event: ProductPurchasedEvent) {
        if (event.mResult == StoreManager.RESULT_SUCCESSFUL && event.mProduct?.currencyCode != null) {
            val title = event.mProduct!!.title
            val currency = event.mProduct!!.currencyCode!!
            val price = (event.mProduct!!.priceMicroUnits / 1e6f).toString()
            val productIdentifier = event.mProduct!!.productIdentifier!!
            val analyticsEvent = AnalyticsEvent()
            analyticsEvent.mEventDescription = "Item purchased"
            val parameters = HashMap<String, String>()
            parameters.put("issue", productIdentifier)
            parameters.put("price", price)
            parameters.put("currency", currency)
            analyticsEvent.mParameters = parameters
            EventBus.getDefault().post(analyticsEvent)
        }
    }

    fun onEvent(event: DecompressIssueEvent) {
        mMIBDecompressor?.extractMibToFolder(event.mMIBFilePath, event.mDestinationDirectory)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        StoreManager.getInstance()!!.handleActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        if (resources.getBoolean(R.bool.fcm_json_enabled) && resources.getBoolean(R.bool.brand_enable_social_sign_in)) {
            if (resources.getBoolean(R.bool.enable_facebook_sign_in)) {
                //Facebook sign in request result
                fbCallbackManager?.onActivityResult(requestCode, resultCode, data)
            }
            if (resources.getBoolean(R.bool.enable_google_sign_in)) {
                if (requestCode == 9001) {
                    //Google sign in request code
                    val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                    try {
                        val account = task.getResult(ApiException::class.java)
                        socialLoginLayout?.visibility = View.GONE
                        socialLoginLoadingLayout?.visibility = View.VISIBLE
                        fireBaseAuthWithGoogle(account!!)
                    } catch (apiException: ApiException) {
                    }
                }
            }
            if (resources.getBoolean(R.bool.enable_twitter_sign_in)) {
                //Twitter sign in request result
                twitterLoginButton?.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && (isSingleIssueAppAmazon || isSingleIssueAppGoogle)) {
            val prefs = getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
            var path: String? = prefs.getString(ContentFragment.ISSUE_KEY, null)
            val isDemo = path?.contains("/files/demo/demo")
            if (isDemo == true) {
                path = null
            }
            val issueFile = File(path + File.separator + "issue.xml")
            if (path == null || !issueFile.exists()) {
                super.onBackPressed()
            }
            return true
        }
        return false
    }

    /**
     * Sends the stored install referrer to Google Analytics as campaign data.
     */
    private fun sendCampaignData(trackingId: String?) {
        CampaignMeasurementPreferences.getInstance(applicationContext)
        if (CampaignMeasurementPreferences.referrer != null && CampaignMeasurementPreferences.referrer!!.isNotEmpty()) {
            val tracker = GoogleAnalytics.getInstance(applicationContext).newTracker(trackingId)
            val referrerUrl = "https://play.google.com/store/apps/details?id=" + packageName + "&referrer=" + CampaignMeasurementPreferences.referrer
            tracker.send(HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(referrerUrl).build())
            CampaignMeasurementPreferences.removeReferrer()
            CampaignMeasurementPreferences.clearAll()
        }
    }

    private fun checkLogin() {

        val isEnableInitialPage = resources.getBoolean(R.bool.app_enable_initial_page)
        if (isEnableInitialPage) {
            if (mLoginPreferences!!.sessionToken == null || mLoginPreferences!!.sessionToken!!.isEmpty()) {
                val loginDialog = AlvaVexLoginDialogInterface.getInstance()
                loginDialog!!.init(this as Activity)
            }
        }
    }

    fun onEventMainThread(event: String) {
        if (event == "revokeIssues") {
            if (!isSingleIssueAppAmazon && !isSingleIssueAppGoogle) {
                EventBus.getDefault().post(SwitchFragmentEvent(resources.getString(R.string.issues_title)))
            }
        }
    }

    /**
     * @param state of folder menu
     */
    fun saveFolderSectionEnabledState(state: Boolean) {
        val settings = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putBoolean(PREFS_FOLDER_SECTION_ENABLED, state)
        editor.commit()
    }

    private var isFolderSectionEnabled: Boolean = false
        get() {
            val settings = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
            if (settings.contains(PREFS_FOLDER_SECTION_ENABLED)) {
                mState = settings.getBoolean(PREFS_FOLDER_SECTION_ENABLED, false)
            }
            return mState
        }

    fun checkSingleIssueForStartIn() {
        if (!(isSingleIssueAppAmazon || isSingleIssueAppGoogle)) {
            checkStartInAtLaunch()
        }
    }

    /**
     * Clears the session token when the saved process id differs from the current one.
     */
    private fun checkValidSessionToken() {
        val isEnableInitialPage = resources.getBoolean(R.bool.app_enable_initial_page)
        val isForceLoginEnable = resources.getBoolean(R.bool.enable_force_logout)
        if (isEnableInitialPage && isForceLoginEnable) {
            currentProcessId = Process.myPid()
            val processId = AlvaVexPreferenceManager(applicationContext).processId
            if (currentProcessId != processId) {
                mLoginPreferences?.removeSessionToken()
                mLoginPreferences?.removeSessionTokenKey()
            }
        }
    }

    /**
     * Save the current process id to shared preferences.
     */
    private fun saveProcessIdForValidSessionToken() {
        val isEnableInitialPage = resources.getBoolean(R.bool.app_enable_initial_page)
        val isForceLoginEnable = resources.getBoolean(R.bool.enable_force_logout)
        if (isEnableInitialPage && isForceLoginEnable) {
            AlvaVexPreferenceManager(applicationContext).saveProcessId(Process.myPid())
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(LIVE_WINDOW_NAME, liveWindowName)
        outState.putBoolean(ARCHIVE_FRAG, isArchiveFragment)
        outState.putBoolean(FRAG_WITH_NAV, isFragmentWithNavigationDrawer)
        saveProcessIdForValidSessionToken()
        super.onSaveInstanceState(outState)
    }

    /**
     * @return true if visible
     */
    override fun fragVisibleStatus(): Boolean {
        val contentFragment = supportFragmentManager.findFragmentByTag(liveWindowName)
        if (contentFragment != null && contentFragment.isVisible) {
            return true
        } else {
            return super.fragVisibleStatus()
        }
    }
}
