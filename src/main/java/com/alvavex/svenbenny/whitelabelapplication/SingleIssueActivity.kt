/*
 * Runs the screen that fetches, unpacks and opens one issue. onCreate first resolves a storage
 * folder for the issue and reads saved state. Then, depending on resource flags, it checks a
 * Google Play license and opens or downloads an expansion file, or copies a bundled archive from
 * assets and extracts it. If the issue is already downloaded or the app is a single-issue app, it
 * skips both and leaves the work to appConfigReceived, which downloads the issue or offers an
 * update. Download progress arrives through the IDownloaderClient callbacks and IssueListener,
 * decompression progress through DecompressEvent, and all of them draw into one progress view
 * inflated into the content container. SharedPreferences hold the issue path, downloaded flag,
 * content type and whether the progress view was showing; UI work from background callbacks is
 * posted to mHandler on the main looper.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Messenger
import android.text.TextUtils
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.android.vending.expansion.downloader.DownloadProgressInfo
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller
import com.google.android.vending.expansion.downloader.Helpers
import com.google.android.vending.expansion.downloader.IDownloaderClient
import com.google.android.vending.expansion.downloader.IDownloaderService
import com.google.android.vending.expansion.downloader.IStub
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent
import com.alvavex.svenbenny.applib.fragments.ContentFragment
import com.alvavex.svenbenny.applib.fragments.RetainFragment
import com.alvavex.svenbenny.applib.util.NetworkUtils
import com.alvavex.svenbenny.mibkit.activities.MediaActivity
import com.alvavex.svenbenny.mibkit.events.DecompressEvent
import com.alvavex.svenbenny.mibkit.services.download.IssueXmlParser
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig
import com.alvavex.svenbenny.whitelabelapplication.events.OpenGridContent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenHtmlContentEvent
import com.alvavex.svenbenny.whitelabelapplication.events.OpenPdfContent
import com.alvavex.svenbenny.whitelabelapplication.singleissue.SingleIssueDownloadService
import com.alvavex.svenbenny.whitelabelapplication.singleissue.SingleIssueHelper

import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileInputStream
import java.io.IOException

import org.apache.commons.io.FileUtils

/**
 * The activity is itself the downloader client: once a stub is created and connected in
 * downloadSingleIssueMib, the expansion downloader calls onServiceConnected,
 * onDownloadStateChanged and onDownloadProgress on it.
 */
class SingleIssueActivity : WhiteLabelActivity(), IDownloaderClient {

    /**
     * threadHandler and runnable drive the dot animation in showExtractionAnimation; while both
     * are null no animation runs, and that method sets both back to null once progress reaches
     * 100.
     */
    private var threadHandler: Handler? = null
    private var runnable: Runnable? = null

    /**
     * Our reference to the remote service marshaller. If this is non-null, our
     * activity is bound to a service.
     */
    private var mRemoteService: IDownloaderService? = null
    /**
     * The single issue product built from the app config.
     */
    var mproduct: ProductInfo? = null

    /**
     * Set by appConfigReceived from a non-null config, at the same time mproduct is rebuilt.
     */
    private var mAppConfig: AppConfig? = null

    /**
     * Folder the issue lives in. onCreate reads it from preferences and saves a default when
     * absent, IssueListener.onComplete replaces it with the product's issue directory, and a
     * failed decompression deletes it.
     */
    private var mSingleIssuePath: String? = null

    /**
     * Opened in onCreate before any other method reads it; onPause and the download callbacks
     * assume it is non-null.
     */
    private var mPrefs: SharedPreferences? = null
    /**
     * Bound to the main looper in onCreate so callbacks arriving on other threads can post view
     * changes to the UI thread.
     */
    private var mHandler: Handler? = null
    /**
     * Current state that we are active in.
     */
    private var mCurrentDownloadState: Int = 0



    /**
     * Posted when a download pauses: ensures the progress view exists, shows the text for the
     * stored mCurrentDownloadState, and turns the button into a play button whose click asks the
     * remote service to continue; the click needs mRemoteService, which onServiceConnected sets.
     */
    private val mPauseStateRunnable = Runnable {
        addProgressView()

        val statusText = findViewById<View>(R.id.singleissue_progress_text) as TextView
        statusText.setText(Helpers.getDownloaderStringResourceIDFromState(mCurrentDownloadState))

        val mPauseButton = findViewById<View>(R.id.pause_continue_button) as ImageButton
        mPauseButton.visibility = View.VISIBLE
        mPauseButton.setImageResource(R.drawable.media_button_play)
        mPauseButton.setOnClickListener { mRemoteService!!.requestContinueDownload() }
    }

    /**
     * Mirror of the pause runnable for the downloading state: the same button becomes a pause
     * button that asks the remote service to pause.
     */
    private val mContinueStateRunnable = Runnable {
        addProgressView()

        val mPauseButton = findViewById<View>(R.id.pause_continue_button) as ImageButton
        mPauseButton.setImageResource(R.drawable.media_button_pause)
        mPauseButton.visibility = View.VISIBLE
        mPauseButton.setOnClickListener { mRemoteService!!.requestPauseDownload() }
    }

    /**
     * Loaded from preferences in onCreate and written true in IssueListener.onComplete. When true,
     * onCreate skips the license and asset paths, and appConfigReceived compares ids to offer an
     * update instead of starting a first download.
     */
    var isSingleIssueDownloaded: Boolean = false

