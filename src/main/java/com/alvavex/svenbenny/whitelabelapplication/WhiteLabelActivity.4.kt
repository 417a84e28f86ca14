package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.view.Gravity
import android.view.View
import android.widget.Toast
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.firebase.auth.FirebaseAuth
import com.alvavex.semblekit.GridAppContentSingleton
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.fragments.ShowPdfContentFragment
import com.alvavex.svenbenny.applib.fragments.ZipReaderFragment
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.whitelabelapplication.events.OpenHtmlContentEvent
import com.alvavex.svenbenny.whitelabelapplication.fragments.AboutFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.FavoritesFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.HelpFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuesFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.LiveFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.MyAccountFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.RSSFeedFragment
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.ArchiveFragment
import com.alvavex.svenbenny.whitelabelapplication.libraryfolders.LibraryFolderSectionFragment
import com.twitter.sdk.android.core.TwitterCore

import de.greenrobot.event.EventBus

open class WhiteLabelActivity : AlvaVexActivity() {

    companion object {
        internal lateinit var LOG_TAG: String
        private lateinit var RSS_FEED_URL: String
        private var showSocialLoginDialog: Boolean = false
        private var isSingleIssueAppAmazon = false
        private var isSingleIssueAppGoogle = false
        private lateinit var PREFERENCE_FILE: String
        private var LIVE_TAG: String? = null
    }

    private var isFragmentWithNavigationDrawer = false
    private lateinit var fireBaseAuth: FirebaseAuth
    private var storeLibraryFragment: Fragment? = null
    private var archiveFragment: Fragment? = null
    private var favoritesFragment: Fragment? = null
    private var myAccountFragment: Fragment? = null
    private var liveFragment: Fragment? = null
    private var rssFeedFragment: Fragment? = null
    private var htmlContentFragment: Fragment? = null
    private var pdfContentFragment: Fragment? = null
    private var aboutFragment: Fragment? = null
    private var liveWindowName: String? = null
    private lateinit var googleSignInClient: GoogleSignInClient
    private var contentPath: String? = null
    private var contentName: String? = null
    private var isRSSFeedURL: String? = null
    private var isUpdated = false
    private var isFolderSectionEnabled = false

    var pagePosition = 0

    /**
     * Shows the fragment for the given menu entry name and updates the action bar.
     */
    override fun switchVisibleFragment(name: String, index: Int) {

        val currentFragmentId = name
        var tag: String? = null
        var fragment: Fragment? = null

        setArchiveFragment(false)

        isFragmentWithNavigationDrawer = false

        val isSingleIssueFirebase = isSingleIssueAppAmazon || isSingleIssueAppGoogle

        getSharedPreferences(PREFERENCE_FILE,
                Context.MODE_PRIVATE)
        val fragmentManager: FragmentManager = supportFragmentManager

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
            enableLayoutBehaviour()
            val color = resources.getColor(R.color.solid_grey_40)
            if (getMActionBarDrawable().color != color) {
                getMActionBarDrawable().color = color
            }
            supportActionBar?.show()
        }

        if (resources.getString(R.string.issues_title) == name) {
            if (fragmentManager.findFragmentByTag(resources.getString(R.string.issues_title)) == null) {
                storeLibraryFragment = if (isFolderSectionEnabled()) {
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

                    storeLibraryFragment = if (isFolderSectionEnabled()) {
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

                storeLibraryFragment = if (isFolderSectionEnabled()) {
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
            if (fragmentManager.findFragmentByTag(resources.getString(R.string.non_mib_content_title)) == null || isUpdated) {
                htmlContentFragment = ZipReaderFragment.newInstance(contentPath)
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
            if (resources.getString(R.string.archive_title) != currentFragmentId)

                fragmentManager.popBackStack(resources.getString(R.string.nowreading_title), 0)

            val transaction = fragmentManager.beginTransaction()
            if (LIVE_TAG == getLiveWindowTag(currentFragmentId)) {
                transaction.add(R.id.content_frame, LiveFragment.newInstance(index, name), tag + index)
                liveWindowName = tag + index
            } else {
                transaction.add(R.id.content_frame, fragment, tag)
            }

            if (tag == resources.getString(R.string.grid_content) && GridAppContentSingleton.getInstance().transitionType != null) {
                transaction.setCustomAnimations(GridAppContentSingleton.getInstance().transitionType[0],
                        GridAppContentSingleton.getInstance().transitionType[1])
            }


            transaction.addToBackStack(tag)
            transaction.commit()
        }

        if (tag != null) {
            val event = AnalyticsEvent()
            event.mScreenTag = tag
            EventBus.getDefault().post(event)
        }

        // Close the navigation drawer
        getMDrawerLayout().closeDrawer(Gravity.LEFT)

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
        contentPath = event.contentPath
        isUpdated = event.isUpdated
        switchVisibleFragment(event.fragment, 0)
    }
}
