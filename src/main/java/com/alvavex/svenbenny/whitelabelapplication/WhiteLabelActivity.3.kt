package com.alvavex.svenbenny.whitelabelapplication

import android.app.Application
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
import android.os.Bundle
import android.os.IBinder
import android.support.v4.widget.DrawerLayout
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.TextView
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.facebook.CallbackManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.AlvaVexDrawerToggle
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.LogoutPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig

import io.fabric.sdk.android.Fabric

import java.io.File

class WhiteLabelActivity : AlvaVexActivity() {
    private var liveWindowName: String?=null
    private var contentPath:String?=null
    private var contentName:String?=null
    private var pagePosition:Int=0


    private var mFacebookEnabled:Boolean=false
    private var mFacebookApiKey:String?=null
    private var demoAvailabe:Boolean=false

    private val onNotificationClicked = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    private var mFulfillmentServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
        }

        override fun onServiceDisconnected(name: ComponentName) {
        }
    }

    private var mLoginPreferences: LoginPreferences? = null
    internal var mLogoutPreferences : LogoutPreferences? = null


    private var fbCallbackManager: CallbackManager? = null

    lateinit var fireBaseAuth: FirebaseAuth
    private var isFragmentWithNavigationDrawer: Boolean = false
    private var googleSignInClient: GoogleSignInClient? = null
    internal var twitterAuthConfig: TwitterAuthConfig? = null
    internal var progressDialog: ProgressDialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If brand_screenshot_disable is set true, disable screenshot
        if (resources.getBoolean(R.bool.brand_screenshot_disable)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
        if (savedInstanceState != null) {
            liveWindowName = savedInstanceState.getString(LIVE_WINDOW_NAME)
            isArchiveFragment = savedInstanceState.getBoolean(ARCHIVE_FRAG)
            isFragmentWithNavigationDrawer = savedInstanceState.getBoolean(FRAG_WITH_NAV)
        }

        mLoginPreferences = LoginPreferences(applicationContext)
        mLogoutPreferences = LogoutPreferences(applicationContext)

        checkValidSessionToken()

        val res = resources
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
        val issueFile = issueKey + File.separator + "issue" + ".xml"
        val webAppFile = File(issueFile)
        val webAppFile1 = issueKey + File.separator + "index" + ".html"
        val indexFile = File(webAppFile1)
        val webAppFile2 = issueKey + File.separator + "grid" + ".json"
        val gridFile = File(webAppFile2)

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

        prepareNavigationDrawer()

        SvenbennyUpdater.update(applicationContext)
        // Refreshing the issue list at runtime on pulling down the issue fragment
        if (PULLTOREFRESH_CALLED) {
            IssueManager.getInstance()!!.clearProducts()
            switchVisibleFragment(resources.getString(R.string.issues_title), 0)
        }

        if (resources.getBoolean(R.bool.brand_enable_universal_link) && resources.getBoolean(R.bool.fcm_json_enabled)) {
            enableDynamicLink()
        }
        notificationClickAnalytics(this.intent)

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
                if (fireBaseAuth.currentUser == null && savedInstanceState == null && !showSocialLoginDialog) {
                    showSocialLoginDialog()
                }
            }
        }
    }

    private fun enableDynamicLink() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent).addOnSuccessListener(this, OnSuccessListener<PendingDynamicLinkData> { }).addOnFailureListener(this, OnFailureListener { })
    }

    fun openProgressDialog() {
        lockScreenOrientation()
        progressDialog = ProgressDialog(this)
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog!!.setMessage(resources.getString(R.string.loading_data_dialog))
        progressDialog!!.setCanceledOnTouchOutside(false)
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()
    }

    private fun lockScreenOrientation() {
        val currentOrientation = resources.configuration.orientation
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    internal fun unlockScreenOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }

    override fun onStart() {
        super.onStart()
        if(IssueManager.getInstance()!!.isInitialized) {
            IssueManager.getInstance()!!.onStart()
        }
        getUserConsentForDataCollection().subscribe({
            if (it) {
                Fabric.with(this, Crashlytics())
                Crashlytics.setString("manifest git sha", "9b11a9e")
                Crashlytics.setString("flavor", "googleSingleIssue")
                Crashlytics.setString("alvavex version", "8.3.7")
            }
        }, { })
    }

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

    override fun htmlContentPath(contentPath: String) {
        this.contentPath = contentPath
    }

    override fun pdfContent(pdfPath: String, pdfName: String, pdfPageNo: Int) {
        contentPath = pdfPath
        contentName = pdfName
        pagePosition = pdfPageNo
    }



    companion object {

        lateinit var HELP_TAG: String
        lateinit var FAVORITES_TAG: String
        lateinit var ISSUES_TAG: String
        lateinit var MYACCOUNT_TAG: String
        lateinit var ARCHIVE_TAG: String
        lateinit var ABOUT_TAG: String
         var isMyAccountEnabled: Boolean = false
        lateinit var firebaseAnalytics:FirebaseAnalytics
        var isLiveEnabled=false
        private var isOmnitureEnabled = false
        private var isOmniture4xEnabled = false
        private var isSingleIssueAppAmazon = false
        private var isSingleIssueAppGoogle = false
        var startIn: String? = null
        private lateinit var LIVE_WINDOW_NAME: String
        private lateinit var ARCHIVE_FRAG: String
        private lateinit var FRAG_WITH_NAV: String
        lateinit var PREFERENCE_FILE: String
        var showSocialLoginDialog: Boolean=false
    }
}