    /**
     * True only after the user accepts a re-download in showDialog; IssueListener.onComplete
     * passes it into the open-content events, and onResume clears it on each return to the
     * foreground.
     */
    var isAutoUpdateType: Boolean = false

    /**
     * Kept in a RetainFragment under DOWNLOADER_CLIENT_ID so a recreated activity reuses the same
     * stub; connected in onResume and downloadSingleIssueMib, disconnected in onStop.
     */
    private var mDownloaderClientStub: IStub? = null

    /**
     * Set in onStop and cleared in onResume; onDownloadStateChanged still records each new state
     * but skips all UI work while it is true.
     */
    private var mActivityStopped = false

    /**
     * Called by the middleware when the Activity becomes visible to the user.
     */
    override fun onResume() {
        // Cleared here so only a re-download accepted during this visit is reported to the content
        // events as an update.
        this.isAutoUpdateType = false
        mActivityStopped = false
        // The stub exists only on the isSingleIssueAppGoogle path after a download was needed; a
        // null stub means there is nothing to reconnect.
        if (WhiteLabelActivity.isSingleIssueAppGoogle) {
            if (mDownloaderClientStub != null) {
                mDownloaderClientStub!!.connect(this)
            }
        }
        enableActionBackButton(false)
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Stores whether the progress view is in the layout right now; downloadSingleIssueMib
        // reads this key to show the progress view and pause button again when the activity is
        // rebuilt during a download.
        val preferencesEditor = mPrefs!!.edit()
        preferencesEditor.putBoolean(PROGRESS_VISIBLE_KEY, findViewById<View>(R.id.singleissue_progress) != null)
        // commit writes synchronously, so the value is on disk before the activity goes further
        // into the background.
        preferencesEditor.commit()
    }

    /**
     * Called by the middleware when the Activity stops
     */
    override fun onStop() {

        // Flagged before disconnecting so state callbacks that still arrive do not touch the views
        // of a stopped activity.
        mActivityStopped = true
        if (WhiteLabelActivity.isSingleIssueAppGoogle) {
            if (mDownloaderClientStub != null) {
                mDownloaderClientStub!!.disconnect(this)
            }
        }
        super.onStop()
    }

    override fun onEventMainThread(event: DecompressEvent?) {

        // Only events whose class is exactly DecompressEvent are handled; any subclass instance
        // returns here unhandled.
        if (event!!.javaClass != DecompressEvent::class.java) {
            return
        }

        // The start event sizes the bar by the number of archive entries, so later mProgress
        // values count extracted entries.
        if (event.isStarted) {
            val subProgressBar = findViewById<View>(R.id.singleissue_progress_bar) as ProgressBar
            subProgressBar.max = event.mNumOfEntries

            return
        }

        // On success the progress view goes and rotation is freed, then the opener is picked by
        // which marker file exists in the extracted folder: index.html first, then grid.json,
        // otherwise the folder is opened as a MIB.
        if (event.isDone) {
            if (event.result) {
                removeProgressView()
                unlockOrientation()
                val indexHtmlFile = File(event.mDecompressPath + File.separator + "index.html")
                val gridFile = File(event.mDecompressPath + File.separator + "grid.json")
                if (indexHtmlFile.exists()) {
                    newContentFragmentFromHTML("file://" + event.mDecompressPath + "index.html")
                } else if (gridFile.exists()) {
                    newContentFragmentFromGrid(File(event.mDecompressPath, "grid.json").path)
                } else {
                    newContentFragmentFromMIB(event.mDecompressPath, true, false)
                }

            } else {
                // Deleting the whole issue folder after a failed extraction means the next launch
                // finds no content and starts the copy or download again.
                FileUtils.deleteQuietly(File(mSingleIssuePath!!))
                Toast.makeText(this, R.string.single_issue_decompress_failed, Toast.LENGTH_LONG).show()
                finish()
            }
        } else {

            val subProgressBar = findViewById<View>(R.id.singleissue_progress_bar) as ProgressBar
            subProgressBar.progress = event.mProgress

            val decompressTitleTxt = findViewById<View>(R.id.singleissue_progress_text) as TextView
            val decompressExtractTxt = findViewById<View>(R.id.singleissue_extract_progress_txt) as TextView
            // Example: mProgress 45 of mNumOfEntries 50 gives 45 * 100 / 50.0 = 90, shown as "...
            // 90 %"; at 46 it becomes 92, which is above 90, so the title loses its number and the
            // dot animation starts.
            val percent = ((event.mProgress * 100 / (event.mNumOfEntries * 1.0f))).toInt()
            if (percent > 90) {
                decompressTitleTxt.text = getString(R.string.decompressProgressBarTitle)
                showExtractionAnimation(decompressExtractTxt, percent)
            } else
                decompressTitleTxt.text = getString(R.string.decompressProgressBarTitle) + " %d".format(percent) + " %"
        }
    }

    /**
     * Detaches the inflated progress layout from the R.id.content container; addProgressView is
     * the only method here that puts it there.
     */
    private fun removeProgressView() {
        val progressView = findViewById<View>(R.id.singleissue_progress)
        val container = findViewById<View>(R.id.content) as ViewGroup
        container.removeView(progressView)
    }

