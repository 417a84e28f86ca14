/*
 * Moves issues kept by an older database and its download folder into the current issue folder,
 * after the user confirms. migrate checks for the old database file and a received app config,
 * reads each issue's slug, GUID and title, and shows a confirmation dialog. On OK, it starts
 * MigrateIssuesTask if no login is needed. The task handles each issue whose hidden local folder
 * exists: it lists the remote archive's entries, downloads issue.xml, compares its GUID, fetches
 * the other .xml entries and renames the folder into the new issue directory. The progress dialog
 * is shared between migrator and task. finish deletes the old database and folder and unlocks
 * orientation, and runs on cancel and after the task.
 */
package com.alvavex.svenbenny.whitelabelapplication.elmorro

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.applib.util.ScreenLockUtils
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import de.greenrobot.event.EventBus
import guru.benson.pinch.ExtendedZipEntry
import guru.benson.pinch.Pinch
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList
import java.util.HashMap
import org.apache.commons.io.FileUtils
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * mContext must be an Activity because it is cast for orientation locking and used to build
 * dialogs; mSvenBennyIssueDir is joined to the slug with no separator, so it must end with one.
 */
class ElMorroMigrator(private val mContext: Context, private val mSvenBennyIssueDir: String) {

    /**
     * Each old issue is expected in a hidden subfolder of this directory named with a dot followed
     * by its GUID.
     */
    private val elMorroMibDir: String
    /**
     * Set by migrate from the old database and handed to the task with !!, so the OK button relies
     * on migrate having filled it first.
     */
    private var issueMap: Map<Int, Pair<String, String>>? = null
    /**
     * Base service URL; download URLs are built by appending v5/issues/<slug>/content directly, so
     * it is expected to end with a slash.
     */
    private val urlTemplate: String
    /**
     * Created once per migrator and shared with the task through a weak reference; progress and
     * max are reset before each run.
     */
    private val progressDialog = ProgressDialog(mContext)

    /**
     * A horizontal, determinate bar that back presses cannot cancel, so only the task's
     * onPostExecute dismisses it.
     */
    init {
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog.setIndeterminate(false)
        progressDialog.setMessage(mContext.resources.getString(R.string.migrate_progress_msg))
        progressDialog.setCancelable(false)
        urlTemplate = mContext.resources.getString(R.string.service_plus_url)
        elMorroMibDir = mContext.getExternalFilesDir(null).toString() + File.separator + "MIBs"
    }

