package com.alvavex.svenbenny.whitelabelapplication

import android.app.DownloadManager
import android.content.Context
import android.widget.ArrayAdapter
import android.widget.HeaderViewListAdapter
import com.google.firebase.auth.FirebaseAuth
import com.alvavex.semblekit.GridAppContentSingleton
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import de.greenrobot.event.EventBus
import java.io.File

open class WhiteLabelActivity : AlvaVexActivity() {
    protected open var isFulfillmentServiceBound: Boolean = false
    protected open var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null

    private var defaultLiveWindowIndex: Int = 0
    private var defaultLiveWindowName: String? = null

    internal lateinit var fireBaseAuth: FirebaseAuth

    private fun checkStartInAtLaunch() {
        val sp = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val flag = sp.getBoolean("isFirstTime", false)
        val mGridAppContentPreference = getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
        var m_autorun = mGridAppContentPreference.getString(ContentFragment.ISSUE_KEY, null)
        if (m_autorun != null && m_autorun.contains("/files/demo/demo")) {
            m_autorun = null
        }
        val file = File(m_autorun + File.separator + "issue.xml")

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

    private fun clearNavigationDrawerList() {
        val headerAdapter = mDrawerList.adapter as HeaderViewListAdapter
        val adapter = headerAdapter.wrappedAdapter as ArrayAdapter<Triple<Int, String, Int>>
        adapter.clear()
    }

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

    internal fun showLogout() {
        val headerAdapter = mDrawerList.adapter as HeaderViewListAdapter
        val adapter = headerAdapter.wrappedAdapter as ArrayAdapter<Triple<Int, String, Int>>
        val aboutItem = adapter.getItem(adapter.count - 1)
        adapter.remove(aboutItem)
        adapter.add(Triple(R.drawable.logout, resources.getString(R.string.logout_title), 0))
        adapter.add(aboutItem)
    }

    private fun removeLogout() {
        val headerAdapter = mDrawerList.adapter as HeaderViewListAdapter
        val adapter = headerAdapter.wrappedAdapter as ArrayAdapter<Triple<Int, String, Int>>
        val logoutItem = adapter.getItem(adapter.count - 2)
        adapter.remove(logoutItem)
    }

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

    protected fun checkForDownloadedMibs() {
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
            var actualDownloadId: Long = -1
            try {
                actualDownloadId = java.lang.Long.parseLong(iId)
            } catch (e: NumberFormatException) {
            }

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
            mMIBDecompressor!!.extractMibToFolder(fileName, null)
            val eventData = AnalyticsEvent()
            eventData.mEventDescription = "Issue Delivered"
            eventData.mParameters["issue"] = mibId.toString()
            EventBus.getDefault().post(eventData)

        }
    }

    companion object {
        val PENDING_DOWNLOAD_COMPLETE_PREFS = "pending_download_complete_prefs"
        val PREFERENCE_FILE = "com.alvavex.svenbenny.whitelabelapplication"
        protected var isLiveEnabled: Boolean = false
        protected var isMyAccountEnabled: Boolean = false
        private var isSingleIssueAppAmazon: Boolean = false
        private var isSingleIssueAppGoogle: Boolean = false
        private var startIn: String? = null
    }

}
