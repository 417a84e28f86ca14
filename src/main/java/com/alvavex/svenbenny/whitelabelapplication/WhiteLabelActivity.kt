/*
 * Runs the app shell: it binds to FulfillmentService when online, fills the navigation drawer with
 * Triple(icon, title, index) rows, and swaps content fragments in switchVisibleFragment by
 * matching a menu title against resource strings. EventBus events for internal links, HTML, PDF or
 * grid content, purchases and decompression all lead into that method or into analytics posts.
 * Finished downloads are reported to the service or queued in a pending preference file, then
 * extracted. The "LaunchFrom", "CheckConfigState" and "isFirstTime" preference flags link onPause
 * and onDestroy to the next launch. A nested dialog trades a Facebook, Google or Twitter login for
 * a FirebaseAuth session and posts the profile.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Process
import android.os.RemoteException
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.HeaderViewListAdapter
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.alvavex.semblekit.GridAppContentSingleton
import com.alvavex.semblekit.InternalLinkEvent as SembleInternalLinkEvent
import com.alvavex.semblekit.events.LinkEvent
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.AlvaVexDrawerToggle
import com.alvavex.svenbenny.applib.analytics.AnalyticsHandler
import com.alvavex.svenbenny.applib.analytics.AnalyticsManager
import com.alvavex.svenbenny.applib.analytics.FacebookAnalyticsHandler
import com.alvavex.svenbenny.applib.analytics.FlurryHandler
import com.alvavex.svenbenny.applib.analytics.GoogleAnalyticsHandler
import com.alvavex.svenbenny.applib.analytics.LocalyticsHandler
import com.alvavex.svenbenny.applib.analytics.OmnitureHandler
import com.alvavex.svenbenny.applib.apprater.AppRater
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.fragments.ShowPdfContentFragment
import com.alvavex.svenbenny.applib.fragments.ZipReaderFragment
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.utils.CheckHelpMibStateSingleton
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.LogoutPreferences
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.alvavex.svenbenny.whitelabelapplication.analytics.FirebaseAnalyticsHandler
import com.alvavex.svenbenny.whitelabelapplication.analytics.OmnitureUpdateHandler
import com.alvavex.svenbenny.whitelabelapplication.events.DecompressIssueEvent
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenGridContent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenHtmlContentEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenPdfContent
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.AboutFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.FavoritesFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.HelpFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.LiveFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.MyAccountFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.RSSFeedFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.SubscriptionsFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.ArchiveFragment
import com.alvavex.svenbenny.whitelabelapplication.libraryfolders.LibraryFolderSectionFragment
import com.crashlytics.android.Crashlytics
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.TwitterAuthProvider
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterAuthToken
import com.twitter.sdk.android.core.TwitterConfig
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterLoginButton
import de.greenrobot.event.EventBus
import io.fabric.sdk.android.Fabric
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.ArrayList
import java.util.HashMap
import kotlin.Triple
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Base activity of the app. Binds to FulfillmentService and hosts a drawer
 * next to the visible content fragment.
 *
 * This is main activity, responsible for handling main components of App i.e fragments.
 * This is base activity which handles functionalities centrally and responds via
 * callbacks as needed in subclasses
 */
// WhiteLabelActivity with its nested social login dialog,
// which builds the sign-in views and handles Facebook, Google and Twitter login results.
@Suppress("PrivatePropertyName")
open class WhiteLabelActivity : AlvaVexActivity() {

    /**
     * Set from OpenHtmlContentEvent, OpenPdfContent and OpenGridContent. While true,
     * switchVisibleFragment rebuilds the HTML, PDF or grid fragment even if one with that tag
     * already exists, then sets it back to false.
     */
    var isUpdated: Boolean = false
        private set
    /**
     * Created by openProgressDialog when no readable issue is stored at launch. It is dismissed
     * when the device is offline in onCreate, and again in onPause and onDestroy.
     */
    internal var progressDialog: ProgressDialog? = null

    /**
     * Passed to bindService in onCreate and to unbindService in onDestroy; unbinding happens only
     * while isFulfillmentServiceBound is true.
     */
    internal var mFulfillmentServiceConnection: ServiceConnection = FulfillmentServiceConnection(this)

    /**
     * LoginPreferences object to save session token
     */
    private var mLoginPreferences: LoginPreferences? = null
    internal var mLogoutPreferences: LogoutPreferences? = null

    /**
     * Tag of the last live window fragment added, built as window name plus index. It is kept
     * across instance state and checked by fragVisibleStatus.
     */
    private var liveWindowName: String? = null
    /**
     * Reads the stored folder flag on every access and caches it in mState. When the key has never
     * been written, the getter returns whatever mState last held, which starts as false.
     * saveFolderSectionEnabledState writes the key.
     */
    internal var isFolderSectionEnabled = false
        get() {
            val settings = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
            if (settings.contains(PREFS_FOLDER_SECTION_ENABLED)) {
                mState = settings.getBoolean(PREFS_FOLDER_SECTION_ENABLED, false)
            }
            return mState
        }
    /**
     * Holds either a LibraryFolderSectionFragment or an IssuesFragment, picked by
     * isFolderSectionEnabled at creation. While offline, switchVisibleFragment removes it and
     * creates it again.
     */
    internal var storeLibraryFragment: android.support.v4.app.Fragment? = null
    internal var myAccountFragment: android.support.v4.app.Fragment? = null
    internal var htmlContentFragment: android.support.v4.app.Fragment? = null
    internal var rssFeedFragment: android.support.v4.app.Fragment? = null
    internal var aboutFragment: android.support.v4.app.Fragment? = null
    internal var favoritesFragment: android.support.v4.app.Fragment? = null
    /**
     * pagePosition, contentName and contentPath are filled by pdfContent, htmlContentPath or the
     * open-content events, and read when ShowPdfContentFragment or ZipReaderFragment is created.
     */
    var pagePosition: Int = 0
    var contentName: String? = null
    var contentPath: String? = null
    /**
     * First live window that has both a non-empty name and a live URL, recorded by
     * showLiveWindows. The "live/open" internal link opens it.
     */
    private var defaultLiveWindowName: String? = null
    private var defaultLiveWindowIndex = 0

    internal var archiveFragment: android.support.v4.app.Fragment? = null
    internal var liveFragment: android.support.v4.app.Fragment? = null
    /**
     * Assigned only when enable_twitter_sign_in is set, so reading it in any other setup throws.
     */
    internal lateinit var twitterAuthConfig: TwitterAuthConfig
    internal var pdfContentFragment: android.support.v4.app.Fragment? = null
    /**
     * Assigned only when both fcm_json_enabled and brand_enable_social_sign_in are true.
     * showRSSFeed and the logout branch test the same flags before they read it.
     */
    internal lateinit var fireBaseAuth: FirebaseAuth

    /**
     * Built only when Google sign-in is enabled. The logout branch and the dialog's Google button
     * are reached only under that same flag.
     */
    private lateinit var googleSignInClient: GoogleSignInClient

    /**
     * Set to true in onCreate when a demo MIB is found in the assets; in that case no progress
     * dialog is opened.
     */
    var demoAvailabe = false

    private var mState = false

    private var isRefreshing = false

    /**
     * Drawer position where initAnalytics expects or inserts the My Account row; set to 3 there.
     */
    private var navigationDrawerItems: Int = 0

    /**
     * True after the RSS feed screen is shown. It is stored in instance state, and on restore
     * onCreate turns it into isDisableBackButton.
     */
    private var isFragmentWithNavigationDrawer = false

    var mFacebookApiKey: String? = null
    var mFacebookEnabled = false

    /**
     * Created when Facebook sign-in is enabled. The dialog's Facebook button registers with it,
     * and onActivityResult forwards results into it.
     */
    var fbCallbackManager: CallbackManager? = null

    //Social login
    private var twitterLoginButton: TwitterLoginButton? = null
    /**
     * Both layouts belong to the social login dialog and are handed over through the initialize
     * methods. The Google path hides the button layout and shows the loading layout while Firebase
     * verifies the account, and reverses this on failure.
     */
    private var socialLoginLoadingLayout: RelativeLayout? = null
    private var socialLoginLayout: RelativeLayout? = null

    private var currentProcessId: Int? = 0

    /**
     * Passed to RSSFeedFragment as the RSS_FEED_URL argument each time that fragment is added.
     */
    var isRSSFeedURL: String? = null

    /**
     * False when the asset cannot be opened. After a successful open the stream is closed and the
     * getter returns true, even if closing throws. It is combined with isOmniture4xEnabled to
     * choose between the two Omniture handlers.
     */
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

    /**
     * Returns a new empty list on each access, so initAnalytics starts every run with no handlers.
     */
    private val debugAnalyticsHandlers: ArrayList<AnalyticsHandler>
        get() = ArrayList()

    override var isFulfillmentServiceBound: Boolean = false

    override var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null

