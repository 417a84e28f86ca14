package com.alvavex.svenbenny.whitelabelapplication

import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.widget.RelativeLayout
import android.widget.Toast
import com.facebook.CallbackManager
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.analytics.AnalyticsHandler
import com.alvavex.svenbenny.mibkit.utils.CheckHelpMibStateSingleton
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.LogoutPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.identity.TwitterLoginButton
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList

open class WhiteLabelActivity : AlvaVexActivity() {

    var isUpdated: Boolean = false
    internal var progressDialog: ProgressDialog? = null

    internal var mFulfillmentServiceConnection: ServiceConnection = FulfillmentServiceConnection(this)

    private var mLoginPreferences: LoginPreferences? = null
    internal var mLogoutPreferences: LogoutPreferences? = null

    private var liveWindowName: String? = null
    internal var isFolderSectionEnabled = false
    internal var storeLibraryFragment: android.support.v4.app.Fragment? = null
    internal var myAccountFragment: android.support.v4.app.Fragment? = null
    internal var htmlContentFragment: android.support.v4.app.Fragment? = null
    internal var rssFeedFragment: android.support.v4.app.Fragment? = null
    internal var aboutFragment: android.support.v4.app.Fragment? = null
    internal var favoritesFragment: android.support.v4.app.Fragment? = null
    var pagePosition: Int = 0
    var contentName: String? = null
    var contentPath: String? = null
    private var defaultLiveWindowName: String? = null
    private var defaultLiveWindowIndex = 0

    internal var archiveFragment: android.support.v4.app.Fragment? = null
    internal var liveFragment: android.support.v4.app.Fragment? = null
    internal lateinit var twitterAuthConfig: TwitterAuthConfig
    internal var pdfContentFragment: android.support.v4.app.Fragment? = null
    internal lateinit var fireBaseAuth: FirebaseAuth

    private lateinit var googleSignInClient: GoogleSignInClient

    var demoAvailabe = false

    private var mState = false

    var isRefreshing = false

    private var navigationDrawerItems: Int = 0

    private var isFragmentWithNavigationDrawer = false

    var mFacebookApiKey: String? = null
    var mFacebookEnabled = false

    var fbCallbackManager: CallbackManager? = null

    //Social login
    private var twitterLoginButton: TwitterLoginButton? = null
    private var socialLoginLoadingLayout: RelativeLayout? = null
    private var socialLoginLayout: RelativeLayout? = null

    private var currentProcessId: Int? = 0

    var isRSSFeedURL: String? = null

    private val isConfigJsonExists: Boolean
        get() {

            val am = this.resources.assets

            var `is`: InputStream? = null

            try {
                `is` = am.open("ADBMobileConfig.json")
            } catch (e: IOException) {
                LogUtils.e(WhiteLabelActivity.LOG_TAG, "IO Exception: " + e.message)
                return false
            }

            if (`is` != null) {
                try {
                    `is`.close()
                } catch (e: IOException) {
                    LogUtils.e(WhiteLabelActivity.LOG_TAG, "IO Exception: " + e.message)
                } finally {
                    return true
                }
            }

            return false
        }

    private val debugAnalyticsHandlers: ArrayList<AnalyticsHandler>
        get() = ArrayList()

    override var isFulfillmentServiceBound: Boolean = false

    override var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null

