package com.alvavex.svenbenny.whitelabelapplication

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.RemoteException
import android.support.v4.view.GravityCompat
import android.text.TextUtils
import android.view.Menu
import android.widget.Toast
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent
import com.alvavex.svenbenny.mibkit.utils.CheckHelpMibStateSingleton
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenGridContent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenPdfContent
import com.alvavex.svenbenny.whitelabelapplication.events.SubscriptionPopupEvent

import de.greenrobot.event.EventBus

import java.io.File

/**
 * Base activity of the app. Binds to FulfillmentService and hosts a drawer
 * next to the visible content fragment.
 */
open class WhiteLabelActivity : AlvaVexActivity() {
    private var pagePosition: Int = 0
    var isUpdated: Boolean = false
        private set
    private val onNotificationClicked = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }
    private var contentName: String? = null
    private var contentPath: String? = null
    private var defaultLiveWindowIndex: Int = 0
    private var defaultLiveWindowName: String? = null
    internal var progressDialog: ProgressDialog? = null
    private var mLoginPreferences: LoginPreferences? = null
    protected open var isFulfillmentServiceBound: Boolean = false
    protected open var mFulfillmentBinder: FulfillmentService.FulfillmentBinder? = null
    private var mFulfillmentServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mFulfillmentBinder = service as FulfillmentService.FulfillmentBinder
            isFulfillmentServiceBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mFulfillmentBinder = null
            isFulfillmentServiceBound = false
        }
    }

    fun onEventMainThread(event: OpenPdfContent) {
        contentName = event.pdfName
        contentPath = event.pdfPath
        pagePosition = event.pagePosition
        isUpdated = event.isUpdated
        switchVisibleFragment(event.fragment, 0)
    }

    fun onEventMainThread(event: OpenGridContent) {
        isUpdated = event.isUpdated
        Handler().postDelayed({ loadGridContent(event.fragment, event.gridPath, resources.getString(R.string.issues_title)) }, 1000)
    }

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

    override fun onStop() {
        super.onStop()
        if (IssueManager.getInstance()!!.isInitialized && !PULLTOREFRESH_CALLED) {
            IssueManager.getInstance()!!.onStop()
        }
    }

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

        handleIntent(intent)
    }

    protected fun handleIntent(intent: Intent): Boolean {
        val launchIntent = intent.data
        var result = false
        if (launchIntent != null && launchIntent.scheme != null
                && launchIntent.scheme!! == "internal") {
            result = true
            val event = InternalLinkEvent()
            event.mDestination = launchIntent.schemeSpecificPart.substring(2)
            onEvent(event)
        }
        return result
    }

    override fun onEvent(event: InternalLinkEvent) {
        super.onEvent(event)
        val parts = event.mDestination.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (parts.size < 2) {
            return
        }

        val cmd = parts[0]

        val param0 = parts[1]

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
            defaultLiveWindowName?.let {
                if (it.isNotEmpty()) {
                    switchVisibleFragment(it, defaultLiveWindowIndex)
                }
            }
        }

        if ("now_reading".equals(cmd, ignoreCase = true)) {
            val path = baseContext.getSharedPreferences(ContentFragment.PREFERENCE_FILE,
                    Context.MODE_PRIVATE).getString(ContentFragment.ISSUE_KEY, null)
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

    companion object {
        lateinit internal var LOG_TAG: String
        lateinit var PREFERENCE_FILE: String
            private set
        lateinit private var PENDING_DOWNLOAD_COMPLETE_PREFS: String
    }
}