    /**
     * Registered in onCreate for ACTION_DOWNLOAD_COMPLETE and unregistered in onDestroy. It looks
     * up the download id from the broadcast, using 0 when the extra is missing, and toasts on
     * failure. On success it calls checkForDownloadedMibs, which scans every recorded download,
     * not just this id.
     */
    private val onDownloadComplete = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)

            val query = DownloadManager.Query().setFilterById(downloadID)
            val cursor = downloadManager.query(query)
            // Filtering by a single id gives zero or one rows, so this loop handles one status at
            // most.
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

    /**
     * Registered for ACTION_NOTIFICATION_CLICKED in onCreate and unregistered in onDestroy.
     */
    private val onNotificationClicked = OnNotificationClicked()

    /**
     * Opens the screen named by the shared startIn value. The Live, Help and library-switch paths
     * fall back to the Library when their target is missing, while My Account just returns when
     * disabled. The Live branch reads the app config through two non-null assertions, so it needs
     * the service bound and its config loaded.
     */
    fun checkStartIn() {

        if (startIn == START_IN_LIBRARY) {
            // Finishes the activity if even the Library switch throws, for example when resources
            // are unavailable.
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
            // Picks the first window with a non-empty name and URL. For example, windows [("",
            // url), ("News", url)] switch to "News" with index 1. If no window qualifies, the last
            // pass falls back to the Library. A null or empty list switches nothing.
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
            // Help needs the demo MIB from the assets. The help-state singleton is set to 1 before
            // the switch so the help screen knows it was opened this way.
            if (getDemoMibFromAssets() == null) {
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

    /**
     * Decides at launch whether to jump to the start-in screen. A stored demo path counts as no
     * issue. On first launch with no issue, the brand value is used; "None" becomes "Library". The
     * closing first-launch block then calls checkStartIn once more and marks the first run done.
     * With "Live" and no issue, only that closing call runs, with "Live".
     */
    private fun checkStartInAtLaunch() {
        val sp = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val flag = sp.getBoolean("isFirstTime", false)
        val mGridAppContentPreference = getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
        var m_autorun = mGridAppContentPreference.getString(ContentFragment.ISSUE_KEY, null)
        if (m_autorun != null && m_autorun.contains("/files/demo/demo")) {
            m_autorun = null
        }
        // With no stored issue this becomes "null/issue.xml", but that file is only checked after
        // the null case has been ruled out.
        val file = File(m_autorun + File.separator + "issue.xml")

        // onPause stores LaunchFrom as false when the activity is really leaving. That sets
        // CheckConfigState here, so a normal relaunch may still redirect to the Library.
        if (!sp.getBoolean("LaunchFrom", true)) {
            sp.edit().putBoolean("CheckConfigState", true).commit()
        }

        if (m_autorun == null) {
            if (!flag) {
                //store the start_in for first time only.
                startIn = resources.getString(R.string.brand_start_in)
                if (startIn!!.equals("None", ignoreCase = true)) {
                    startIn = "Library"
                    checkStartIn()
                }
            } else {
                // On later launches with no stored issue, the redirect to the Library happens only
                // while CheckConfigState is true. onDestroy clears it during a configuration
                // change, so a rotation keeps the current screen.
                if (sp.getBoolean("CheckConfigState", true)) {
                    startIn = "Library"
                    checkStartIn()
                }
            }
        } else if (!file.exists() && sp.getBoolean("CheckConfigState", true)) {
            startIn = "Library"
            if (GridAppContentSingleton.getInstance().pdfToIssue == 1) {
                GridAppContentSingleton.getInstance().pdfToIssue = 0
            } else {
                checkStartIn()
            }
        }

        if (!flag) {
            checkStartIn()
            sp.edit().putBoolean("isFirstTime", true).commit()
        }
    }

    /**
     * The drawer list has a header view, so its adapter is a HeaderViewListAdapter. The real row
     * adapter is the wrapped ArrayAdapter.
     */
    private fun clearNavigationDrawerList() {
        val headerAdapter = mDrawerList.adapter as HeaderViewListAdapter
        val adapter = headerAdapter.wrappedAdapter as ArrayAdapter<Triple<Int, String, Int>>
        adapter.clear()
    }

    /**
     * Keeps About as the last row: it takes About off, appends RSS Feed and, if a Firebase user is
     * signed in, Logout, then puts About back. For example [.., Help, About] becomes [.., Help,
     * RSS Feed, Logout, About].
     */
    internal fun showRSSFeed() {
        val headerAdapter = mDrawerList.adapter as HeaderViewListAdapter
        val adapter = headerAdapter.wrappedAdapter as ArrayAdapter<Triple<Int, String, Int>>
        val aboutItem = adapter.getItem(adapter.count - 1)
        adapter.remove(aboutItem)

        if (MIBUtils.isTablet(this)) {
            adapter.add(Triple(R.drawable.rss_feed_tablet, resources.getString(R.string.rss_feed_title), 0))
        } else {
            adapter.add(Triple(R.drawable.rss_feed_smartphone, resources.getString(R.string.rss_feed_title), 0))
        }
        if (resources.getBoolean(R.bool.fcm_json_enabled) && resources.getBoolean(R.bool.brand_enable_social_sign_in)
            && (resources.getBoolean(R.bool.enable_facebook_sign_in) || resources.getBoolean(R.bool.enable_google_sign_in)
                    || resources.getBoolean(R.bool.enable_twitter_sign_in))) {
            val firebaseUser =fireBaseAuth.currentUser
            if (firebaseUser != null) {
                adapter.add(Triple(R.drawable.logout, resources.getString(R.string.logout_title), 0))
            }
        }
        adapter.add(aboutItem)
    }

    /**
     * Uses the same trick, taking About off and putting it back, so Logout always sits just before
     * About.
     */
    internal fun showLogout() {
        val headerAdapter = mDrawerList.adapter as HeaderViewListAdapter
        val adapter = headerAdapter.wrappedAdapter as ArrayAdapter<Triple<Int, String, Int>>
        val aboutItem = adapter.getItem(adapter.count - 1)
        adapter.remove(aboutItem)
        adapter.add(Triple(R.drawable.logout, resources.getString(R.string.logout_title), 0))
        adapter.add(aboutItem)
    }

    /**
     * Assumes Logout is the second-to-last row, just before About, where showLogout and
     * showRSSFeed put it.
     */
    private fun removeLogout() {
        val headerAdapter = mDrawerList.adapter as HeaderViewListAdapter
        val adapter = headerAdapter.wrappedAdapter as ArrayAdapter<Triple<Int, String, Int>>
        val logoutItem = adapter.getItem(adapter.count - 2)
        adapter.remove(logoutItem)
    }

    /**
     * startIndex is the number of rows that come before the live entries. Multi-issue apps have
     * Now Reading, Library and Favorites (3), plus My Account (4). Single-issue apps have only Now
     * Reading (1), plus My Account (2). Windows without a name or URL are skipped, but each
     * inserted Triple keeps its original window index as the third value.
     */
    internal fun showLiveWindows() {
        if (isLiveEnabled) {
            val headerAdapter = mDrawerList.adapter as HeaderViewListAdapter
            val adapter = headerAdapter.wrappedAdapter as ArrayAdapter<Triple<Int, String, Int>>

            val liveWindows = mFulfillmentBinder!!.service.mAppConfig!!.liveWindowData

            var startIndex: Int = if (isSingleIssueAppAmazon || isSingleIssueAppGoogle) {
                if (isMyAccountEnabled) 2 else 1
            } else {
                if (isMyAccountEnabled) 4 else 3
            }

            if (liveWindows != null && liveWindows.size > 0) {
                for (i in liveWindows.indices) {
                    if (liveWindows[i].name != null && liveWindows[i].name!!.length > 0 && liveWindows[i].live_url != null &&
                            liveWindows[i].live_url!!.length > 0) {
                        // Icons for the first four window positions are looked up by drawable
                        // name. getIdentifier returns 0 when a drawable is missing, and positions
                        // past the fourth always get 0.
                        val icon: Int = when (i) {
                            0 -> resources.getIdentifier("live", "drawable", packageName)
                            1 -> resources.getIdentifier("second_live", "drawable", packageName)
                            2 -> resources.getIdentifier("third_live", "drawable", packageName)
                            3 -> resources.getIdentifier("fourth_live", "drawable", packageName)
                            else -> 0
                        }
                        adapter.insert(Triple(icon, liveWindows[i].name!!, i), startIndex)
                        startIndex++
                    }

                }

                // A second pass records the first usable window as the default target for the
                // "live" link.
                for (i in liveWindows.indices) {
                    if (liveWindows[i].name != null && liveWindows[i].name!!.length > 0 &&
                            liveWindows[i].live_url != null && liveWindows[i].live_url!!.length > 0) {
                        defaultLiveWindowName = liveWindows[i].name
                        defaultLiveWindowIndex = i
                        break
                    }
                }
            }
        }
    }

    /**
     * Returns the tag_name of the last window whose name equals the given name, because the loop
     * does not break. It returns null when nothing matches or no config is loaded. A
     * NullPointerException from an unbound service is caught and also yields null.
     */
    private fun getLiveWindowTag(name: String): String? {
        var tag: String? = null
        try {
            if (mFulfillmentBinder!!.service.mAppConfig != null) {
                val liveWindows = mFulfillmentBinder!!.service.mAppConfig!!.liveWindowData
                if (liveWindows != null && liveWindows.size > 0) {
                    for (i in liveWindows.indices) {
                        if (liveWindows[i].name == null) {
                            continue
                        }
                        if (liveWindows[i].name!!.length > 0 && liveWindows[i].name == name) {
                            tag = liveWindows[i].tag_name
                        }
                    }
                }
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

        return tag
    }

    /**
     * Walks the adapter settings for keys containing ProductInfo.DOWNLOAD_ID. Each such value is a
     * DownloadManager id, and the text before the marker is the issue key. For example "42" +
     * DOWNLOAD_ID gives iId "42", and the MIB id is read from "42" + DOWNLOAD_MIB_ID. Ids of 0 and
     * downloads with no file URI are skipped.
     */
    internal fun checkForDownloadedMibs() {
        val pref = getSharedPreferences(BaseIssueGridViewAdapter.ADAPTER_SETTINGS, Context.MODE_PRIVATE)
        val map = pref.all
        for (key in map.keys) {
            if (!key.contains(ProductInfo.DOWNLOAD_ID)) {
                continue
            }
            val downloadId = pref.getLong(key, 0)
            if (downloadId == 0L) {
                continue
            }
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // parse the issue Id from key
            val uri = dm.getUriForDownloadedFile(downloadId) ?: continue
            val iId = key.substring(0, key.indexOf(ProductInfo.DOWNLOAD_ID))
            val mibId = pref.getInt(iId + ProductInfo.DOWNLOAD_MIB_ID, -1)
            // Stays -1 when the issue key is not numeric; the parse error is swallowed.
            var actualDownloadId: Long = -1
            try {
                actualDownloadId = java.lang.Long.parseLong(iId)
            } catch (e: NumberFormatException) {
            }

            // The completion is reported right away only when the service is bound and already has
            // its config. Otherwise, or if the report fails, the pair is stored as iId → mibId in
            // the pending preferences, which checkPendingDownloadComplete resends later.
            if (mibId != -1) {
                if (isFulfillmentServiceBound) {
                    if (mFulfillmentBinder!!.service.isAppConfigReceived) {
                        mFulfillmentBinder!!.service.postDownloadComplete(actualDownloadId, mibId, object : Listeners.PostDownloadCompleteListener {
                            override fun onSuccess() {}

                            override fun onFail() {
                                // Put this id into shared preferences
                                getSharedPreferences(PENDING_DOWNLOAD_COMPLETE_PREFS, Context.MODE_PRIVATE)
                                        .edit().putInt(iId, mibId).apply()
                            }
                        })
                    } else {
                        // Put this id into shared preferences
                        getSharedPreferences(PENDING_DOWNLOAD_COMPLETE_PREFS, Context.MODE_PRIVATE)
                                .edit().putInt(iId, mibId).apply()
                    }
                } else {
                    // Put this id into shared preferences
                    getSharedPreferences(PENDING_DOWNLOAD_COMPLETE_PREFS, Context.MODE_PRIVATE)
                            .edit().putInt(iId, mibId).apply()
                }
            }
            var fileName: String?
            fileName = uri.path
            // Extraction and the "Issue Delivered" analytics event happen for every downloaded
            // file, whether or not the report succeeded. A missing MIB id is sent as "-1".
            mMIBDecompressor!!.extractMibToFolder(fileName, null)
            val eventData = AnalyticsEvent()
            eventData.mEventDescription = "Issue Delivered"
            eventData.mParameters["issue"] = mibId.toString()
            EventBus.getDefault().post(eventData)

        }
    }

    /**
     * The order matters: preferences exist before the session check, tags are set before any
     * fragment switch, and the service is bound or the offline fallback shown before the drawer
     * toggle and IssueManager are set up. Receivers, intent handling, drawer rows and social
     * sign-in come after that.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If brand_screenshot_disable is set true, disable screenshot
        if (resources.getBoolean(R.bool.brand_screenshot_disable)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
        // Restores which live window, archive mode and navigation-drawer mode were active before
        // recreation.
        if (savedInstanceState != null) {
            liveWindowName = savedInstanceState.getString(LIVE_WINDOW_NAME)
            isArchiveFragment = savedInstanceState.getBoolean(ARCHIVE_FRAG)
            isFragmentWithNavigationDrawer = savedInstanceState.getBoolean(FRAG_WITH_NAV)
        }

        mLoginPreferences = LoginPreferences(applicationContext)
        mLogoutPreferences = LogoutPreferences(applicationContext)

        // Runs after mLoginPreferences is created, because the token removal goes through that
        // object.
        checkValidSessionToken()

        val res = resources
        // These shared tags are lateinit, so reading them before the first onCreate has run
        // throws.
        CONTENT_TAG = res.getString(R.string.nowreading_title)
        ISSUES_TAG = res.getString(R.string.issues_title)
        FAVORITES_TAG = res.getString(R.string.favorites_title)
        MYACCOUNT_TAG = res.getString(R.string.myaccount_title)
        HELP_TAG = res.getString(R.string.help_title)
        ABOUT_TAG = res.getString(R.string.about_title)
        ARCHIVE_TAG = res.getString(R.string.archive_title)
        // Check for the issue key, if it is null or no issue file exists, show progress

        var preferences = getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
        var issueKey = preferences.getString(ContentFragment.ISSUE_KEY, null)
        if (issueKey != null && issueKey.contains("/files/demo/demo")) {
            issueKey = null
        }
        // A stored issue counts as readable if any one of issue.xml, index.html or grid.json
        // exists in its folder.
        val issueFile = issueKey + File.separator + "issue" + ".xml"
        val webAppFile = File(issueFile)
        val webAppFile1 = issueKey + File.separator + "index" + ".html"
        val indexFile = File(webAppFile1)
        val webAppFile2 = issueKey + File.separator + "grid" + ".json"
        val gridFile = File(webAppFile2)

        // The spinner shows only when there is no demo MIB and no readable stored issue. When the
        // demo exists, only demoAvailabe is set.
        if (getDemoMibFromAssets() === null) {
            if (issueKey == null) {
                openProgressDialog()
            } else if (indexFile.exists() || webAppFile.exists() || gridFile.exists()) {
                //nothing to do as file exists
            } else {
                openProgressDialog()
            }
        } else {
            demoAvailabe = true
        }

        // When offline the service is never bound, so mFulfillmentBinder stays unset. Any open
        // spinner is dismissed and the orientation lock released, then the Library is shown with a
        // toast when no issue.xml is available, gated by CheckConfigState.
        if (NetworkUtils.isConnectionAvailable(this)) {
            bindService(Intent(applicationContext, FulfillmentService::class.java), mFulfillmentServiceConnection, Context.BIND_AUTO_CREATE)
        } else {
            if (progressDialog != null) {
                if (progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                    unlockScreenOrientation()
                }
            }

            val preference = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
            if (!preference.getBoolean("LaunchFrom", true)) {
                preference.edit().putBoolean("CheckConfigState", true).commit()
            }

            if (issueKey == null) {
                if (preference.getBoolean("CheckConfigState", true)) {
                    val issueFragment = res.getString(R.string.issues_title)
                    switchVisibleFragment(issueFragment, 0)
                    Toast.makeText(this, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
                }
            } else if (!webAppFile.exists()) {
                if (preference.getBoolean("CheckConfigState", true)) {
                    val issueFragment = res.getString(R.string.issues_title)
                    switchVisibleFragment(issueFragment, 0)
                    Toast.makeText(this, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
                }
            }
        }

        // While the drawer is settling, the new-issue badge on the Library row is refreshed from
        // IssueManager's count and hidden at 0. The row is found by its view tag; if it is
        // missing, as in single-issue apps, nothing happens.
        mDrawerToggle = object : AlvaVexDrawerToggle(this, mDrawerLayout,
                mToolbar!!, 0, 0,
                mActionBarDrawable) {
            override fun onDrawerStateChanged(newState: Int) {
                if (newState == DrawerLayout.STATE_SETTLING) {
                    val sharedPreferences = getSharedPreferences(IssueManager.BADGE_NEW, Context.MODE_PRIVATE)
                    val itemCount = sharedPreferences.getInt(IssueManager.BADGE_COUNT, 0)
                    val issueParentView = mDrawerLayout.findViewWithTag<View>(res.getString(R.string.issues_title)) ?: return
                    val tvCalculateNewItems = issueParentView.findViewById<View>(R.id.nav_drawer_new_items) as TextView
                    tvCalculateNewItems.text = itemCount.toString()
                    tvCalculateNewItems.visibility = if (itemCount > 0) View.VISIBLE else View.GONE
                }
            }
        }

        // In archive mode only the remove-issues action bar is set up. Otherwise single-issue apps
        // load the previous MIB before initialising IssueManager, while multi-issue apps register
        // StoreManager for lifecycle callbacks and initialise first.
        if (!isArchiveFragment) {
            if (isFragmentWithNavigationDrawer) {
                isDisableBackButton = true
            }
            if (isSingleIssueAppAmazon || isSingleIssueAppGoogle) {
                loadPreviousMib(false, true)
                IssueManager.getInstance()!!.init(applicationContext)
            } else {
                application.registerActivityLifecycleCallbacks(StoreManager.getInstance() as Application.ActivityLifecycleCallbacks?)
                IssueManager.getInstance()!!.init(applicationContext)
                loadPreviousMib(true, false)
            }
        } else {
            actionBarForRemoveIssues()
        }
        mDrawerLayout.setDrawerListener(mDrawerToggle)

        //Omniture
        isOmnitureEnabled = res.getBoolean(R.bool.omniture_key_enabled)
        isOmniture4xEnabled = res.getBoolean(R.bool.omniture_config_enabled)
        isLiveEnabled = res.getBoolean(R.bool.brand_live_enabled)
        mFacebookEnabled=res.getBoolean(R.bool.use_fb)
        mFacebookApiKey=res.getString(R.string.fb_api_key)
        startIn = res.getString(R.string.brand_start_in)

        // Register receiver for download completion
        registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        // Register receiver for notification clicked
        registerReceiver(onNotificationClicked, IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED))

        var intent=getIntent();
        if (intent != null) {
            // Handle the launch intent unless the activity was launched from history
            if ((intent.getFlags() and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                // If we handled the intent, reset it to a default main intent
                // so that it is not handled a second time
                if (handleIntent(intent)) {
                    setIntent(Intent(Intent.ACTION_MAIN))
                }
            }
        }

        // Builds the drawer rows that showLiveWindows, showRSSFeed, showLogout and initAnalytics
        // later change by position.
        prepareNavigationDrawer()

        SvenbennyUpdater.update(applicationContext)
        // Refreshing the issue list at runtime on pulling down the issue fragment
        if (PULLTOREFRESH_CALLED) {
            IssueManager.getInstance()!!.clearProducts()
            switchVisibleFragment(resources.getString(R.string.issues_title), 0)
        }

        if (resources.getBoolean(R.bool.brand_enable_universal_link) && resources.getBoolean(R.bool.fcm_json_enabled)) {
            // Resolves any Firebase dynamic link carried by the launch intent.
            enableDynamicLink()
        }
        // Records a notification click when the launch intent is marked as one.
        notificationClickAnalytics(intent)

        // Sets up Firebase auth and each enabled provider. Facebook gets a callback manager,
        // Google a client that asks for an ID token and email, and Twitter an auth config with the
        // consumer key and secret.
        if (resources.getBoolean(R.bool.fcm_json_enabled) && resources.getBoolean(R.bool.brand_enable_social_sign_in)) {
            fireBaseAuth = FirebaseAuth.getInstance()
            if (resources.getBoolean(R.bool.enable_facebook_sign_in)) {
                fbCallbackManager = CallbackManager.Factory.create()
            }

            if (resources.getBoolean(R.bool.enable_google_sign_in)) {
                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(resources.getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build()

                googleSignInClient = GoogleSignIn.getClient(this, gso)
            }
            if (resources.getBoolean(R.bool.enable_twitter_sign_in)) {
                val twitterApiKey = resources.getString(R.string.twitter_consumer_api_key)
                val twitterSecretKey = resources.getString(R.string.twitter_consumer_secret_key)
                twitterAuthConfig = TwitterAuthConfig(twitterApiKey, twitterSecretKey)
                Twitter.initialize(TwitterConfig.Builder(this).twitterAuthConfig(twitterAuthConfig).build())
            }
            if (resources.getBoolean(R.bool.enable_facebook_sign_in) || resources.getBoolean(R.bool.enable_google_sign_in) || resources.getBoolean(R.bool.enable_twitter_sign_in)) {
                // The dialog opens only on a fresh start, not a restore, with no Firebase user
                // signed in, and while showSocialLoginDialog is false. onRefresh sets that flag
                // before restarting, so a refresh does not prompt again.
                if (fireBaseAuth.currentUser == null && savedInstanceState == null && !showSocialLoginDialog) {
                    showSocialLoginDialog()
                }
            }
        }
    }

    /**
     * Sets the shared firebaseAnalytics instance. Both listeners are tied to this activity, so the
     * Tasks API drops them when the activity stops.
     */
    private fun enableDynamicLink() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent).addOnSuccessListener(this, DynamicLinkSuccessListener).addOnFailureListener(this, DynamicLinkFailureListener)
    }

    /**
     * Locks the current orientation while the spinner is up; it cannot be cancelled by touch or
     * back. Code that dismisses it calls unlockScreenOrientation.
     */
    fun openProgressDialog() {
        lockScreenOrientation()
        progressDialog = ProgressDialog(this)
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog!!.setMessage(resources.getString(R.string.loading_data_dialog))
        progressDialog!!.setCanceledOnTouchOutside(false)
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()
    }

    /**
     * Any orientation other than portrait, including undefined, is locked as landscape.
     */
    private fun lockScreenOrientation() {
        val currentOrientation = resources.configuration.orientation
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    internal fun unlockScreenOrientation() {
        // Lets the sensor choose the orientation again after the spinner is gone.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }

    /**
     * IssueManager is started only once it has been initialised. Crashlytics starts only after the
     * user consents to data collection; errors from the consent stream go to ConsentErrorHandler.
     */
    override fun onStart() {
        super.onStart()
        if(IssueManager.getInstance()!!.isInitialized) {
            IssueManager.getInstance()!!.onStart()
        }
        getUserConsentForDataCollection().subscribe({
            if (it) {
                Fabric.with(this, Crashlytics())
                // Attaches fixed build labels to crash reports as custom keys.
                Crashlytics.setString("manifest git sha", "9b11a9e")
                Crashlytics.setString("flavor", "googleSingleIssue")
                Crashlytics.setString("alvavex version", "8.3.7")
            }
        }, ConsentErrorHandler)
    }

    /**
     * Rows are added in this order: Now Reading, then Library and Favorites for multi-issue apps,
     * then My Account if enabled, Help when a demo MIB exists, and About last. Multi-issue with My
     * Account and no demo gives five rows, with About at index 4. Other methods insert rows by
     * these positions.
     */
    private fun prepareNavigationDrawer() {
        val titles = ArrayList<Triple<Int, String, Int>>()
        titles.add(Triple(R.drawable.now_reading, resources.getString(R.string.nowreading_title), 0))
        if (!isSingleIssueAppAmazon && !isSingleIssueAppGoogle) {
            titles.add(Triple(R.drawable.library, resources.getString(R.string.issues_title), 0))
            titles.add(Triple(R.drawable.favorites, resources.getString(R.string.favorites_title), 0))
        }

        if (isMyAccountEnabled) {
            titles.add(Triple(R.drawable.my_account, resources.getString(R.string.myaccount_title), 0))
        }

        if (getDemoMibFromAssets() != null) {
            titles.add(Triple(R.drawable.help, resources.getString(R.string.help_title), 0))
        }
        titles.add(Triple(R.drawable.about, resources.getString(R.string.about_title), 0))

        // The header is created and added only once, so later calls do not stack a second header
        // above the rows.
        if (mHeaderView == null) {
            mHeaderView = layoutInflater.inflate(R.layout.navigation_drawer_header, null)
            val headerImg = mHeaderView!!.findViewById<View>(R.id.nav_drawer_logo) as ImageView
            val logoId = resources.getIdentifier("menu_top_logo", "drawable", packageName)
            if (logoId != 0) {
                headerImg.setImageResource(logoId)
            }
            mDrawerList.addHeaderView(mHeaderView)
        }

        mDrawerListAdapter = AlvaVexActivity.DrawerListAdapter(this, 0, titles)
        mDrawerList.adapter = mDrawerListAdapter as ListAdapter?

        mDrawerList.onItemClickListener = mNavigationDrawerClickListener
    }

    /**
     * Called back with the folder that ZipReaderFragment should open next.
     */
    override fun htmlContentPath(contentPath: String) {
        this.contentPath = contentPath
    }

    /**
     * Stores the PDF location, name and page for the next ShowPdfContentFragment.
     */
    override fun pdfContent(pdfPath: String, pdfName: String, pdfPageNo: Int) {
        contentPath = pdfPath
        contentName = pdfName
        pagePosition = pdfPageNo
    }

    /**
     * Shows the fragment for the given menu entry name and updates the action bar.
     */
    override fun switchVisibleFragment(name: String, index: Int) {

        // Each branch either sets tag and fragment for a fragment to add, or leaves them null when
        // one with that tag already exists; in that case nothing is added and no analytics event
        // is sent. Now Reading and Logout never add a fragment. The drawer closes in every case.
        val currentFragmentId = name
        var tag: String? = null
        var fragment: Fragment? = null

        // Archive mode and navigation-drawer mode are reset on every switch. The closing block
        // sets them again only for the archive and RSS screens.
        setArchiveFragment(false)

        isFragmentWithNavigationDrawer = false

        val isSingleIssueFirebase = isSingleIssueAppAmazon || isSingleIssueAppGoogle

        getSharedPreferences(PREFERENCE_FILE,
                Context.MODE_PRIVATE)
        val fragmentManager: FragmentManager = supportFragmentManager

        // Now Reading pops the back stack down to its own entry and keeps it (flags 0). It then
        // sets the content action-bar colour, turns the scrubber off and disables pull-to-refresh.
        if (resources.getString(R.string.nowreading_title) == name) {

            disableLayoutBehaviour()
            LogUtils.d(LOG_TAG, "Now Reading")
            fragmentManager.popBackStack(resources.getString(R.string.nowreading_title), 0)

            val color = resources.getColor(R.color.custom_actionbar_background_color)
            if (getMActionBarDrawable().color != color) {
                getMActionBarDrawable().color = color
            }

            EventBus.getDefault().post(ScrubberEvent().apply { mAction = "off" })
            enablePullTORefresh(false)

        } else {
            // Every other screen re-enables the layout behaviour, uses a grey action bar and makes
            // sure the bar is shown.
            enableLayoutBehaviour()
            val color = resources.getColor(R.color.solid_grey_40)
            if (getMActionBarDrawable().color != color) {
                getMActionBarDrawable().color = color
            }
            supportActionBar?.show()
        }

        // The Library has three cases. With no fragment for the tag, a new one is created. If it
        // exists and is visible in a multi-issue app, the stack is popped to it, and while offline
        // it is replaced. In any other case it is replaced only while offline. So a hidden Library
        // that exists while online adds nothing.
        if (resources.getString(R.string.issues_title) == name) {
            if (fragmentManager.findFragmentByTag(resources.getString(R.string.issues_title)) == null) {
                storeLibraryFragment = if (isFolderSectionEnabled) {
                    LibraryFolderSectionFragment()
                } else {
                    IssuesFragment()
                }

                tag = name

                fragment = storeLibraryFragment as Fragment

                if (!NetworkUtils.isConnectionAvailable(this)) Toast.makeText(this, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()

            } else if (!isSingleIssueFirebase && fragmentManager.findFragmentByTag(resources.getString(R.string.issues_title)).isVisible) {
                fragmentManager.popBackStack(resources.getString(R.string.issues_title), 0)

                if (!NetworkUtils.isConnectionAvailable(this)) {
                    if (storeLibraryFragment != null) {
                        val transaction = fragmentManager.beginTransaction()
                        transaction.remove(storeLibraryFragment as Fragment)
                        transaction.commit()
                    }

                    storeLibraryFragment = if (isFolderSectionEnabled) {
                        LibraryFolderSectionFragment()
                    } else {
                        IssuesFragment()
                    }

                    tag = name
                    fragment = storeLibraryFragment as Fragment

                    if (!NetworkUtils.isConnectionAvailable(this)) Toast.makeText(this, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()

                }
            } else if (!NetworkUtils.isConnectionAvailable(this)) {
                if (storeLibraryFragment != null) {
                    val transaction = fragmentManager.beginTransaction()
                    transaction.remove(storeLibraryFragment as Fragment)
                    transaction.commit()
                }

                storeLibraryFragment = if (isFolderSectionEnabled) {
                    LibraryFolderSectionFragment()
                } else {
                    IssuesFragment()
                }

                tag = name
                fragment = storeLibraryFragment as Fragment

                if (!NetworkUtils.isConnectionAvailable(this)) Toast.makeText(this, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
            }
        } else if (resources.getString(R.string.non_mib_content_title) == currentFragmentId) {
            disableLayoutBehaviour()
            // contentPath must already be set, by htmlContentPath or OpenHtmlContentEvent, before
            // the HTML reader is built.
            if (fragmentManager.findFragmentByTag(resources.getString(R.string.non_mib_content_title)) == null || isUpdated) {
                htmlContentFragment = ZipReaderFragment.newInstance(contentPath!!)
                tag = currentFragmentId
                fragment = htmlContentFragment
                isUpdated = false
            }

            val color = resources.getColor(R.color.custom_actionbar_background_color)
            if (getMActionBarDrawable().color != color) {
                getMActionBarDrawable().color = color
            }
            supportActionBar?.hide()
        } else if (resources.getString(R.string.pdf_content) == currentFragmentId) {
            disableLayoutBehaviour()
            // Uses the contentPath, contentName and pagePosition stored by pdfContent or
            // OpenPdfContent.
            if (fragmentManager.findFragmentByTag(resources.getString(R.string.pdf_content)) == null || isUpdated) {
                pdfContentFragment = ShowPdfContentFragment.newInstance(contentPath, contentName, pagePosition)
                tag = currentFragmentId
                fragment = pdfContentFragment
                isUpdated = false
            }

            val color = resources.getColor(R.color.custom_actionbar_background_color)
            if (getMActionBarDrawable().color != color) {
                getMActionBarDrawable().color = color
            }
            supportActionBar?.hide()
        } else if (resources.getString(R.string.grid_content) == currentFragmentId) {
            disableLayoutBehaviour()
            // If the grid content is not loaded yet, loading is retried after 1000 ms from
            // gridContentPath. Otherwise the app's start page opens and is recorded in the
            // singleton. The fragment added is whatever the singleton holds; if that is null,
            // nothing is added.
            if (fragmentManager.findFragmentByTag(resources.getString(R.string.grid_content)) == null || isUpdated) {
                if (GridAppContentSingleton.getInstance().appContent == null) {
                    Handler().postDelayed({
                        loadGridContent(resources.getString(R.string.grid_content), gridContentPath, resources.getString(R.string.issues_title))
                    }, 1000)
                } else {
                    startPage(GridAppContentSingleton.getInstance().appContent!!.appInfo?.startPage!!, 0, null, resources.getString(R.string.issues_title))

                    GridAppContentSingleton.getInstance().startPage = GridAppContentSingleton.getInstance().appContent!!.appInfo?.startPage!!
                }

                tag = currentFragmentId
                fragment = GridAppContentSingleton.getInstance().gridFragment
                isUpdated = false
            }
            val color = resources.getColor(R.color.custom_actionbar_background_color)
            if (getMActionBarDrawable().color != color) {
                getMActionBarDrawable().color = color
            }
            supportActionBar?.hide()
        } else if (resources.getString(R.string.favorites_title) == currentFragmentId) {
            // Favorites, My Account, About, Archive and RSS reuse one cached instance per activity
            // and add it only when no fragment with the tag is in the manager.
            if (fragmentManager.findFragmentByTag(resources.getString(R.string.favorites_title)) == null) {
                if (favoritesFragment == null) {
                    favoritesFragment = FavoritesFragment()
                }
                tag = currentFragmentId
                fragment = favoritesFragment
            }
        } else if (resources.getString(R.string.myaccount_title) == currentFragmentId) {
            if (fragmentManager.findFragmentByTag(resources.getString(R.string.myaccount_title)) == null) {
                if (myAccountFragment == null) {
                    myAccountFragment = MyAccountFragment()
                }
                tag = currentFragmentId
                fragment = myAccountFragment
            }
        } else if (LIVE_TAG == getLiveWindowTag(currentFragmentId)) {
            if (fragmentManager.findFragmentByTag(currentFragmentId) == null) {
                if (liveFragment == null) {
                    liveFragment = LiveFragment()
                }
                tag = currentFragmentId
                fragment = liveFragment
            }
        } else if (resources.getString(R.string.help_title) == currentFragmentId) {
            // Show help windows
            if (fragmentManager.findFragmentByTag(resources.getString(R.string.help_title)) == null) {
                // Help gets a new fragment each time no fragment with its tag exists.
                tag = currentFragmentId
                fragment = HelpFragment()
            }
        } else if (resources.getString(R.string.about_title) == currentFragmentId) {
            // Show about windows
            if (fragmentManager.findFragmentByTag(resources.getString(R.string.about_title)) == null) {
                if (aboutFragment == null) {
                    aboutFragment = AboutFragment()
                }
                tag = currentFragmentId
                fragment = aboutFragment
            }
        } else if (resources.getString(R.string.archive_title) == currentFragmentId) {
            if (fragmentManager.findFragmentByTag(resources.getString(R.string.archive_title)) == null) {
                if (archiveFragment == null) {
                    archiveFragment = ArchiveFragment()
                }
                tag = currentFragmentId
                fragment = archiveFragment
            }
        } else if (resources.getString(R.string.rss_feed_title) == currentFragmentId) {
            // Show rss feed
            if (fragmentManager.findFragmentByTag(resources.getString(R.string.rss_feed_title)) == null) {
                if (rssFeedFragment == null) {
                    rssFeedFragment = RSSFeedFragment()
                }
                tag = currentFragmentId
                // The feed URL is put into the arguments of the cached fragment each time it is
                // added again.
                val bundle = Bundle()
                bundle.putString(RSS_FEED_URL, isRSSFeedURL)
                fragment = rssFeedFragment
                fragment!!.arguments = bundle
            }
            isFragmentWithNavigationDrawer = true
        } else if (resources.getString(R.string.logout_title) == currentFragmentId &&
                resources.getBoolean(R.bool.fcm_json_enabled) &&
                resources.getBoolean(R.bool.brand_enable_social_sign_in) &&
                fireBaseAuth.currentUser != null) {
            fireBaseAuth.signOut()

            if (resources.getBoolean(R.bool.enable_facebook_sign_in)) {
                LoginManager.getInstance().logOut()
            }

            if (resources.getBoolean(R.bool.enable_google_sign_in)) {
                googleSignInClient.signOut()
            }

            if (resources.getBoolean(R.bool.enable_twitter_sign_in)) {
                TwitterCore.getInstance().sessionManager.clearActiveSession()
            }

            removeLogout()
            showSocialLoginDialog()
        }

        if (null != fragment && null != tag) {
            // Every screen except Archive pops back to Now Reading first, so Back returns there.
            // Archive is stacked on top of the current screen.
            if (resources.getString(R.string.archive_title) != currentFragmentId)

                fragmentManager.popBackStack(resources.getString(R.string.nowreading_title), 0)

            val transaction = fragmentManager.beginTransaction()
            if (LIVE_TAG == getLiveWindowTag(currentFragmentId)) {
                transaction.add(R.id.content, LiveFragment.newInstance(index, name), tag + index)
                liveWindowName = tag + index
            } else {
                transaction.add(R.id.content, fragment, tag)
            }

            if (tag == resources.getString(R.string.grid_content) && GridAppContentSingleton.getInstance().transitionType != null) {
                transaction.setCustomAnimations(GridAppContentSingleton.getInstance().transitionType[0],
                        GridAppContentSingleton.getInstance().transitionType[1])
            }


            // The back stack entry uses the same name as the tag, which is how the popBackStack
            // calls above find Now Reading and Library.
            transaction.addToBackStack(tag)
            transaction.commit()
        }

        // Sends a screen-view analytics event, but only when a new fragment tag was chosen.
        if (tag != null) {
            val event = AnalyticsEvent()
            event.mScreenTag = tag
            EventBus.getDefault().post(event)
        }

        // Close the navigation drawer
        getMDrawerLayout().closeDrawer(Gravity.LEFT)

        // In multi-issue apps, Archive turns on archive mode and its action bar, RSS keeps
        // navigation-drawer mode, and the content screens (Now Reading, HTML, PDF, grid) show a
        // back arrow while all others hide it. Single-issue apps only hide the toolbar title on
        // the content screens.
        if (!isSingleIssueFirebase) {
            if (fragment is ArchiveFragment && resources.getString(R.string.archive_title) == currentFragmentId) {
                setArchiveFragment(true)

                actionBarForRemoveIssues()

            } else if (fragment is RSSFeedFragment && resources.getString(R.string.rss_feed_title) == currentFragmentId) {
                isFragmentWithNavigationDrawer = true
            } else if (resources.getString(R.string.nowreading_title) == currentFragmentId ||
                    resources.getString(R.string.non_mib_content_title) == currentFragmentId ||
                    resources.getString(R.string.pdf_content) == currentFragmentId ||
                    resources.getString(R.string.grid_content) == currentFragmentId) {
                enableActionBackButton(true)
            } else
                enableActionBackButton(false)

        } else {
            if (resources.getString(R.string.nowreading_title) == currentFragmentId ||
                    resources.getString(R.string.non_mib_content_title) == currentFragmentId ||
                    resources.getString(R.string.pdf_content) == currentFragmentId ||
                    resources.getString(R.string.grid_content) == currentFragmentId) {
                getToolbarTitle()!!.visibility = View.GONE
            }
        }
    }

    /**
     * Method to switch between fragments on events posted by other classes.
     */
    override fun onEventMainThread(event: SwitchFragmentEvent) {
        switchVisibleFragment(event.fragment, 0)
    }

    /**
     * Opens html content when an event posted by other classes asks for it.
     */
    fun onEventMainThread(event: OpenHtmlContentEvent) {
        // The event fields are stored before switching, because the fragment is built from them.
        contentPath = event.contentPath
        isUpdated = event.isUpdated
        switchVisibleFragment(event.fragment, 0)
    }

    fun onEventMainThread(event: OpenPdfContent) {
        contentName = event.pdfName
        contentPath = event.pdfPath
        pagePosition = event.pagePosition
        isUpdated = event.isUpdated
        switchVisibleFragment(event.fragment, 0)
    }

    fun onEventMainThread(event: OpenGridContent) {
        // The grid is loaded from the event's path after a 1000 ms delay, using the event's
        // fragment name.
        isUpdated = event.isUpdated
        Handler().postDelayed({ loadGridContent(event.fragment, event.gridPath, resources.getString(R.string.issues_title)) }, 1000)
    }

    /**
     * LaunchFrom is false when the activity is really leaving and true during a configuration
     * change. The next launch reads it in onCreate and checkStartInAtLaunch. Open spinners and
     * login or progress singletons are dismissed so no window outlives the pause.
     */
    override fun onPause() {
        super.onPause()
        val prefs = getSharedPreferences(PREFERENCE_FILE, 0)
        if (!isChangingConfigurations) {
            prefs.edit().putBoolean("LaunchFrom", false).commit()
        } else {
            prefs.edit().putBoolean("LaunchFrom", true).commit()
        }
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
        AlvaVexLoginDialogInterface.getInstance()!!.onPause()
        ProgressDialogSingleton.getInstance()!!.dismiss()
    }

    /**
     * If an issue download was cancelled, the flag is reset and the login check is skipped this
     * time.
     */
    override fun onResume() {
        // After a cancelled issue download, reset the flag instead of checking login
        if (mLoginPreferences!!.cancelDownloadingIssue) {
            mLoginPreferences!!.saveCancelDownloadingIssue(false)
        } else {
            checkLogin()
        }
        super.onResume()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        return true
    }

    /**
     * If the drawer is already open after creation, the action bar gets a plain black background.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            // Give the action bar an opaque black background while the drawer is open.
            val actionBar = supportActionBar
            actionBar!!.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * IssueManager is not stopped while a pull-to-refresh restart is in progress.
     */
    override fun onStop() {
        super.onStop()
        if (IssueManager.getInstance()!!.isInitialized && !PULLTOREFRESH_CALLED) {
            IssueManager.getInstance()!!.onStop()
        }
    }

    /**
     * A real destroy sets CheckConfigState and LaunchFrom back to true. A configuration change
     * sets CheckConfigState to false, so the recreated activity keeps its screen. Both receivers
     * were registered unconditionally in onCreate and are unregistered here.
     */
    override fun onDestroy() {
        // If we were bound, we should unbind again, so we don't leak.
        if (isFulfillmentServiceBound) {
            unbindService(mFulfillmentServiceConnection)
        }
        val prefs = getSharedPreferences(PREFERENCE_FILE, 0)

        if (!isChangingConfigurations) {
            if (!PULLTOREFRESH_CALLED) {
                IssueManager.getInstance()!!.destroy()
            }
            prefs.edit().putBoolean("CheckConfigState", true).commit()
            prefs.edit().putBoolean("LaunchFrom", true).commit()
        } else {
            prefs.edit().putBoolean("CheckConfigState", false).commit()
        }
        unregisterReceiver(onDownloadComplete)
        unregisterReceiver(onNotificationClicked)

        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
        AlvaVexLoginDialogInterface.getInstance()!!.onDestroy()
        CheckUserAccessSingleton.getInstance()!!.destroy(this)
        ProgressDialogSingleton.getInstance()!!.dismiss()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Intents delivered to a running instance go through the same internal-link handling as
        // the launch intent.
        handleIntent(intent)
    }

    protected fun handleIntent(intent: Intent): Boolean {
        val launchIntent = intent.data
        var result = false
        if (launchIntent != null && launchIntent.scheme != null
                && launchIntent.scheme!! == "internal") {
            result = true
            supportFragmentManager.executePendingTransactions() // the Library the start shows is the one the link's preview goes to
            val event = InternalLinkEvent()
            event.mDestination = launchIntent.schemeSpecificPart.substring(2)
            onEvent(event)
        }
        return result
    }

    override fun onEvent(event: InternalLinkEvent) {
        super.onEvent(event)
        // Destinations take the form command/param[/extra[/extra]]. Trailing empty segments are
        // dropped, so "library/open/" works. Anything with fewer than two segments is ignored.
        val parts = event.mDestination.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (parts.size < 2) {
            return
        }

        val cmd = parts[0]

        val param0 = parts[1]

        // "issue/42/<vertical>[/<block>]" opens a downloaded, ready issue at that vertical. A
        // known issue that is not ready is previewed, and an unknown one gets a toast. "issue/42"
        // and "issue/42/open" preview a placeholder product of type 0, with id -1 if the id did
        // not parse.
        if ("issue".equals(cmd, ignoreCase = true)) {
            var id: Long = -1
            try {
                id = java.lang.Long.parseLong(param0)
            } catch (e: NumberFormatException) {
                LogUtils.e(LOG_TAG, "Unable to parse issue id", e)
            }

            if (parts.size > 2 && !"open".equals(parts[2], ignoreCase = true)) {
                if (id != -1L) {
                    val product = IssueManager.getInstance()!!.productList.getProductItem(id, 0)
                    if (product == null) {
                        // Create toast
                        Toast.makeText(applicationContext, "Unable to find issue", Toast.LENGTH_SHORT).show()
                        return
                    }
                    if (TextUtils.isEmpty(product.issueDirectory) || product.state != ProductInfo.STATE_READY) {
                        // Open the issue in the preview list
                        val previewEvent = IssuePreviewEvent()
                        previewEvent.mProduct = product
                        previewEvent.mOnlyThisProduct = true
                        switchVisibleFragment(resources.getString(R.string.issues_title), 0)
                        // Posted as a sticky event, so the Library fragment created by the switch
                        // still receives it when it registers later.
                        EventBus.getDefault().postSticky(previewEvent)
                    } else {
                        val loadEvent = LoadNewMIBEvent()
                        loadEvent.mMIBPath = product.issueDirectory
                        loadEvent.mStartVerticalId = parts[2]
                        if (parts.size > 3) {
                            loadEvent.mStartBlockId = parts[3]
                        }
                        EventBus.getDefault().post(loadEvent)
                    }
                }
            } else {
                val previewEvent = IssuePreviewEvent()
                previewEvent.mProduct = ProductInfo(applicationContext)
                previewEvent.mProduct!!.id = id
                previewEvent.mProduct!!.type = 0
                previewEvent.mOnlyThisProduct = true
                switchVisibleFragment(resources.getString(R.string.issues_title), 0)
                EventBus.getDefault().postSticky(previewEvent)
            }
        }

        // "subscriptions/open" shows the popup. "subscriptions/<id>" previews a placeholder
        // product of type 1.
        if ("subscriptions".equals(cmd, ignoreCase = true)) {
            if ("open".equals(param0, ignoreCase = true)) {
                EventBus.getDefault().post(SubscriptionPopupEvent())
            } else {
                val previewEvent = IssuePreviewEvent()
                previewEvent.mProduct = ProductInfo(applicationContext)
                var id: Long = -1
                try {
                    id = java.lang.Long.parseLong(param0)
                } catch (e: NumberFormatException) {
                    LogUtils.e(LOG_TAG, "Unable to parse subscription id", e)
                }

                previewEvent.mProduct!!.id = id
                previewEvent.mProduct!!.type = 1
                previewEvent.mOnlyThisProduct = true
                switchVisibleFragment(resources.getString(R.string.issues_title), 0)
                EventBus.getDefault().postSticky(previewEvent)
            }
        }
        // Check if the parameter "open" has entered.
        if (!"open".equals(param0, ignoreCase = true)) {
            return
        }

        if ("library".equals(cmd, ignoreCase = true)) {
            switchVisibleFragment(resources.getString(R.string.issues_title), 0)
        }

        if ("help".equals(cmd, ignoreCase = true)) {
            CheckHelpMibStateSingleton.Instance().setState(1)
            switchVisibleFragment(resources.getString(R.string.help_title), 0)
        }

        if ("my_account".equals(cmd, ignoreCase = true)) {
            switchVisibleFragment(resources.getString(R.string.myaccount_title), 0)
        }

        if ("live".equals(cmd, ignoreCase = true)) {
            // Opens the default live window recorded by showLiveWindows, if one exists.
            defaultLiveWindowName?.let {
                if (it.isNotEmpty()) {
                    switchVisibleFragment(it, defaultLiveWindowIndex)
                }
            }
        }

        if ("now_reading".equals(cmd, ignoreCase = true)) {
            val path = baseContext.getSharedPreferences(ContentFragment.PREFERENCE_FILE,
                    Context.MODE_PRIVATE).getString(ContentFragment.ISSUE_KEY, null)
            // Now Reading opens only for a stored, non-demo issue folder that still exists on
            // disk.
            if (path == null || path.contains("/files/demo/demo")) {
                Toast.makeText(this, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
            } else {
                if (File(path).exists()) {
                    switchVisibleFragment(resources.getString(R.string.nowreading_title), 0)
                } else {
                    Toast.makeText(this, resources.getString(R.string.no_issue_downloaded), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * After a successful decompression of anything other than the demo MIB, the favorites service
     * is told that the issue at that path is available. A dead service is ignored.
     */
    override fun onEventMainThread(event: DecompressEvent?) {
        super.onEventMainThread(event)
        if (event!!.isDone) {
            if (event.result == false || event.mDecompressPath != demoMIBPath) {
                if (event.result == true) {
                    val msg = Message.obtain()
                    msg.what = FavoritesService.MSG_SET_AVAILABLE
                    val bundle = Bundle()
                    bundle.putString(FavoritesService.ISSUE_ID_KEY, event.mDecompressPath)
                    bundle.putBoolean(FavoritesService.IS_AVAILABLE_KEY, true)
                    msg.data = bundle
                    try {
                        mFavoritesService!!.send(msg)
                    } catch (e: RemoteException) {
                        // A dead favorites service is ignored here.
                    }

                }
            }
        }
    }

    /**
     * Check if we should post any pending download complete events.
     */
    internal fun checkPendingDownloadComplete() {
        // Keys are issue keys parsed as Int and then widened. Values are MIB ids, and entries with
        // 0 are skipped. An entry is removed only when the report succeeds, so failed ones are
        // retried on the next call. Keys that do not parse are logged and kept.
        val p = getSharedPreferences(PENDING_DOWNLOAD_COMPLETE_PREFS, Context.MODE_PRIVATE)

        for (key in p.all.keys) {
            try {
                val downloadId = Integer.valueOf(key).toLong()
                val issueId = p.getInt(key, 0)
                if (issueId != 0) {
                    mFulfillmentBinder!!.service.postDownloadComplete(downloadId, issueId, object : Listeners.PostDownloadCompleteListener {
                        override fun onSuccess() {
                            val _p = getSharedPreferences(PENDING_DOWNLOAD_COMPLETE_PREFS, Context.MODE_PRIVATE)
                            _p.edit().remove(key).apply()
                        }

                        override fun onFail() {

                        }
                    })
                }
            } catch (e: IllegalStateException) {
                LogUtils.e(LOG_TAG, "Unable post download complete", e)
            } catch (e: NumberFormatException) {
                LogUtils.e(LOG_TAG, "Unable post download complete", e)
            }

        }
    }

    /**
     * Returns at once when the service has no config, skipping the dialog, My Account and
     * share-menu updates too. Handlers are built only after consent: each configured key adds its
     * handler, and Firebase is used only when no other key exists. For example, only a Flurry key
     * plus Facebook gives Flurry and Facebook handlers.
     */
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

                        // The classic Omniture handler needs a key with neither the config asset
                        // nor the 4x flag. The update handler needs both the asset and the flag.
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
                }, ConsentErrorLogger)

        val inclusiveIssueSharedPreferences = getSharedPreferences(INCLUSIVE_ISSUE_PREFERENCES, Context.MODE_PRIVATE)
        // The inclusive-issue offer appears once per install in multi-issue apps. The first-open
        // flag is cleared before the dialog is shown.
        if (config.inclusive_issue_id != 0 && !isSingleIssueApp && inclusiveIssueSharedPreferences.getBoolean(INCLUSIVE_ISSUE_FIRST_OPEN, true)) {
            inclusiveIssueSharedPreferences.edit().putBoolean(INCLUSIVE_ISSUE_FIRST_OPEN, false).apply()
            InclusiveIssueAlertDialogFragment
                    .newInstance(R.string.inclusive_issue_download_dialog_title, R.string.inclusive_issue_download_dialog_text,
                            config.inclusive_issue_id).show(supportFragmentManager, null)
        }

        // A test device with subscription state "test" enables My Account. Otherwise only
        // "production" does. Single-issue apps keep the current value.
        if (!isSingleIssueApp) {
            val version = config.subscriptionApiState
            if (config.test_device && "test".equals(version, ignoreCase = true)) {
                isMyAccountEnabled = true
            } else {
                isMyAccountEnabled = "production".equals(version, ignoreCase = true)
            }
        }

        // Row 3 follows Now Reading, Library and Favorites in a multi-issue drawer. The My Account
        // row is inserted there unless that row already matches by icon or title. getItem(3) needs
        // at least four rows.
        if (isMyAccountEnabled) {
            val adapter = (mDrawerList.adapter as HeaderViewListAdapter).wrappedAdapter as ArrayAdapter<Triple<Int, String, Int>>
            navigationDrawerItems = 3
            val triple = adapter.getItem(navigationDrawerItems)
            if (triple!!.first != R.drawable.my_account && triple.second != resources.getString(R.string.myaccount_title)) {
                adapter.insert(Triple(R.drawable.my_account, resources.getString(R.string.myaccount_title), 0), navigationDrawerItems)
            }
        }

        // Shows or hides the share item to match the config, and rebuilds the menu only when the
        // visibility changes.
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

    /**
     * Runs on a background thread. The price comes from micro units, so 2990000 becomes "2.99".
     * Purchases without a currency code are not reported.
     */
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
        // Extracts the MIB into the directory the event names, if a decompressor exists.
        mMIBDecompressor?.extractMibToFolder(event.mMIBFilePath, event.mDestinationDirectory)
    }

    /**
     * StoreManager sees every result first. After that, sign-in results go to the Facebook
     * callback manager, the Google task (request code 9001, the same value as RC_SIGN_IN) and the
     * Twitter button. A Google account shows the loading layout before the Firebase exchange
     * starts.
     */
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

    /**
     * In single-issue apps, Back leaves only when no readable non-demo issue is stored. When
     * issue.xml exists, the key is consumed and nothing happens.
     */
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
        return super.onKeyDown(keyCode, event)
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

    /**
     * When the initial page is enabled and no session token is stored, the login dialog is set up
     * over this activity.
     */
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
        // The "revokeIssues" text event sends multi-issue apps back to the Library.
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
        // commit writes synchronously, so the next isFolderSectionEnabled read sees the new value.
        val settings = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putBoolean(PREFS_FOLDER_SECTION_ENABLED, state)
        editor.commit()
    }

    fun checkSingleIssueForStartIn() {
        // Only multi-issue apps redirect at launch; single-issue apps keep their loaded MIB.
        if (!(isSingleIssueAppAmazon || isSingleIssueAppGoogle)) {
            checkStartInAtLaunch()
        }
    }

    /**
     * Clears the session token when the saved process id differs from the current one.
     */
    private fun checkValidSessionToken() {
        // With both flags set, a process id that differs from the one saved in onSaveInstanceState
        // means the process was restarted. The session token and key are then cleared, so
        // checkLogin asks for a login again.
        val isEnableInitialPage = resources.getBoolean(R.bool.app_enable_initial_page)
        val isForceLoginEnable = resources.getBoolean(R.bool.enable_force_logout)
        if (isEnableInitialPage && isForceLoginEnable) {
            currentProcessId = Process.myPid()
            val processId = AlvaVexPreferenceManager(applicationContext).getProcessId()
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

    /**
     * Saves the live window, archive mode and navigation-drawer mode for onCreate, and records the
     * process id used by checkValidSessionToken.
     */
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
        // A visible live window fragment counts as visible content; otherwise the base class
        // decides.
        val contentFragment = supportFragmentManager.findFragmentByTag(liveWindowName)
        if (contentFragment != null && contentFragment.isVisible) {
            return true
        } else {
            return super.fragVisibleStatus()
        }
    }

    /**
     * Clears the cached config and library, then asks the service for a new config. A non-null
     * result sets the shared refresh flags and restarts this activity with no animation. A null
     * result stops the spinner and shows a toast. Offline, only a toast is shown.
     */
    override fun onRefresh() {
        if (NetworkUtils.isConnectionAvailable(this)) {
            if (isFulfillmentServiceBound) {
                mFulfillmentBinder!!.service.appConfigReceived = false
                mFulfillmentBinder!!.service.mAppConfig = null
                mFulfillmentBinder!!.service.mLibrary = null
                mFulfillmentBinder!!.service.requestAppConfig(object : Listeners.AppConfigRequestListener {
                    override fun onResult(config: AppConfig?) {
                        // The listener removes itself first, so the service does not call it
                        // again.
                        mFulfillmentBinder!!.service.removeAppConfigRequestListener(this)
                        if (config != null) {
                            mFulfillmentBinder!!.service.mAppConfig = config
                            // This reload the config values
                            AppRater.mInstance = null // clear the previous config data
                            PULLTOREFRESH_CALLED = true
                            setRefreshing(true)
                            val gridContentSingleton = GridAppContentSingleton.getInstance()
                            gridContentSingleton.pullToRefresh = true
                            showSocialLoginDialog = true
                            val intent = intent
                            // Suppressing the transition around finish and startActivity makes the
                            // restart look like a reload in place.
                            overridePendingTransition(0, 0)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                            finish()
                            overridePendingTransition(0, 0)
                            startActivity(intent)
                        } else {
                            pullToRefreshView.isRefreshing = false
                            Toast.makeText(applicationContext, R.string.unable_to_fetch_appconfig, Toast.LENGTH_LONG).show()
                        }
                    }
                })
            }
            isRefreshing = true
        } else {
            Toast.makeText(applicationContext, R.string.no_internet_connection, Toast.LENGTH_LONG).show()
            pullToRefreshView.isRefreshing = false
        }
    }

    /**
     * Intents marked with the notification-click extra add a "Notification clicked" event row to
     * the local analytics database.
     */
    fun notificationClickAnalytics(data: Intent?) {
        if (data != null) {
            val isNotificationClick = data.getBooleanExtra("ISNOTIFICATIONCLICK", false)
            if (isNotificationClick) {
                val appEvents = AppEvents()
                appEvents.analytics_event_id = AlvaVexAnalyticsEvents().getEventId("Notification clicked")
                PushEventInDB.getInstance().insertInDB(this, appEvents)
            }
        }
    }

    /**
     * Hook for subclasses when an app config arrives; it does nothing here.
     */
    open fun appConfigReceived(appConfig: AppConfig?) {}

    /**
     * Type -1 opens the target page with the event's article, and type 2 opens it without one.
     * Both need a target id and a source page id. Other types are ignored.
     */
    fun onEventMainThread(event: LinkEvent) {
        var targetPageId: String? = null
        when (event.type) {
            -1 -> {
                if (event.targetId != null && event.sourcePageId != null) {
                    targetPageId = getPageId(event.targetId!!, event.sourcePageId!!)
                }
                if (targetPageId != null)
                    startPage(targetPageId, event.transition, event.article, resources.getString(R.string.nowreading_title))
            }
            2 -> {
                if (event.targetId != null && event.sourcePageId != null) {
                    targetPageId = getPageId(event.targetId!!, event.sourcePageId!!)
                }
                if (targetPageId != null)
                    startPage(targetPageId, event.transition, null, resources.getString(R.string.nowreading_title))
            }
        }
    }

    fun onEventMainThread(event: SembleInternalLinkEvent) {
        // Opens the first page carrying the event's tag, or logs that no page has it.
        val targetPageId = getFirstPageWithTag(event.pageTag)
        if (targetPageId != null) {
            startPage(targetPageId, event.transition, null, resources.getString(R.string.nowreading_title))
        } else {
            LogUtils.d(LOG_TAG, "Unable to find page with tag: " + event.pageTag)
        }
    }


    /**
     * Exchanges the Google ID token for a Firebase session. On success the profile is sent as
     * {"login_data": {"source":"google", "person_*": ...}}, the Logout row is added, and a visible
     * sign-in dialog is removed. On failure the dialog's buttons come back with a toast.
     */
    private fun fireBaseAuthWithGoogle(acct: GoogleSignInAccount) {
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        fireBaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        if (fireBaseAuth.currentUser != null) {
                            val name = acct.displayName
                            val given_name = acct.givenName
                            val family_name = acct.familyName
                            val email = acct.email
                            val profilePicUrl: String?

                            val profilePics = acct.photoUrl
                            profilePicUrl = if (profilePics != null) {
                                profilePics.toString()
                            } else {
                                null
                            }

                            val userDataObject = JSONObject()
                            val user_login_data = JSONObject()
                            user_login_data.put("source", "google")
                            user_login_data.put("person_name", name)
                            user_login_data.put("person_given_name", given_name)
                            user_login_data.put("person_family_name", family_name)
                            user_login_data.put("person_email", email)
                            user_login_data.put("person_photo", profilePicUrl)
                            userDataObject.put("login_data", user_login_data)

                            val userData = userDataRequestBody(userDataObject)
                            postUserSocialLoginData(userData)
                            showLogout()

                            val socialDialog = supportFragmentManager.findFragmentByTag("socialLoginDialog")
                            if (socialDialog != null && socialDialog.isVisible) {
                                supportFragmentManager.beginTransaction().remove(socialDialog).commit()
                            }
                        }

                    } else {
                        if (socialLoginLoadingLayout != null)
                            socialLoginLoadingLayout?.visibility = View.GONE
                        if (socialLoginLayout != null)
                            socialLoginLayout?.visibility = View.VISIBLE
                        Toast.makeText(applicationContext, resources.getString(R.string.social_login_authentication_failure), Toast.LENGTH_SHORT).show()
                    }
                }
    }

    private fun showSocialLoginDialog() {
        // Looking up the tag first keeps a second dialog from opening while one is already
        // attached.
        val socialDialog = supportFragmentManager.findFragmentByTag("socialLoginDialog")
        if (socialDialog == null) {
            val dialog = AlvaVexSocialLoginDialog()
            dialog.show(supportFragmentManager, "socialLoginDialog")
        }
    }

    /**
     * The dialog passes its views here so onActivityResult and the Google path can change them.
     */
    private fun initializeTwitterLoginButton(twitterLoginBt: TwitterLoginButton?) {
        twitterLoginButton = twitterLoginBt
    }

    private fun initializeSocialLoginLayout(layout: RelativeLayout?) {
        socialLoginLayout = layout
    }

    private fun initializeSocialLoginLoadingLayout(layout: RelativeLayout?) {
        socialLoginLoadingLayout = layout
    }

    fun postUserSocialLoginData(userDataRequestBody: RequestBody?) {
        // Only sent while the service is bound; success and failure are both ignored.
        if (isFulfillmentServiceBound)
            mFulfillmentBinder!!.service.postUserSocialLoginData(userDataRequestBody,
                    object : Listeners.PostUserSocialLoginDataListener {
                        override fun onSuccess() {}
                        override fun onFail() {}
                    })
    }

    /**
     * Copies the object by parsing its text again and wraps it as a UTF-8 JSON request body. A
     * JSONException, including the one from a null object's "null" text, returns null.
     */
    fun userDataRequestBody(userDataObject: JSONObject?): RequestBody? {
        val JSON = MediaType.parse("application/json; charset=utf-8")
        try {
            val jsonObject = JSONObject(userDataObject.toString())
            return RequestBody.create(JSON, jsonObject.toString())
        } catch (e: JSONException) {
        }

        return null
    }

    /**
     * Inclusive Alert dialog
     */
    class InclusiveIssueAlertDialogFragment : DialogFragment() {
        /**
         * The arguments set by newInstance give the title, message and issue id. Yes starts
         * downloading that issue and opens Now Reading. No goes to InclusiveIssueCancelListener.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val titleId = this.arguments!!.getInt("title")
            val msgId = this.arguments!!.getInt("msg")
            val id = this.arguments!!.getInt("id")
            return AlertDialog.Builder(this.activity)
                    .setTitle(titleId)
                    .setMessage(msgId)
                    .setPositiveButton(android.R.string.yes) { _, _ ->
                        IssueManager.getInstance()!!.startDownload(id.toLong())
                        (activity as WhiteLabelActivity).switchVisibleFragment(resources.getString(R.string.nowreading_title), 0)
                    }
                    .setNegativeButton(android.R.string.no, InclusiveIssueCancelListener)
                    .create()
        }

        companion object {

            /**
             * Stores the two string resource ids and the issue id as arguments, so the dialog can
             * be rebuilt after recreation.
             */
            fun newInstance(title: Int, msg: Int, id: Int): InclusiveIssueAlertDialogFragment {
                val frag = InclusiveIssueAlertDialogFragment()
                val args = Bundle()
                args.putInt("title", title)
                args.putInt("msg", msg)
                args.putInt("id", id)
                frag.arguments = args
                return frag
            }
        }


    }

    companion object {
        /**
         * Companion values are shared by every instance and last for the whole process, which is
         * how the refresh and social-dialog flags reach the restarted activity.
         */
        internal val LOG_TAG = "WhiteLabelActivity"

        private val PREFERENCE_FILE =
            "com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity"

        private val PENDING_DOWNLOAD_COMPLETE_PREFS = "DownloadCompletePreferences"
        private val INCLUSIVE_ISSUE_PREFERENCES = "InclusiveIssuePreferences"
        private val INCLUSIVE_ISSUE_FIRST_OPEN = "InclusiveIssueFirst"

        private const val RC_SIGN_IN = 9001

        val RSS_FEED_URL = "rss_feed_url"

        private val LIVE_WINDOW_NAME = "liveNameWindow";

        internal var isSingleIssueApp = false
        /**
         * Single-issue flags decide which drawer rows exist, where live rows start, whether the
         * Library can be opened and how Back behaves.
         */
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
        /**
         * Compared with each live window's configured tag_name to tell live screens apart from
         * other menu titles.
         */
        private var LIVE_TAG = "Live"


        var isMyAccountEnabled: Boolean = false
        /**
         * Compared with the START_IN constants. "None" is only handled in checkStartInAtLaunch,
         * where it becomes "Library".
         */
        private var startIn: String? = null

        private val START_IN_LIVE = "Live"
        private val START_IN_LIBRARY = "Library"
        private val START_IN_MY_ACCOUNT = "MyAccount"
        private val START_IN_HELP = "Help"
        var isRSSFeedEnabled: Boolean = false

        private var isOmnitureEnabled = false
        private var isOmniture4xEnabled = false

        /**
         * Set by onRefresh so the restarted activity does not show the sign-in dialog again.
         */
        private var showSocialLoginDialog = false

        internal lateinit var firebaseAnalytics: FirebaseAnalytics

        private val FRAG_WITH_NAV = "frag_with_name"
        private val ARCHIVE_FRAG = "archive_frag"

        /**
         * Full-screen sign-in dialog that shows only the providers enabled in resources. It
         * reaches the host activity's auth objects by casting, so it must be shown from a
         * WhiteLabelActivity.
         */
        class AlvaVexSocialLoginDialog : DialogFragment() {

            private var fbLoginButton: LoginButton? = null
            private var googleLoginButton: SignInButton? = null
            private var twitterLoginButton : TwitterLoginButton? = null
            private var skipSocialLogin : Button? = null
            var socialLoginLayout: RelativeLayout? = null
            var socialLoginLoadingLayout: RelativeLayout? = null

            override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                // Applies the login style without a title.
                setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LoginDialogStyle)
            }

            override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                      savedInstanceState: Bundle?): View? {
                // The layouts are handed to the activity right away, so the Google result in
                // onActivityResult can switch them.
                val view = inflater.inflate(R.layout.social_sign_in_dialog, container, false)
                socialLoginLayout = view?.findViewById(R.id.social_sign_in_layout)
                socialLoginLoadingLayout = view?.findViewById(R.id.social_sign_in_loading_layout)
                (this.activity as WhiteLabelActivity).initializeSocialLoginLayout(socialLoginLayout)
                (this.activity as WhiteLabelActivity).initializeSocialLoginLoadingLayout(socialLoginLoadingLayout)
                fbLoginButton = view?.findViewById(R.id.fb_login_button)
                if (resources.getBoolean(R.bool.enable_facebook_sign_in)) {
                    fbLoginButton?.visibility = View.VISIBLE
                    // Asks Facebook only for email and public profile. The callback is registered
                    // with the activity's manager, which gets results through onActivityResult.
                    fbLoginButton?.setReadPermissions("email", "public_profile")
                    fbLoginButton?.registerCallback((this.activity as WhiteLabelActivity).fbCallbackManager,
                        object : FacebookCallback<LoginResult> {
                            override fun onSuccess(loginResult: LoginResult?) {
                                socialLoginLayout?.visibility = View.GONE
                                socialLoginLoadingLayout?.visibility = View.VISIBLE
                                loginResult?.accessToken?.let { handleFacebookAccessToken(it) }
                            }
                            override fun onCancel() {}
                            override fun onError(exception: FacebookException?) {}
                        })
                } else {
                    fbLoginButton?.visibility = View.GONE
                }
                googleLoginButton = view?.findViewById(R.id.google_login_button)
                // The Google button's first child is assumed to be its label; it is renamed and
                // resized to match the Twitter button.
                val tv = googleLoginButton?.getChildAt(0) as TextView?
                tv?.text = resources.getString(R.string.social_login_google_sign_in)
                tv?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15F)
                if (resources.getBoolean(R.bool.enable_google_sign_in)) {
                    googleLoginButton?.visibility = View.VISIBLE
                    googleLoginButton?.setOnClickListener(object: View.OnClickListener {
                        override fun onClick(view: View?) {
                            googleSignIn()
                        }
                    })
                } else {
                    googleLoginButton?.visibility = View.GONE
                }
                twitterLoginButton = view?.findViewById(R.id.twitter_login_button)
                twitterLoginButton?.text = resources.getString(R.string.social_login_twitter_sign_in)
                twitterLoginButton?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15F)
                if (resources.getBoolean(R.bool.enable_twitter_sign_in)) {
                    twitterLoginButton?.visibility = View.VISIBLE
                    // A Twitter session first shows the loading layout, then goes to the Firebase
                    // exchange. Failures are ignored.
                    twitterLoginButton?.callback = object : Callback<TwitterSession>() {
                        override fun success(result: Result<TwitterSession>?) {
                            socialLoginLayout?.visibility = View.GONE
                            socialLoginLoadingLayout?.visibility = View.VISIBLE
                            handleTwitterSession(result!!.data)
                        }
                        override fun failure(exception: TwitterException) {

                        }
                    }
                    (this.activity as WhiteLabelActivity).initializeTwitterLoginButton(twitterLoginButton)
                } else {
                    twitterLoginButton?.visibility = View.GONE
                }
                skipSocialLogin = view.findViewById(R.id.skip_social_login)
                skipSocialLogin?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // Skipping closes the dialog without signing in; onStart turns off every
                        // other way to dismiss it.
                        this@AlvaVexSocialLoginDialog.dialog.dismiss()
                    }
                })
                return view
            }

            private fun googleSignIn() {
                // Started from the activity, not the fragment, so the result reaches
                // WhiteLabelActivity.onActivityResult with RC_SIGN_IN.
                val signInIntent = (this.activity as WhiteLabelActivity).googleSignInClient.signInIntent
                this.activity?.startActivityForResult(signInIntent, RC_SIGN_IN)
            }

            /**
             * A null token, or one without a token string, does nothing. On Firebase success the
             * Graph profile is fetched. On failure the buttons come back with a toast.
             */
            fun handleFacebookAccessToken(token: AccessToken?) {
                var authCredential : AuthCredential? = null
                token?.token?.let { tok -> authCredential = FacebookAuthProvider.getCredential(tok) }
                authCredential?.let {
                    (this@AlvaVexSocialLoginDialog.activity as WhiteLabelActivity).fireBaseAuth.signInWithCredential(
                        it
                    )
                        .addOnCompleteListener(this@AlvaVexSocialLoginDialog.activity!!,
                            object : OnCompleteListener<AuthResult> {
                                override fun onComplete(task: Task<AuthResult>) {
                                    if (task.isSuccessful) {
                                        val firebaseUser : FirebaseUser? = (this@AlvaVexSocialLoginDialog.activity as WhiteLabelActivity).fireBaseAuth.currentUser
                                        if (firebaseUser != null) {
                                            facebookGraphApiResponse(token)
                                        }
                                    } else {
                                        socialLoginLoadingLayout?.visibility = View.GONE
                                        socialLoginLayout?.visibility = View.VISIBLE
                                        var authenticationFailureMessage = resources.getString(R.string.social_login_authentication_failure)
                                        Toast.makeText(
                                            this@AlvaVexSocialLoginDialog.activity,
                                            authenticationFailureMessage,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            })
                }
            }

            /**
             * Requests name, first and last name, email and picture for the token's user. Missing
             * fields stay null, and org.json's put leaves null values out of login_data. The
             * picture is taken from picture.data.url.
             */
            private fun facebookGraphApiResponse(accessToken : AccessToken?) {
                var fieldParams = "name,first_name,last_name,email,picture"
                var name: String? = null
                var firstName : String? = null
                var lastName : String? = null
                var email : String? = null
                var picture : String? = null
                val request: GraphRequest = GraphRequest(accessToken,
                    accessToken?.userId + "?fields=" + fieldParams,
                    null,
                    HttpMethod.GET,
                    object : GraphRequest.Callback {
                        override fun onCompleted(response: GraphResponse) {
                            if (response.jsonObject != null) {
                            if (response.jsonObject.has("name")) {
                                name = response.jsonObject.get("name") as String
                            }
                            if (response.jsonObject.has("first_name")) {
                                firstName = response.jsonObject.get("first_name") as String
                            }
                            if (response.jsonObject.has("last_name")) {
                                lastName = response.jsonObject.get("last_name") as String
                            }
                            if (response.jsonObject.has("email")) {
                                email = response.jsonObject.get("email") as String
                            }
                            if (response.jsonObject.has("picture") && response.jsonObject.getJSONObject("picture").has("data")) {
                                picture = response.jsonObject.getJSONObject("picture").getJSONObject(
                                    "data"
                                ).get("url") as String
                            }
                            }
                            var userData = JSONObject()
                            var loginData = JSONObject()
                            loginData.put("source", "facebook")
                            loginData.put("name", name)
                            loginData.put("first_name", firstName)
                            loginData.put("last_name", lastName)
                            loginData.put("email", email)
                            loginData.put("picture", picture)
                            userData.put("login_data", loginData)
                            // Posts the profile, adds the Logout row and closes the dialog, even
                            // when the Graph response had no JSON.
                            var userDataRequestBody = (this@AlvaVexSocialLoginDialog.activity as WhiteLabelActivity).userDataRequestBody(userData)
                            (this@AlvaVexSocialLoginDialog.activity as WhiteLabelActivity).postUserSocialLoginData(userDataRequestBody)
                            (this@AlvaVexSocialLoginDialog.activity as WhiteLabelActivity).showLogout()
                            this@AlvaVexSocialLoginDialog.dialog.dismiss()
                        }
                    });
                request.executeAsync()
            }

            private fun handleTwitterSession(session : TwitterSession) {
                // The token and secret become a Firebase Twitter credential. The result goes to
                // TwitterLoginCompleteListener with this dialog and the session.
                val authToken = session.authToken
                val authTokenToken = authToken as TwitterAuthToken
                val token : String = authTokenToken.token
                val secret : String = authTokenToken.secret
                val credential = TwitterAuthProvider.getCredential(token, secret)
                (this@AlvaVexSocialLoginDialog.activity as WhiteLabelActivity).fireBaseAuth.signInWithCredential(credential).addOnCompleteListener(this@AlvaVexSocialLoginDialog.activity!!, TwitterLoginCompleteListener(this, session))
            }

            override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
                val dialog = super.onCreateDialog(savedInstanceState)
                // Do not show a title bar
                val win = dialog.window
                // Removes the window title bar as well as using the no-title style.
                win?.requestFeature(Window.FEATURE_NO_TITLE)
                return dialog
            }

            override fun onStart() {
                super.onStart()
                val dialog = dialog
                // Fills the whole screen and cannot be cancelled by Back or outside touches, so
                // only a sign-in or the skip button closes it.
                if (dialog != null) {
                    val width = ViewGroup.LayoutParams.MATCH_PARENT
                    val height = ViewGroup.LayoutParams.MATCH_PARENT
                    dialog.window?.setLayout(width, height)
                    dialog.setCancelable(false)
                    dialog.setCanceledOnTouchOutside(false)
                }
            }
        }
    }
}