    private val onDownloadComplete = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)

            val query = DownloadManager.Query().setFilterById(downloadID)
            val cursor = downloadManager.query(query)
            while (cursor.moveToNext()) {
                val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                when (status) {
                    DownloadManager.STATUS_FAILED -> {
                        LogUtils.d(WhiteLabelActivity.LOG_TAG, "Download failed!")
                        Toast.makeText(applicationContext, "Download Failed!", Toast.LENGTH_SHORT).show()
                    }
                    DownloadManager.STATUS_PAUSED -> LogUtils.d(WhiteLabelActivity.LOG_TAG, "Download paused!")
                    DownloadManager.STATUS_PENDING -> LogUtils.d(WhiteLabelActivity.LOG_TAG, "Download pending!")
                    DownloadManager.STATUS_RUNNING -> LogUtils.d(WhiteLabelActivity.LOG_TAG, "Download in progress!")
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        LogUtils.d(WhiteLabelActivity.LOG_TAG, "Download complete!")

                        checkForDownloadedMibs()
                    }
                    else -> LogUtils.d(WhiteLabelActivity.LOG_TAG, "Download is nowhere in sight")
                }
            }
        }
    }

    private val onNotificationClicked = OnNotificationClicked()

    fun checkStartIn() {

        if (startIn == START_IN_LIBRARY) {
            try {
                val lib_tag = resources.getString(R.string.issues_title)
                switchVisibleFragment(lib_tag, 0)
            } catch (ex: Exception) {
                finish()
            }

        } else if (startIn == START_IN_LIVE) {
            if (!isLiveEnabled) {
                val library = resources.getString(R.string.issues_title)
                switchVisibleFragment(library, 0)
                return
            }
            if (mFulfillmentBinder!!.service.mAppConfig!!.liveWindowData != null) {
                if (mFulfillmentBinder!!.service.mAppConfig!!.liveWindowData!!.size > 0) {
                    for (j in 0 until mFulfillmentBinder!!.service.mAppConfig!!.liveWindowData!!.size) {
                        val tempLiveTagName =
                            mFulfillmentBinder!!.service.mAppConfig!!.liveWindowData!![j].name
                        val liveUrl =
                            mFulfillmentBinder!!.service.mAppConfig!!.liveWindowData!![j].live_url
                        if (tempLiveTagName != null && tempLiveTagName.isNotEmpty() && liveUrl != null && liveUrl.isNotEmpty()) {
                            switchVisibleFragment(tempLiveTagName, j)
                            break
                        } else if (j + 1 == mFulfillmentBinder!!.service.mAppConfig!!.liveWindowData!!.size) {
                            // no usable live window: fall back to the library
                            val library = resources.getString(R.string.issues_title)
                            switchVisibleFragment(library, 0)
                        }
                    }
                }
            }
        } else if (startIn == START_IN_MY_ACCOUNT) {
            if (!isMyAccountEnabled) {
                return
            }
            val MY_ACCOUNT_TAG = resources.getString(R.string.myaccount_title)
            switchVisibleFragment(MY_ACCOUNT_TAG, 0)
        } else if (startIn == START_IN_HELP) {
            if (demoMibFromAssets == null) {
                val library = resources.getString(R.string.issues_title)
                switchVisibleFragment(library, 0)
                return
            }
            val stateSingleton = CheckHelpMibStateSingleton.Instance()
            stateSingleton.state = 1
            val HELP_TAG = resources.getString(R.string.help_title)
            switchVisibleFragment(HELP_TAG, 0)
        }
    }

    companion object {
        internal val LOG_TAG = "WhiteLabelActivity"

        private val PREFERENCE_FILE =
            "com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity"

        private val PENDING_DOWNLOAD_COMPLETE_PREFS = "DownloadCompletePreferences"
        private val INCLUSIVE_ISSUE_PREFERENCES = "InclusiveIssuePreferences"
        private val INCLUSIVE_ISSUE_FIRST_OPEN = "InclusiveIssueFirst"

        private const val RC_SIGN_IN = 9001

        private val RSS_FEED_URL = "rss_feed_url"

        private val LIVE_WINDOW_NAME = "liveNameWindow";

        internal var isSingleIssueApp = false
        internal var isSingleIssueAppAmazon = false
        internal var isSingleIssueAppGoogle = false
        private val PREFS_FOLDER_SECTION_ENABLED = "folder_section_enabled"

        lateinit var FAVORITES_TAG: String
        lateinit var MYACCOUNT_TAG: String
        lateinit var ISSUES_TAG: String
        lateinit var ARCHIVE_TAG: String
        lateinit var HELP_TAG: String
        lateinit var ABOUT_TAG: String
        private var isLiveEnabled = false
        private var LIVE_TAG = "Live"


        private var isMyAccountEnabled = false
        private var startIn: String? = null

        private val START_IN_LIVE = "Live"
        private val START_IN_LIBRARY = "Library"
        private val START_IN_MY_ACCOUNT = "MyAccount"
        private val START_IN_HELP = "Help"
        private var isRSSFeedEnabled = false

        private var isOmnitureEnabled = false
        private var isOmniture4xEnabled = false

        private var showSocialLoginDialog = false

        internal lateinit var firebaseAnalytics: FirebaseAnalytics

        private val FRAG_WITH_NAV = "frag_with_name"
        private val ARCHIVE_FRAG = "archive_frag"
    }
}