    /**
     * Returns early and leaves the old database in place when the app config has not arrived, so
     * it can be called again later.
     */
    fun migrate() {
        if (!mContext.getDatabasePath("elMorro.sqlite").exists()) {
            Log.i(LOG_TAG, "No conversion necessary")
            return
        }

        // The !! turns a missing service into a NullPointerException here.
        val service = FulfillmentService.getService()!!
        if (!service.isAppConfigReceived()) {
            Log.i(LOG_TAG, "Do not migrate before getting appconfig.")
            return
        }
        // A null result, from a failed read or an empty table, takes the else branch, which
        // deletes the database without asking.
        issueMap = extractElMorroIssues()
        if (issueMap != null && issueMap!!.size != 0) {
            val issues = issueMap!!
            // Orientation stays locked through the dialogs and the task until finish unlocks it.
            ScreenLockUtils.lockScreenOrientation(mContext as Activity)
            // Built now but shown only from the OK handler when login is required; its button
            // posts a SwitchFragmentEvent for the My Account screen on the default EventBus.
            val b = AlertDialog.Builder(mContext)
            b.setMessage("You need to log in before attempting to migrate issues.")
                    .setTitle("Error, login required.")
                    .setNeutralButton(android.R.string.ok, object : DialogInterface.OnClickListener {
                        override fun onClick(dialogInterface: DialogInterface, i: Int) {
                            dialogInterface.dismiss()
                            EventBus.getDefault()
                                    .post(SwitchFragmentEvent(mContext.resources.getString(R.string.myaccount_title)))
                        }
                    })
            val builder = AlertDialog.Builder(mContext)
            // The number of issues found is the single format argument of the message, e.g. three
            // rows with slugs give 3.
            builder.setMessage(String.format(mContext.resources.getString(R.string.migrate_msg), issues.size))
                    .setTitle(R.string.migrate_title)
                    .setPositiveButton(android.R.string.ok, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, whichButton: Int) {
                            // Login is required only when My Account is enabled and no session
                            // token exists; the login dialog then replaces this one and nothing is
                            // deleted, so the prompt can come back on a later call.
                            if (WhiteLabelActivity.isMyAccountEnabled && FulfillmentService.getService()!!.getSessionToken() == null) {
                                b.setCancelable(false).create().show()
                                dialog.dismiss()
                            } else {
                                dialog.dismiss()
                                // Max stays 0 until the task's first progress update sets it to an
                                // archive's entry count.
                                progressDialog.setProgress(0)
                                progressDialog.setMax(0)
                                progressDialog.show()
                                // The task is an inner class, so it also reads elMorroMibDir,
                                // urlTemplate and mSvenBennyIssueDir from this migrator.
                                MigrateIssuesTask(mContext, progressDialog, issueMap!!).execute()
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, whichButton: Int) {
                            // Cancel discards the old data for good by deleting the database and
                            // the MIB folder.
                            finish()
                            dialog.dismiss()
                        }
                    }).setCancelable(false).create().show()
        } else {
            killElMorroOnceAndForAll()
        }
    }

    // Reads slug, GUID and title of every issue in the old database
    private fun extractElMorroIssues(): MutableMap<Int, Pair<String, String>>? = try {
        // Stays null when the table has no rows, so the caller treats an empty table like a failed
        // read.
        var issues: MutableMap<Int, Pair<String, String>>? = null
        val db = SQLiteDatabase.openDatabase(mContext.getDatabasePath("elMorro.sqlite").toString(), null, SQLiteDatabase.OPEN_READONLY)
        val cursor = db.rawQuery("select * from issue", null)
        if (cursor.moveToFirst()) {
            issues = HashMap()
            while (!cursor.isAfterLast()) {
                val slug = cursor.getString(cursor.getColumnIndex("slug"))
                val guid = cursor.getString(cursor.getColumnIndex("issueGUID"))
                val title = cursor.getString(cursor.getColumnIndex("title"))
                if (slug != null) {
                    // The slug text becomes the integer key, e.g. "42" maps to 42 with Pair(guid,
                    // title); a repeated slug overwrites the earlier row.
                    issues[Integer.valueOf(slug)] = Pair<String, String>(guid, title)
                }
                cursor.moveToNext()
            }
        }
        db.close()
        issues
    } catch (e: SQLException) {
        Log.e(LOG_TAG, "No migration possible")
        null
    }

    /**
     * True only when the file existed and was removed.
     */
    private fun killElMorroOnceAndForAll(): Boolean = mContext.getDatabasePath("elMorro.sqlite").delete()


    /**
     * Deletes the whole MIB folder, so issues that failed remain only as failures; migrated ones
     * were already renamed out of it.
     */
    private fun finish() {
        if (killElMorroOnceAndForAll()) {
            Log.i(LOG_TAG, "database deleted")
        }
        FileUtils.deleteQuietly(File(elMorroMibDir))
        ScreenLockUtils.unlockScreenOrientation(mContext as Activity)
    }

    /**
     * Holds context and dialog through weak references so that holding them does not keep a
     * destroyed Activity in memory while downloads run.
     */
    private inner class MigrateIssuesTask(
            context: Context,
            dialog: ProgressDialog,
            private val issues: Map<Int, Pair<String, String>>
    ) : AsyncTask<Any, String, Void>() {

        private val contextRef = WeakReference<Context>(context)
        private val dialogRef = WeakReference<ProgressDialog>(dialog)
        /**
         * Filled in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        private val failedIssueTitles = java.util.ArrayList<String>()
        /**
         * Read when the task is constructed; a null user agent throws at once.
         */
        private val userAgent: String = FulfillmentService.getService()!!.getUserAgent()!!

        override fun doInBackground(vararg params: Any): Void? = runDownloads(*params)

        private fun runDownloads(vararg params: Any): Void? {
            // Without a session token the URL has no query string.
            val sessionToken = FulfillmentService.getService()!!.getSessionToken()
            with(issues) {
                for ((slug, value) in entries) {
                    val slugStr = slug.toString()
                    val issueGuid = value.first as String
                    val issueTitle = value.second as String
                    // Debug logging
                    Log.d(LOG_TAG, "Entry contains key: $slug and value: $issueGuid")

                    // Download issue dir
                    val issueDir = File(elMorroMibDir + File.separator + "." + issueGuid)
                    // Issues without a local folder are skipped and do not appear in the failure
                    // list.
                    if (issueDir.exists()) {
                        // For slug 42 and token T this is urlTemplate +
                        // "v5/issues/42/content?session_token=T".
                        val downloadUrl = StringBuilder().append(urlTemplate).append("v5/issues/").append(slugStr).append("/content").append(if (sessionToken != null) "?session_token=" + sessionToken else "").toString()
                        var url: URL? = null
                        try {
                            url = URL(downloadUrl)
                        } catch (e1: MalformedURLException) {
                            e1.printStackTrace()
                            continue
                        }

                        val pinch = Pinch(url!!, userAgent)
                        var dataList: ArrayList<ExtendedZipEntry>? = null
                        // Returns the archive's entry list, or null, which counts as a failure for
                        // this issue below.
                        dataList = pinch.parseCentralDirectory()

                        if (dataList != null) {
                            var success = false

                            val progressDialog = dialogRef.get()
                            // Sets the bar's max to the entry count, e.g. 12 entries gives max 12,
                            // and resets progress to 0 on the UI thread.
                            publishProgress("Migrating issue $issueTitle", dataList.size.toString())
                            for (entry in dataList) {
                                val name = entry.name

                                // First pass: only the first entry whose name contains issue.xml
                                // is downloaded and checked.
                                if (name.contains("issue.xml")) {
                                    try {
                                        pinch.downloadFile(entry, issueDir.absolutePath)
                                    } catch (e: IOException) {
                                        LogUtils.e(LOG_TAG, "error downloading: " + entry.name, e)
                                    } catch (e: InterruptedException) {
                                        LogUtils.e(LOG_TAG, "download was canceled", e)
                                    }

                                    // Removed so the second pass skips it; the break right after
                                    // stops iteration over the changed list.
                                    dataList.remove(entry)
                                    progressDialog?.incrementProgressBy(1)
                                    // compare issueGUID here
                                    val issueXmlFile = File(issueDir.absolutePath + File.separator + "issue.xml")
                                    // success becomes true only when the GUID read from the
                                    // downloaded file equals the one from the old database.
                                    if (issueXmlFile.exists()) {
                                        val readIssueGuid = readIssueGuid(issueXmlFile)
                                        if (TextUtils.equals(readIssueGuid, issueGuid)) {
                                            success = true
                                        }
                                        LogUtils.d(LOG_TAG, "local issueGUID: " + issueGuid + " remote issueGUID: " + readIssueGuid)
                                    }

                                    break
                                }
                            }

                            // Second pass downloads each remaining entry whose name contains .xml;
                            // other entries are skipped but still advance the bar, and any
                            // IOException or interruption marks the issue failed and stops the
                            // pass.
                            if (success) {
                                for (entry in dataList) {
                                    val name = entry.name
                                    if (name.contains(".xml")) {
                                        try {
                                            pinch.downloadFile(entry, issueDir.absolutePath)
                                        } catch (e: IOException) {
                                            Log.e(LOG_TAG, "error downloading: " + entry.name)
                                            success = false
                                            break
                                        } catch (e: InterruptedException) {
                                            LogUtils.e(LOG_TAG, "download was canceled", e)
                                            success = false
                                            break //because download was canceled
                                        }

                                    }
                                    progressDialog?.incrementProgressBy(1)
                                }
                            }


                            if (success) {
                                // The hidden folder becomes mSvenBennyIssueDir + slug, e.g. base +
                                // "42", and the slug is stored as STATE_READY in the adapter
                                // settings.
                                issueDir.renameTo(File(mSvenBennyIssueDir + slug))
                                // The !! throws if the context has been collected during the
                                // downloads.
                                val context = contextRef.get()!!
                                val settings = context.getSharedPreferences(BaseIssueGridViewAdapter.ADAPTER_SETTINGS, 0)
                                settings.edit().putInt(slugStr, ProductInfo.STATE_READY).apply()
                            } else {
                                failedIssueTitles.add(issueTitle)
                            }
                        } else {
                            failedIssueTitles.add(issueTitle)
                        }
                    }
                }
            }
            return null
        }

        /**
         * Runs on the UI thread; the summary shows only when the progress dialog is still showing
         * and the context remains, but finish runs either way.
         */
        override fun onPostExecute(unused: Void?) {
            val dialog = dialogRef.get()
            val context = contextRef.get()
            if (dialog != null && dialog.isShowing && context != null) {

                dialog.dismiss()

                val message = StringBuilder()
                // Failed titles are listed one per line in quotes between the prefix and suffix
                // strings; otherwise the done title is also the message.
                if (failedIssueTitles.isNotEmpty()) {
                    message.append(context.resources.getString(R.string.migration_done_failed_prefix))
                    for (title in failedIssueTitles) {
                        message.append('"').append(title).append('"').append('\n')
                    }
                    message.append(context.resources.getString(R.string.migration_done_failed_suffix))
                } else {
                    message.append(context.resources.getString(R.string.migration_done_title))
                }

                AlertDialog.Builder(context).apply {
                    setMessage(message.toString())
                    setTitle(context.resources.getString(R.string.migration_done_title))
                    setCancelable(false)
                    setPositiveButton(android.R.string.ok, DismissOnClickListener.instance)
                }.show()
            }
            finish()
        }


        /**
         * Arguments arrive in publishProgress order: message, then entry count as text; the !!
         * throws if the dialog has been collected.
         */
        override fun onProgressUpdate(vararg params: String) {
            val message = params[0]
            val max = params[1]
            val progressDialog = dialogRef.get()!!
            progressDialog.setMessage(message)
            progressDialog.max = Integer.parseInt(max)
            progressDialog.progress = 0
        }

        /**
         * Pulls through the whole document and keeps the text of the last issue-guid tag, matched
         * ignoring case; returns null when none is found or parsing fails.
         */
        private fun readIssueGuid(issueXml: File): String? {
            var stream: FileInputStream? = null
            var issueGuid: String? = null
            try {
                stream = FileInputStream(issueXml)
                val factory = XmlPullParserFactory.newInstance()
                val parser = factory.newPullParser()
                // A null encoding lets the parser detect it from the document.
                parser.setInput(stream, null)
                var event = parser.eventType
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG && parser.name.equals("issue-guid", ignoreCase = true)) {
                        issueGuid = parser.nextText()
                    }
                    event = parser.next()
                }
            } catch (e: XmlPullParserException) {
                LogUtils.e(LOG_TAG, "error parsing issue.xml", e)
            } catch (e: IOException) {
                LogUtils.e(LOG_TAG, "error parsing issue.xml", e)
            } finally {
                // Closing in finally covers parse errors too; a failed close is ignored.
                try {
                    stream?.close()
                } catch (e: IOException) {
                    // nothing to do
                }

            }
            return issueGuid
        }
    }


    companion object {

        /**
         * Also used as the tag by DismissOnClickListener.
         */
        val LOG_TAG = "ElMorroMigrator"
    }
}