    /**
     * Keeps the screen from rotating during copy, download and extraction. Before API 18 there is
     * no SCREEN_ORIENTATION_LOCKED, so the current rotation is mapped to a fixed orientation; for
     * example ROTATION_90 gives LANDSCAPE, or REVERSE_LANDSCAPE when isSingleIssueAppAmazon is
     * set. From API 18 the LOCKED value holds whatever orientation is showing.
     */
    private fun lockOrientation() {
        if (Build.VERSION.SDK_INT < 18) {
            val display = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            val rotation = display.rotation

            var orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            when (rotation) {
                Surface.ROTATION_0 -> orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Surface.ROTATION_90 -> orientation = if (WhiteLabelActivity.isSingleIssueAppAmazon) ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_180 -> orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                else -> orientation = if (WhiteLabelActivity.isSingleIssueAppAmazon) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            }

            requestedOrientation = orientation
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }
    }

    /**
     * Gives rotation back to the system; called after a successful extraction and when a failed
     * download is acknowledged.
     */
    private fun unlockOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }


    /**
     * Calling it again does nothing while the progress view is already present. Otherwise it
     * removes the fragment tagged with the nowreading_title string so reading content is not left
     * behind, then inflates singleissue_progress_ui into R.id.content. The progress, state and
     * button views used throughout this class all come from that layout.
     */
    private fun addProgressView() {
        val progressView = findViewById<View>(R.id.singleissue_progress)
        if (progressView != null) {
            //view already added
            return
        }
        //Remove existing fragment if not found the progress view
        val contentFragment = supportFragmentManager.findFragmentByTag(resources.getString(R.string.nowreading_title))
        if (contentFragment != null) {
            supportFragmentManager.beginTransaction().remove(contentFragment).commit()
        }

        // Inflated without a parent and then added by hand, so it stacks into the container next
        // to whatever else is in it.
        val subProgressViewer = layoutInflater.inflate(R.layout.singleissue_progress_ui, null)
        val container = findViewById<View>(R.id.content) as ViewGroup
        container.addView(subProgressViewer)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fulfillment service is bound only when a network connection is available at creation
        // time.
        if (NetworkUtils.isConnectionAvailable(this)) {
            val serviceIntent = Intent(applicationContext, FulfillmentService::class.java)
            bindService(serviceIntent, mFulfillmentServiceConnection, Context.BIND_AUTO_CREATE)
        }
        // Created before super.onCreate and before any path below that posts to it.
        mHandler = Handler(mainLooper)
        // These static flags are filled from resources before super.onCreate runs and before any
        // branch below reads them.
        WhiteLabelActivity.isSingleIssueAppGoogle = resources.getBoolean(R.bool.is_single_issue_app_google)
        WhiteLabelActivity.isSingleIssueAppAmazon = resources.getBoolean(R.bool.is_single_issue_app_amazon)
        WhiteLabelActivity.isSingleIssueApp = resources.getBoolean(R.bool.is_single_issue_app)
        mPrefs = getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
        // Null on first run, in which case a default folder is chosen and saved below.
        mSingleIssuePath = mPrefs!!.getString(ContentFragment.ISSUE_KEY, null)
        isSingleIssueDownloaded = mPrefs!!.getBoolean(IS_SINGLE_ISSUE_DOWNLOADED, false)

        if (mSingleIssuePath == null) {
            val singleIssuePathBase: String
            // With external storage mounted the path becomes the app's external Downloads folder
            // plus "/my_single_issue/", with a trailing separator; otherwise the same folder name
            // under the internal files directory.
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                singleIssuePathBase = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath
            } else {
                singleIssuePathBase = filesDir.absolutePath
            }
            mSingleIssuePath = singleIssuePathBase + File.separator + SINGLE_ISSUE_PATH + File.separator
            mPrefs!!.edit().putString(ContentFragment.ISSUE_KEY, mSingleIssuePath).apply()
        }

        super.onCreate(savedInstanceState)
        // When the issue is already downloaded or this is a single-issue app, the rest of this
        // method is skipped, including hiding the action bar title at its end.
        if (isSingleIssueDownloaded || WhiteLabelActivity.isSingleIssueApp) {
            return
        }

        if (WhiteLabelActivity.isSingleIssueAppGoogle) {
            /*
             * Check GooglePlayLicense only in googleplay app
             */
            mDownloaderClientStub = RetainFragment.findOrCreateRetainFragment<IStub>(supportFragmentManager, DOWNLOADER_CLIENT_ID).retainObject as IStub?

            SingleIssueHelper.checkGooglePlayLicense(this, object : SingleIssueHelper.LicenseCheckListener {
                override fun licenseCheckCompleted(resultCode: Int) {

                    // An app error ends the activity with a toast. Any other result code goes on
                    // to the expansion file check: delivered files are opened on the main thread,
                    // otherwise a download is started.
                    if (resultCode == SingleIssueHelper.LicenseCheckListener.LICENCE_CHECK_APP_ERROR) {
                        Toast.makeText(applicationContext, R.string.single_issue_license_app_fail,
                                Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        if (SingleIssueHelper.isExpansionFilesDelivered(applicationContext)) {
                            LogUtils.d(LOG_TAG, "Expansion files delivered")
                            mHandler!!.post { openSingleIssueMib() }
                        } else {
                            LogUtils.d(LOG_TAG, "Expansion not files delivered")
                            downloadSingleIssueMib()
                        }
                    }
                }
            })
        }
        // The isSingleIssueAppAmazon path treats the folder as already extracted when any one of
        // issue.xml, index.html or grid.json exists in it; only when all three are absent is the
        // bundled archive copied and extracted.
        if (WhiteLabelActivity.isSingleIssueAppAmazon) {

            //if not present yet, copy the mib to storage and extract it
            val contentFile = File(mSingleIssuePath!! + File.separator + "issue.xml")
            val singleIssueWebContentFile = File(mSingleIssuePath!! + File.separator + "index.html")
            val singleIssueGridFile = File(mSingleIssuePath!! + File.separator + "grid.json")

            if (!contentFile.exists() && !singleIssueWebContentFile.exists() && !singleIssueGridFile.exists()) {
                val singleIssueMib = SingleIssueHelper.getAmazonSingleIssueMibFromAssets(this)

                // onPreExecute runs on the main thread and shows an indeterminate bar with an
                // initializing text. doInBackground copies the asset off the main thread.
                // onPostExecute either shows a non-cancelable dialog whose OK finishes the
                // activity, or makes the bar determinate and starts extraction, whose progress
                // comes back as DecompressEvent.
                object : AsyncTask<String, Void, Boolean>() {
                    internal lateinit var targetPath: String

                    override fun onPreExecute() {
                        lockOrientation()
                        addProgressView()
                        val progressBar = findViewById<View>(R.id.singleissue_progress_bar) as ProgressBar
                        progressBar.isIndeterminate = true
                        val statusText = findViewById<View>(R.id.singleissue_progress_text) as TextView
                        statusText.text = getString(R.string.initializing_string)
                    }

                    override fun doInBackground(vararg params: String): Boolean {
                        // Kept for onPostExecute, which extracts from filesDir joined with this
                        // same relative asset path.
                        targetPath = params[0]
                        try {
                            copyMIBFromAssets(targetPath)
                            return true
                        } catch (e: IOException) {
                            return false
                        }

                    }

                    override fun onPostExecute(aBoolean: Boolean?) {
                        // False means copyMIBFromAssets threw an IOException in doInBackground.
                        if (!aBoolean!!) {
                            LogUtils.e(LOG_TAG, "Unrecoverable error, failed to copy singleIssueMib")

                            val builder1 = AlertDialog.Builder(this@SingleIssueActivity)
                            builder1.setMessage(R.string.single_issue_amazon_mib_missing)
                            builder1.setCancelable(false)
                            builder1.setNeutralButton(android.R.string.ok) { dialog, id -> finish() }

                            val alert11 = builder1.create()
                            alert11.show()
                        } else {
                            val progressBar = findViewById<View>(R.id.singleissue_progress_bar) as ProgressBar
                            progressBar.isIndeterminate = false
                            val mibDecompressor = mMIBDecompressor
                            // If the decompressor is shut down, nothing is extracted and the
                            // progress view stays on screen.
                            if (!mibDecompressor!!.isShutdown) {
                                mibDecompressor.extractMibToFolder(filesDir.toString() + File.separator + targetPath, mSingleIssuePath, true)
                            }
                        }
                    }
                }.execute(SINGLE_ISSUE_ASSET_PATH + File.separator + singleIssueMib)
            }
        }
        // Only reached on the paths that did not return early above.
        val actionBar = supportActionBar
        actionBar!!.setDisplayShowTitleEnabled(false)
    }

    /**
     * Treats an existing issue folder with at least one entry as already extracted and returns
     * without opening anything. Otherwise, if a decompressor exists and is idle, it shows progress
     * on the main thread and extracts the expansion file into the issue folder; the outcome
     * arrives as DecompressEvent.
     */
    private fun openSingleIssueMib() {
        LogUtils.d(LOG_TAG, "Opening single issue mib")

        val file = File(mSingleIssuePath!!)
        if (file.exists() && file.isDirectory && file.listFiles().size > 0) {
            return
        }

        val mibDecompressor = mMIBDecompressor
        // The isDecompressing check means a second call while an extraction is running, for
        // example from the license callback and then STATE_COMPLETED, starts nothing.
        if (mibDecompressor != null && !mibDecompressor.isDecompressing) {
            mHandler!!.post {
                lockOrientation()
                addProgressView()
            }
            mibDecompressor.extractMibToFolder(SingleIssueHelper.getExpansionFilePath(this), mSingleIssuePath, false)
        }
    }

    private fun downloadSingleIssueMib() {
        val context = this
        // The PendingIntent reopens this same activity class and is handed to the download
        // service; FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        val notifyIntent = Intent(context, javaClass)
        notifyIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        var startResult: Int
        try {
            // NO_DOWNLOAD_REQUIRED means the expansion files are already present. A
            // NameNotFoundException is mapped to that same value, so the code then tries to open
            // the files instead of downloading.
            startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent,
                    SingleIssueDownloadService::class.java)
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtils.e(Companion.LOG_TAG, "Can't find our own package name... Something has gone seriously wrong here.")
            e.printStackTrace()
            startResult = DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED
        }

        LogUtils.d(Companion.LOG_TAG, "Start result: " + startResult)
        // When a download is needed: the progress view and pause button are shown again only if
        // they were visible at the last onPause, and a stub is found or created and connected so
        // the state callbacks start arriving.
        if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
            mHandler!!.post {
                if (mPrefs!!.getBoolean(PROGRESS_VISIBLE_KEY, false)) {
                    addProgressView()
                    val pauseContinueBtn = findViewById<View>(R.id.pause_continue_button)
                    pauseContinueBtn.visibility = View.VISIBLE
                }
            }
            // A newly created stub is stored back in the retain fragment so onCreate of a rebuilt
            // activity finds it.
            val chk = RetainFragment.findOrCreateRetainFragment<IStub>(supportFragmentManager, DOWNLOADER_CLIENT_ID)
            mDownloaderClientStub = chk.retainObject as IStub?
            if (mDownloaderClientStub == null) {
                mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, SingleIssueDownloadService::class.java)
                chk.retainObject = mDownloaderClientStub
            }
            if (mDownloaderClientStub != null) {
                mDownloaderClientStub!!.connect(context)
            }
        } else {
            openSingleIssueMib()
        }
    }

    /**
     * Clears the window background before the MIB content fragment is created.
     */
    override fun newContentFragmentFromMIB(mibPath: String, startPosition: Int, isSingleIssue: Boolean, readMibBackwards: Boolean) {
        getWindow().setBackgroundDrawable(null)
        super.newContentFragmentFromMIB(mibPath, startPosition, isSingleIssue, readMibBackwards)
    }

    /**
     * Wraps the service messenger in a proxy, then gives the service this stub's messenger so it
     * knows where to send state and progress. mDownloaderClientStub is non-null here because the
     * service connects only after stub.connect was called.
     */
    override fun onServiceConnected(m: Messenger) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m)
        mRemoteService!!.onClientUpdated(mDownloaderClientStub!!.messenger)
    }

    /**
     * Updates the UI for a new state of the expansion file download.
     *
     * @param newState
     * the current state of the downloads.
     */
    override fun onDownloadStateChanged(newState: Int) {


        // Stored before the stopped check so mPauseStateRunnable, which reads it when it runs,
        // shows the latest state even when the activity returns later.
        mCurrentDownloadState = newState
        LogUtils.i(LOG_TAG, getString(Helpers.getDownloaderStringResourceIDFromState(newState)))

        if (mActivityStopped) {
            // activity is not in foreground
            return
        }
        when (newState) {
            // While downloading, rotation is locked and the button turns into a pause button.
            IDownloaderClient.STATE_DOWNLOADING -> {
                lockOrientation()
                mHandler!!.post(mContinueStateRunnable)
            }

            // Shows the paused UI plus a dialog. Example: an expansion file of 157286400 bytes
            // divided by 1048576 gives 150, shown as "Continue downloading 150 MB over cellular
            // connection?". If the size is not a whole number of megabytes, the division drops the
            // fraction.
            IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION, IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION -> {


                mHandler!!.post(mPauseStateRunnable)
                val fileSizeMB = SingleIssueHelper.getExpansionFileSize(applicationContext) / (1024 * 1024)
                val dialogBody = String.format("Continue downloading %d MB over cellular connection?", fileSizeMB)
                AlertDialog.Builder(this).setTitle(Helpers.getDownloaderStringResourceIDFromState(newState))
                        .setMessage(dialogBody)
                        .setPositiveButton(android.R.string.ok, object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                // The cellular flag is set before the continue request so the
                                // resumed download may use mobile data.
                                mRemoteService!!.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR)
                                mRemoteService!!.requestContinueDownload()
                            }
                        }).setNeutralButton(getString(R.string.singleissue_open_wifi_settings), object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, id: Int) {
                                dialog.dismiss()
                                // Opens Wi-Fi settings in a new task; the download stays paused
                                // until the service reports a new state.
                                val intent = Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                            }
                        }).setNegativeButton(android.R.string.cancel) { _, _ -> }
                        .show()
            }
            IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE -> {
                mHandler!!.post(mPauseStateRunnable)
                Toast.makeText(this, Helpers.getDownloaderStringResourceIDFromState(newState), Toast.LENGTH_LONG).show()

            }
            IDownloaderClient.STATE_PAUSED_BY_REQUEST -> mHandler!!.post(mPauseStateRunnable)
            // The pause button is hidden on the main thread, then openSingleIssueMib extracts the
            // finished expansion file.
            IDownloaderClient.STATE_COMPLETED -> {

                mHandler!!.post {
                    val pIndicator = findViewById<View>(R.id.pause_continue_button)
                    pIndicator?.visibility = View.GONE
                }
                openSingleIssueMib()
            }
            // Every failure state gives the same non-cancelable dialog. Its OK frees rotation,
            // deletes the expansion file when a path is known, and sends the user to the home
            // screen; the activity itself is not finished here.
            IDownloaderClient.STATE_FAILED_CANCELED, IDownloaderClient.STATE_FAILED, IDownloaderClient.STATE_FAILED_FETCHING_URL, IDownloaderClient.STATE_FAILED_SDCARD_FULL, IDownloaderClient.STATE_FAILED_UNLICENSED -> {
                val builder1 = AlertDialog.Builder(this)
                builder1.setTitle(getString(R.string.store_download_failed))
                builder1.setMessage(Helpers.getDownloaderStringResourceIDFromState(newState))
                builder1.setNeutralButton(android.R.string.ok) { dialog, id ->
                    unlockOrientation()
                    val expansionFilePath = SingleIssueHelper.getExpansionFilePath(applicationContext)
                    if (expansionFilePath != null) {
                        FileUtils.deleteQuietly(File(expansionFilePath))
                    }
                    //Redirect user to HOME screen
                    val startMain = Intent(Intent.ACTION_MAIN)
                    startMain.addCategory(Intent.CATEGORY_HOME)
                    startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(startMain)
                }
                builder1.setCancelable(false)
                builder1.show()

            }
        }
    }

    /**
     * Runs on the main thread through mHandler and updates only while both progress views exist,
     * that is after addProgressView. The text has three lines: downloaded amount, time remaining
     * and speed in KB/s.
     */
    override fun onDownloadProgress(progress: DownloadProgressInfo) {
        mHandler!!.post {
            val progressText = findViewById<View>(R.id.singleissue_progress_text) as TextView?
            val progressBar = findViewById<View>(R.id.singleissue_progress_bar) as ProgressBar?
            if (progressText != null && progressBar != null) {
                progressBar.max = progress.mOverallTotal.toInt()
                progressBar.progress = progress.mOverallProgress.toInt()
                val downloadProgress = (getString(R.string.downloaded_progress)
                        + " " + Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal))
                val timeRemaining = getString(R.string.download_time_remaining) + ": " + Helpers.getTimeRemaining(progress.mTimeRemaining)
                val speed = "%s KB/s".format(Helpers.getSpeedString(progress.mCurrentSpeed))
                progressText.text = "" + downloadProgress + "\n" + timeRemaining + "\n" + speed
            }
        }
    }

    /**
     * The first call starts a runnable that repeats every 500 ms and cycles the text from empty to
     * dot_1, dot_2, dot_3, dot_4 and back to empty. Any text other than these five is left as is.
     * Later calls do not restart it; they only check for 100, which stops it.
     */
    fun showExtractionAnimation(mExtractingProgress: TextView, mDecompressingProgress: Int) {


        val refreshInterval = 500
        if (threadHandler == null && runnable == null) {
            //Needed to delay the changes with some time interval
            threadHandler = Handler()
            runnable = object : Runnable {
                override fun run() {
                    if (threadHandler != null)
                        // Reposts itself before changing the text, so the cycle goes on until its
                        // callbacks are removed.
                        threadHandler?.postDelayed(this, refreshInterval.toLong())//Time interval to delay.
                    if (mExtractingProgress != null) {
                        mExtractingProgress.visibility = View.VISIBLE

                        if (mExtractingProgress.text == "") mExtractingProgress.setText(R.string.dot_1)
                        else if (mExtractingProgress.text == getString(R.string.dot_1))
                            mExtractingProgress.setText(R.string.dot_2)
                        else if (mExtractingProgress.text == getString(R.string.dot_2))
                            mExtractingProgress.setText(R.string.dot_3)
                        else if (mExtractingProgress.text == getString(R.string.dot_3))
                            mExtractingProgress.setText(R.string.dot_4)
                        else if (mExtractingProgress.text == getString(R.string.dot_4))
                            mExtractingProgress.setText("")

                        mExtractingProgress.invalidate()
                    } else threadHandler?.removeCallbacks(runnable)
                }
            }

            runnable!!.run()
        }
        // At exactly 100 the callbacks are removed and both fields cleared, so the next call
        // starts a fresh animation.
        if (mDecompressingProgress == 100) {
            threadHandler?.removeCallbacks(runnable)
            threadHandler?.removeCallbacks(null)
            threadHandler = null
            runnable = null
        }
    }


    /**
     * Here we receive an event when we can find the appConfig details.
     */
    override fun appConfigReceived(appConfig: AppConfig?) {
        // A null config leaves the product and the screen unchanged.
        if (appConfig == null) {
            return
        }
        // Builds the product from the config. The issue directory is the fulfillment service
        // storage path with the issue id appended directly, the same string
        // IssueListener.onComplete rebuilds to open the content.
        mproduct = ProductInfo(this)
        this.mAppConfig = appConfig
        mproduct?.contentUrl = appConfig.single_issue_content_url
        mproduct?.contentId = appConfig.single_issue_content_id.toInt()
        mproduct?.id = appConfig.single_issue_id
        mproduct?.title = appConfig.single_issue_content_title ?: ""
        mproduct?.contentType = appConfig.single_issue_content_type
        mproduct?.issueDirectory = FulfillmentService.getService()!!.getStoragePath() + mproduct?.id
        mproduct?.readMibBackwards = appConfig.single_issue_enable_mib_read_backwards
        // Before Lollipop only a toast is shown; nothing is checked or downloaded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Toast.makeText(applicationContext, R.string.pdf_read_version_error, Toast.LENGTH_LONG).show()
            return
        }

        // Three outcomes: a content id of 0 shows a failure toast; an already downloaded issue is
        // checked for an update; otherwise the first download starts.
        if (mproduct?.contentId == 0) {
            Toast.makeText(applicationContext, R.string.single_issue_app_fail,
                    Toast.LENGTH_LONG).show()
        } else if (isSingleIssueDownloaded) {

            //offer an update when the downloaded mib id differs from the configured content id
            val contId = mproduct?.contentId!!
            // Example: mib_id.txt holds "42" and the config's content id is 57, so 42 differs and
            // is non-zero and the update dialog appears. A missing file yields "0", which shows no
            // dialog.
            val mibId = getContentId(mproduct!!)
            val id = Integer.parseInt(mibId)
            if (id != 0 && contId != id) {
                // Video content gets the play label on the button that keeps the current issue;
                // every other type gets the read label.
                if (mproduct?.contentType == "video") {
                    showDialog(mproduct, resources.getString(R.string.updated_issue_alert_title), resources.getString(R.string.updated_issue_alert_message), resources.getString(R.string.updated_issue_alert_button_play), resources.getString(R.string.updated_issue_alert_button_download), IssueListener(mproduct!!.contentId.toLong()))
                } else {
                    showDialog(mproduct, resources.getString(R.string.updated_issue_alert_title), resources.getString(R.string.updated_issue_alert_message), resources.getString(R.string.updated_issue_alert_button_read), resources.getString(R.string.updated_issue_alert_button_download), IssueListener(mproduct!!.contentId.toLong()))
                }
            }
        } else {
            // The progress view is added first because IssueListener.onProgress looks up its views
            // and casts them as non-null.
            addProgressView()
            IssueManager.getInstance()!!.startDownload(mproduct!!, IssueListener(mproduct!!.contentId.toLong()))
        }
    }


    /**
     * Uses the Material alert theme from Lollipop on. The positive button shows progress, starts a
     * re-download through IssueManager with the given listener and marks the run as an update; the
     * negative button only closes the dialog, leaving the current issue as it is.
     */
    internal fun showDialog(product: ProductInfo?, dialogTitle: String, dialogMessage: String,
                            readBtnTxt: String, downloadBtnTxt: String, listener: MIBDownloadService.IssueDownloadListener) {
        var builder: AlertDialog.Builder? = null
        val currentapiVersion = Build.VERSION.SDK_INT
        if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            builder = AlertDialog.Builder(this@SingleIssueActivity, android.R.style.Theme_Material_Dialog_Alert)
        } else {
            builder = AlertDialog.Builder(this@SingleIssueActivity)
        }

        // Set the Alert Dialog Message
        builder.setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton(downloadBtnTxt) { dialog, id ->
                    //Redownload the same issue
                    if (product != null) {
                        addProgressView()
                        IssueManager.getInstance()!!.reDownload(product, listener)
                        // Set right after the re-download is requested; IssueListener.onComplete
                        // reads it when it posts the open event.
                        this@SingleIssueActivity.isAutoUpdateType = true
                    }
                }
                .setNegativeButton(readBtnTxt) { _, _ -> }
        // Show Alert Dialog
        builder.show()
    }

    /**
     * Returns the contentId of the issue from the internal file 'mib_id.txt'.
     * @param product
     * @return contentId value. Returns "0" as default value
     */
    fun getContentId(product: ProductInfo): String {
        // Reads the whole file with one read call into a buffer sized by the file length and
        // decodes it with the platform default charset. Returns "0" when the file does not exist.
        val mibID = File(product.issueDirectory, "mib_id.txt")
        if (mibID.exists()) {
            val bais = ByteArray(mibID.length().toInt())
            val fis = FileInputStream(mibID)
            try {
                fis.read(bais)
            } finally {
                fis.close()
            }
            return String(bais)
        } else {
            return "0"
        }
    }

    /**
     * Receives IssueManager's download callbacks for the product and routes every view change
     * through mHandler.
     */
    private inner class IssueListener : MIBDownloadService.IssueDownloadListener {
        private val contentId: Long

        constructor(contentId: Long) {
            this.contentId = contentId
        }

        /**
         * The toast is posted to the main thread and the activity is finished right away.
         */
        override fun onFailed(issueUrl: String, reason: Int) {
            mHandler!!.post { Toast.makeText(applicationContext, R.string.single_issue_license_app_fail, Toast.LENGTH_LONG).show() }
            finish()
        }

        override fun onProgress(issueUrl: String, progress: Long, total: Long) {
            // Example: progress 30 of total 120 gives 30 / 120 * 100 = 25, shown as "... 25 %",
            // with the bar set to max 120 and progress 30.
            val percent = ((progress.toFloat() / total) * 100).toInt()

            mHandler!!.post {
                val progressTv = findViewById<View>(R.id.singleissue_progress_text) as TextView
                val progressBar = findViewById<View>(R.id.singleissue_progress_bar) as ProgressBar
                progressBar.max = total.toInt()
                progressBar.progress = progress.toInt()
                progressTv.text = getString(R.string.downloaded_progress) + " " + percent + " %"
            }
        }

        /**
         * Runs only when the product has an issue directory. It swaps a freshly downloaded temp
         * folder into place, opens the content by type, then saves the mib id, issue path, content
         * type and downloaded flag for later launches.
         */
        override fun onComplete(issueUrl: String) {
            //moves a re-downloaded issue into place, opens it and saves its state
            if (!TextUtils.isEmpty(mproduct!!.issueDirectory)) {
                val current = FulfillmentService.getService()!!.getStoragePath() + mproduct!!.id.toString() + ""
                val saveFile = File(current)
                // A re-download lands in a sibling folder named like the issue directory plus
                // "_temp".
                val item = File(mproduct!!.issueDirectory + "_temp")

                var isContentAvailable = false

                //moves the temporary issue directory to the original location
                if (item.exists()) {
                    val contentInfo = File(item.path + File.separator
                            + "issue.xml")
                    val singleIssueWebContentFile = File(item.path + File.separator
                            + "index.html")
                    val singleIssueWebGridFile = File(
                            item.path + File.separator + "grid.json")
                    val contentPdfFile = File(item.path)
                    val contentType = mproduct!!.contentType
                    // For pdf and video the existence of the temp folder alone counts as available
                    // content, since no marker file is checked for them.
                    if (contentType != null && (contentType == "pdf" || contentType == "video") && contentPdfFile.exists()) {
                        isContentAvailable = true
                    }
                    if (contentInfo.exists() || singleIssueWebContentFile.exists() || singleIssueWebGridFile.exists() || isContentAvailable) {
                        val tempdirectory = mproduct!!.issueDirectory
                        val app_dir = File(tempdirectory)
                        // The old folder is removed first; if the quiet delete reports failure,
                        // forceDelete is tried and any error is only printed.
                        val success = FileUtils.deleteQuietly(app_dir)

                        if (!success) {
                            try {
                                FileUtils.forceDelete(app_dir)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                        val current1 = mproduct!!.issueDirectory
                        val saveFile1 = File(current1)

                        // Moves the temp folder onto the original issue path and clears
                        // tempIssueDirectory.
                        item.renameTo(saveFile1)
                        mproduct?.tempIssueDirectory = null

                    }
                }



                // pdf, html and grid are opened by posting EventBus events; video starts
                // MediaActivity on the issue's data subfolder in a new cleared task; any other
                // type is loaded as a MIB through LoadNewMIBEvent.
                if (mproduct?.contentType == "pdf") {
                    EventBus.getDefault().post(OpenPdfContent(resources.getString(R.string.pdf_content), saveFile.path, mproduct!!.title!!, 0, this@SingleIssueActivity.isAutoUpdateType))
                } else if (mproduct?.contentType == "html") {
                    EventBus.getDefault().post(OpenHtmlContentEvent(resources.getString(R.string.non_mib_content_title),
                            "file://" + saveFile.path + "/index.html", this@SingleIssueActivity.isAutoUpdateType))
                } else if (mproduct?.contentType == "grid") {
                    EventBus.getDefault().post(OpenGridContent(resources.getString(R.string.grid_content), saveFile.path, this@SingleIssueActivity.isAutoUpdateType))
                } else if (mproduct?.contentType == "video") {
                    val mediaPlayerIntent = Intent(this@SingleIssueActivity, MediaActivity::class.java)
                    mediaPlayerIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    mediaPlayerIntent.putExtras(MediaActivity.createBundle(mproduct!!.issueDirectory + "/data"))
                    startActivity(mediaPlayerIntent)
                } else {
                    //open the issue
                    val eventPayload = LoadNewMIBEvent()
                    eventPayload.setMMIBPath(mproduct?.issueDirectory)
                    eventPayload.setMUrl(mproduct?.contentUrl)
                    // When reading backwards, the start vertical is the count of verticals parsed
                    // from the issue's issue.xml.
                    if (mproduct?.readMibBackwards!!) {
                        val issuePath = mproduct?.issueDirectory + "/issue.xml"
                        eventPayload.setMStartVertical(IssueXmlParser.getVerticalsCount(File(issuePath)))
                        eventPayload.setMReadMibBackwards(mproduct?.readMibBackwards!!)
                    }
                    EventBus.getDefault().post(eventPayload)
                }

                // save mibid
                mFulfillmentBinder!!.getService().saveMibId(mproduct?.id.toString(), mproduct?.contentId.toString())

                // save issue path
                mSingleIssuePath = mproduct?.issueDirectory
                // These preference writes make the next onCreate skip downloading and let
                // appConfigReceived check for updates; the issue path and content type are saved
                // under the ContentFragment keys.
                mPrefs!!.edit().putString(ContentFragment.ISSUE_KEY, mSingleIssuePath).apply()
                mPrefs!!.edit().putString(ContentFragment.CONTENT_TYPE, mproduct?.contentType).apply()

                // save boolean
                mPrefs!!.edit().putBoolean(IS_SINGLE_ISSUE_DOWNLOADED, true).apply()
            }
        }

        /**
         * Finished metadata needs no UI change here.
         */
        override fun onMetadataDownloadComplete(issueUrl: String) {}

        /**
         * The views are looked up on the calling thread but changed on the main thread. The bar is
         * shown full and the dots start with 90, a value that does not stop them.
         */
        override fun onExtractionStarted(issueUrl: String) {
            val decompressExtractTxt = findViewById<View>(R.id.singleissue_extract_progress_txt) as TextView
            val subProgressBar = findViewById<View>(R.id.singleissue_progress_bar) as ProgressBar
            val decompressTitleTxt = findViewById<View>(R.id.singleissue_progress_text) as TextView
            mHandler!!.post {
                decompressTitleTxt.text = getString(R.string.decompressProgressBarTitle)
                subProgressBar.progress = 100
                showExtractionAnimation(decompressExtractTxt, 90)
            }
        }

    }

    /**
     * Constants: IS_SINGLE_ISSUE_DOWNLOADED and PROGRESS_VISIBLE_KEY are keys in the preference
     * file opened in onCreate, SINGLE_ISSUE_PATH is the folder name under the storage base,
     * SINGLE_ISSUE_ASSET_PATH is the assets folder the archive is copied from, and
     * DOWNLOADER_CLIENT_ID tags the retain fragment that holds the stub.
     */
    companion object {
        private val LOG_TAG = "SingleIssueActivity"

        private val SINGLE_ISSUE_PATH = "my_single_issue"
        private val SINGLE_ISSUE_ASSET_PATH = "singleissue"
        /**
         * The key text is used as written; changing it would make already downloaded installs look
         * new.
         */
        private val IS_SINGLE_ISSUE_DOWNLOADED = "is_single_issue_dowloaded"
        private val PROGRESS_VISIBLE_KEY = "download_progress_visible"
        private val DOWNLOADER_CLIENT_ID = "downloader_client_stub"
    }
}
