/*
 * Downloads one issue in the background and reports progress, completion and numeric failure codes
 * to MIBDownloadService, keyed by issue URL. runDownload takes one of three paths. The progressive
 * path fetches metadata and then each vertical as separate service tasks, joined through one
 * shared Semaphore that SemaphoreDownloadListener releases as each task ends. On Kindle devices
 * running Lollipop, a download-library request hands the finished file to ExtractionTask;
 * elsewhere, a polling loop over the Android system DownloadManager handles the file itself, and
 * both copy or extract it into downloadDir according to downloadType. Cancellation goes through
 * cancelDownload, which records a reason code before cancelling, and through
 * CancelDownloadMibEvent on the EventBus. saveState and the JSONObject constructor use the same
 * keys, so an unfinished download can be rebuilt.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.DownloadCallback;
import com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.DownloadManager;
import com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.DownloadRequest;
import com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.Priority;
import com.alvavex.svenbenny.mibkit.events.CancelDownloadMibEvent;
import com.alvavex.svenbenny.mibkit.utils.CancelDownloadManagerTask;
import com.alvavex.svenbenny.mibkit.utils.CancelDownloadSingleton;
import com.alvavex.svenbenny.mibkit.utils.DownloadManagerOkHttpSingleTon;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.UnzipPdfData;

import de.greenrobot.event.EventBus;

import guru.benson.pinch.ExtendedZipEntry;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

final class IssueDownloadTask extends
        AsyncTask<Void,Void,Void> {
    /**
     * Receives every progress, success and failure report this task makes.
     */
    final MIBDownloadService service;
    /**
     * Identifies the download in every service call. On the library path, a copy with its query
     * string removed is the cancel key when the URL contains session_token.
     */
    final String issueUrl;
    final String userAgent;
    /**
     * Target directory for content; issue.xml is read from here, and "/data" is appended to it for
     * the pdf and video copies.
     */
    String downloadDir;
    /**
     * Bytes counted so far across all parts; -1 until a progressive run sets it or state is
     * restored. SemaphoreDownloadListener instances add and withdraw their share here.
     */
    long downloadedBytes;
    /**
     * Expected total. On the progressive path, a value other than -1 marks a resumed download and
     * must equal the freshly computed size.
     */
    long totalBytes;
    /**
     * 0 means no failure. A listener writes its final error code here before releasing the
     * semaphore, and runDownload reads it after acquire returns.
     */
    private int failureCode;
    /**
     * Metadata task in flight, kept so setPriority can reach it; cleared once metadata has
     * completed.
     */
    private DownloadFutureTask metadataTask;
    /**
     * Vertical tasks keyed by vertical link. A retry replaces the entry for its link, and an
     * interrupted wait cancels every entry.
     */
    private HashMap<String,DownloadFutureTask> verticalTasks;
    /**
     * volatile so a priority set through setPriority from another thread is seen when runDownload
     * and the retries read it.
     */
    volatile int priority;
    /**
     * Code reported when the task is cancelled; 4 unless cancelDownload set another. Code 6 also
     * makes the system-manager path drop its persisted download.
     */
    volatile int cancelCode;
    /**
     * Selects the temp-file extension and the post-processing: pdf, video and grid are handled
     * specially, and any other value is extracted as an archive with vertical markers.
     */
    String downloadType = "mib";

    //for Kindle
    DownloadManager downloadManager;
    /**
     * Id looked up from CancelDownloadSingleton by onEventMainThread when cancelling; runDownload
     * keeps its own local id.
     */
    int downloadId;

    //keep vertical option.
    boolean keepArchive;
    /**
     * keepArchive, skipMetadata, verticalsEnabled and verticalLimit are passed unchanged to every
     * metadata, vertical and extraction call, and together they pick which vertical list
     * runDownload uses.
     */
    boolean skipMetadata;
    boolean verticalsEnabled;
    int verticalLimit;
    private boolean resumable;

    /**
     * Runs on the AsyncTask worker thread; all download work and the failure reports made before
     * returning happen inside runDownload.
     */
    @Override
    protected final Void doInBackground(
            Void[] args) {
        return runDownload();
    }


    @Override
    protected final void onPostExecute(
            Void result) {
        super.onPostExecute(result);
        // Kindle devices skip this. On the library branch doInBackground returns right after
        // queuing the request, and ExtractionTask.onPostExecute removes the entry once the file is
        // processed.
        if (!MIBUtils.isKindle()){
            service.removeIssueDownload(issueUrl);
        }
    }


    public IssueDownloadTask(
            MIBDownloadService service,
            String issueUrl,
            String userAgent,
            String downloadDir,
            int priority,
            String downloadType,
            boolean verticalsEnabled,
            boolean keepArchive,
            boolean skipMetadata,
            int verticalLimit,
            boolean resumable) {
        this.service = service;
        this.issueUrl = issueUrl;
        this.userAgent = userAgent;
        this.downloadDir = downloadDir;
        this.downloadedBytes = -1L;
        this.totalBytes = -1L;
        this.failureCode = 0;
        this.priority = priority;
        this.verticalTasks = new HashMap<String,DownloadFutureTask>();
        this.cancelCode = 4;
        this.downloadType = downloadType;
        this.verticalsEnabled = verticalsEnabled;
        this.keepArchive = keepArchive;
        this.skipMetadata = skipMetadata;
        this.verticalLimit = verticalLimit;
        this.resumable = resumable;
        // Registering on the default EventBus is what lets onEventMainThread receive
        // CancelDownloadMibEvent for this task.
        EventBus.getDefault().register(this);
    }


    /**
     * Restores a download from the object written by saveState, reading the same keys; a missing
     * key throws JSONException. Fields saveState does not write keep their defaults, so
     * downloadType stays "mib" and the vertical flags stay false, and this instance is not
     * registered on the EventBus.
     */
    public IssueDownloadTask(
            MIBDownloadService service,
            JSONObject issueDownload)
            throws JSONException {
        this.service = service;
        this.issueUrl = issueDownload.getString("issue_url");
        this.userAgent = issueDownload.getString("user_agent");
        this.downloadDir = issueDownload.getString("download_dir");
        JSONObject progress = issueDownload.getJSONObject("progress");
        // Restored progress makes totalBytes differ from -1, which the progressive path treats as
        // a resume.
        this.downloadedBytes = progress.getLong("progress");
        this.totalBytes = progress.getLong("total");
        this.failureCode = 0;
        this.priority = issueDownload.getInt("priority");
        this.verticalTasks = new HashMap<String,DownloadFutureTask>();
        this.cancelCode = 4;
    }


    /**
     * Stores the new priority and pushes it to the metadata task and to each vertical task still
     * running, skipping tasks already at that value. Tasks started later read it from the field.
     */
    public final void setPriority(
            int priority) {
        this.priority = priority;
        if (this.metadataTask != null && this.metadataTask.getPriority() != priority) {
            this.metadataTask.setPriority(this.priority);
        }
        for (DownloadFutureTask verticalTask : this.verticalTasks.values()) {
            if (!verticalTask.isDone() && !verticalTask.isCancelled()
                    && verticalTask.getPriority() != priority) {
                verticalTask.setPriority(this.priority);
            }
        }
    }


    /**
     * Reports 0% first, then takes the progressive, download-library or system-manager path.
     * Failures found here go through onIssueDownloadFailed with a numeric code before returning.
     * The library path returns right after queuing and finishes in DownloadCallbackHandler.
     */
    private Void runDownload() {
        // Starts with no permits. Each metadata or vertical listener releases one when its task
        // completes or finally fails, so acquire(n) waits for n tasks.
        final Semaphore completionSemaphore = new Semaphore(0);

        // Checked before any work and again between phases, so a cancel reports cancelCode instead
        // of starting the next phase.
        if (isCancelled()) {
            this.service.onIssueDownloadFailed(this.issueUrl, this.cancelCode);
            return null;
        }

        // set 0% progress on newly started download
        this.service.onIssueProgress(this.issueUrl, 0, -1);

        // Progressive mode downloads the entries listed in the IssueDirectory one by one instead
        // of a single whole file.
        if (service.isProgressiveDownloadAllowed() &&
                service.isIssueProgressive(issueUrl, userAgent)) {
            // progressive download mode
            IssueDirectory issueDirectory = service
                    .getIssueDirectory(this.issueUrl, this.userAgent);
            // Without a directory listing no sizes or entries are known; reported as code 3.
            if (issueDirectory == null) {
                LogUtils.e("IssueDownloadTask", "Directory is null");
                this.service.onIssueDownloadFailed(this.issueUrl, 3);
                return null;
            }

            // check if remaining space is available and keep space for the zip archive
            // and the content files
            long requiredSize = 0;
            // The required size is issue.xml, plus either metadata.zip or (without it) every
            // vertical xml and thumbnail, plus every vertical asset. Example: a 4,000-byte
            // issue.xml, a 200,000-byte metadata.zip and assets of 1,000,000 and 500,000 bytes
            // give 1,704,000.
            requiredSize += issueDirectory.mIssueXml.getSize();
            if (issueDirectory.mMetadataZip != null) {
                requiredSize += issueDirectory.mMetadataZip.getSize();
            } else {
                for (ExtendedZipEntry entry : issueDirectory.mVerticalXmls.values()) {
                    requiredSize += entry.getSize();
                }
                for (ExtendedZipEntry entry : issueDirectory.mThumbnails) {
                    requiredSize += entry.getSize();
                }
            }
            for (ArrayList<ExtendedZipEntry> list : issueDirectory.mVerticalAssets.values()) {
                for (ExtendedZipEntry entry : list) {
                    requiredSize += entry.getSize();
                }
            }
            // A total of -1 means a fresh start. A restored total that differs from the computed
            // size means the listing no longer matches the saved state; this is reported as 5.
            if (this.totalBytes != -1) {
                // resuming, check if the directory size matches
                if (this.totalBytes != requiredSize) {
                    this.service.onIssueDownloadFailed(this.issueUrl, 5);
                    return null;
                }
            } else {
                this.downloadedBytes = 0;
                this.totalBytes = requiredSize;
            }
            String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            // Only what is still missing must fit. With totalBytes 1,704,000 and 704,000 already
            // downloaded, 1,000,000 bytes must be free on external storage, or code 11 is
            // reported.
            long freeBytes = this.totalBytes - this.downloadedBytes;
            if (!MIBDownloadService.isSpaceAvailable(storagePath, freeBytes)) {
                this.service.onIssueDownloadFailed(this.issueUrl, 11);
                return null;
            }

            if (isCancelled()) {
                this.service.onIssueDownloadFailed(this.issueUrl, this.cancelCode);
                return null;
            }

            this.service.onIssueProgress(this.issueUrl, this.downloadedBytes, this.totalBytes);

            // metadata (metadata.zip or the vertical xmls and thumbnails)
            if (!MIBDownloadService.isMetadataDownloaded(this.downloadDir, this.verticalsEnabled,
                    this.keepArchive, this.skipMetadata, this.verticalLimit)) {
                // Skipped when metadata is already on disk. The mode 0 listener handles retries
                // itself and releases one permit, so a single acquire waits for the metadata task.
                this.metadataTask = this.service.downloadMetadata(
                        this.issueUrl, this.userAgent, this.downloadDir,
                        new SemaphoreDownloadListener(completionSemaphore, 0),
                        this.priority, this.verticalsEnabled,
                        this.keepArchive, this.skipMetadata, this.verticalLimit);
                try {
                    completionSemaphore.acquire();
                } catch (InterruptedException e) {
                    // An interrupt comes when the AsyncTask is cancelled with interruption; the
                    // metadata task is cancelled too and the cancel code reported.
                    LogUtils.e("IssueDownloadTask", "Issue download interrupted", e);
                    this.metadataTask.cancel(true);
                    this.service.onIssueDownloadFailed(this.issueUrl, this.cancelCode);
                    return null;
                }
                // Only a listener sets failureCode, and it does so before its release, so after
                // acquire this holds the final metadata error, if any.
                if (this.failureCode != 0) {
                    this.service.onIssueDownloadFailed(this.issueUrl, this.failureCode);
                    return null;
                }
                // Clearing it stops setPriority from touching a finished task.
                this.metadataTask = null;
            }

            if (isCancelled()) {
                this.service.onIssueDownloadFailed(this.issueUrl, this.cancelCode);
                return null;
            }

            // remaining vertical resources
            if (this.verticalsEnabled && this.keepArchive && !this.skipMetadata && this.verticalLimit > 0 ) {
                // The static IssueXmlParser list is used when archives are kept, verticals are on,
                // metadata is not skipped and the limit is positive. The task for link i gets
                // order size - i, so with three links the first gets 3 and the last 1.
                for (int i = 0; i < IssueXmlParser.getVerticalLinks().size(); ++i) {
                    String verticalLink = (String) IssueXmlParser.getVerticalLinks().get(i);
                    this.verticalTasks.put(verticalLink, this.service.downloadVertical(
                            this.issueUrl, this.userAgent, this.downloadDir, verticalLink,
                            new SemaphoreDownloadListener(completionSemaphore,
                                    verticalLink), this.priority, IssueXmlParser.getVerticalLinks().size() - i,
                            this.verticalsEnabled, this.keepArchive, this.skipMetadata, this.verticalLimit));
                }

                try {
                    // Waits for one permit per queued vertical; each listener releases only after
                    // success or its final failure.
                    completionSemaphore.acquire(IssueXmlParser.getVerticalLinks().size());
                } catch (InterruptedException e) {
                    LogUtils.w("IssueDownloadTask", "Issue download interrupted", e);
                    // Cancels every vertical task in the map before reporting the cancel code.
                    for (DownloadFutureTask verticalTask : this.verticalTasks.values()) {
                        verticalTask.cancel(true);
                    }
                    this.service.onIssueDownloadFailed(this.issueUrl, this.cancelCode);
                    return null;
                }
            } else {
                // Otherwise vertical links come from issue.xml in downloadDir; a separator is
                // inserted only when downloadDir lacks a trailing one.
                List<String> verticalLinksInIssue = MIBDownloadService.getVerticalLinks(new File(downloadDir + (this.downloadDir.endsWith(File.separator) ? "" : File.separator) + "issue.xml"),true );
                // Same ordering as above: earlier links get larger order values.
                for (int i = 0, verticalCount1 = verticalLinksInIssue.size(); i < verticalCount1; ++i) {
                    String verticalLink = verticalLinksInIssue.get(i);
                    this.verticalTasks.put(verticalLink, this.service.downloadVertical(
                            this.issueUrl, this.userAgent, this.downloadDir, verticalLink,
                            new SemaphoreDownloadListener(completionSemaphore,
                                    verticalLink), this.priority, verticalLinksInIssue.size() - i,
                            this.verticalsEnabled, this.keepArchive, this.skipMetadata, this.verticalLimit));
                }
                try {
                    completionSemaphore.acquire(verticalLinksInIssue.size());
                } catch (InterruptedException e) {
                    LogUtils.w("IssueDownloadTask", "Issue download interrupted", e);
                    for (DownloadFutureTask verticalTask : this.verticalTasks.values()) {
                        verticalTask.cancel(true);
                    }
                    this.service.onIssueDownloadFailed(this.issueUrl, this.cancelCode);
                    return null;
                }
            }


            // done
            if (this.failureCode != 0) {
                // A final failure of any vertical fails the whole issue with that code; if several
                // fail, the last one written wins.
                this.service.onIssueDownloadFailed(this.issueUrl, this.failureCode);
                return null;
            }


            //unzip file inside data
            UnzipPdfData.UnzipPdfData(service.getApplicationContext(), downloadDir);

            // Success is reported only after every part has arrived and UnzipPdfData has run on
            // downloadDir.
            this.service.onIssueDownloaded(this.issueUrl);
            // Clears the shared static list only on the branch that read it.
            if (this.verticalsEnabled && this.keepArchive && !this.skipMetadata && this.verticalLimit > 0 )
                IssueXmlParser.clearVerticalList();
        } else if (isCancelled()) {
            this.service.onIssueDownloadFailed(this.issueUrl, this.cancelCode);
            return null;
        } else if(MIBUtils.isKindle() && MIBUtils.isVersionLollipop()){
            downloadManager = DownloadManagerOkHttpSingleTon.getInstance(this.userAgent, service.getApplicationContext()).getService();

            // 1: mobile, 2: wifi
            int mSpeedNetworkType = 1;

            // Network type 2 (Wi-Fi) is chosen when Wi-Fi is switched on and 1 (mobile) otherwise;
            // the check looks only at whether Wi-Fi is enabled, not whether it is connected.
            final WifiManager wifiManager = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                mSpeedNetworkType = 2;
            }

            // Up to 5 retries, 3 seconds apart, with a progress callback every second. The file
            // goes to the app's external Downloads folder under the temp name.
            DownloadRequest downloadRequest = new DownloadRequest.Builder()
                    .url(this.issueUrl)
                    .retryTime(5)
                    .retryInterval(3, TimeUnit.SECONDS)
                    .progressInterval(1, TimeUnit.SECONDS)
                    .priority(Priority.HIGH)
                    .allowedNetworkTypes(mSpeedNetworkType)
                    .destinationFilePath(service.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + buildTempFileName())
                    .downloadCallback(new DownloadCallbackHandler())
                    .build();

            /******************* CANCEL/RESUME MIB FILES *****************************/
            int downloadId = downloadManager.add(downloadRequest);

            // Registers the id for cancel events. URLs carrying session_token are keyed without
            // their query, so "/issue.mib?session_token=x" becomes "/issue.mib", the same key
            // onEventMainThread computes.
            if (issueUrl.indexOf("session_token") != -1) {
                String issueKey = issueUrl.substring(0, issueUrl.indexOf("?"));
                CancelDownloadSingleton.getInstance().addToArray(issueKey, downloadId);
            } else {
                CancelDownloadSingleton.getInstance().addToArray(issueUrl, downloadId);
            }

        } else {
            // All other devices use the system DownloadManager, which blocks this thread until the
            // download finishes.
            downloadWithSystemManager();
        }

        return null;
    }

    /**
     * Polls the system DownloadManager every 500 ms until the download succeeds, fails or the task
     * is cancelled, then processes the file by downloadType. The download id is kept in
     * SharedPreferences under the issue URL, so a task rebuilt later reattaches to the same system
     * download instead of enqueuing a new one.
     */
    private void downloadWithSystemManager() {
        final SharedPreferences prefs = this.service.getSharedPreferences("IssueDownloadTask.downloadIds",
                MIBDownloadService.MODE_PRIVATE);
        long downloadId = prefs.getLong(this.issueUrl, -1L);
        boolean failed = false;
        int reason;
        android.app.DownloadManager downloadManager = (android.app.DownloadManager) this.service.getSystemService(
                MIBDownloadService.DOWNLOAD_SERVICE);
        // Enqueues only when no id was persisted. The request is hidden from notifications and
        // from the Downloads UI.
        if (downloadId == -1L) {

            // URLs with session_token are recorded in CancelDownloadManagerTask; the entry is
            // removed again after a successful download.
            if (this.issueUrl.indexOf("session_token") != -1) {
                CancelDownloadManagerTask.getInstance().addToArray(this.issueUrl);
            }

            final android.app.DownloadManager.Request request =
                    new android.app.DownloadManager.Request(Uri.parse(this.issueUrl))
                            .addRequestHeader("User-agent", this.userAgent)
                            .setNotificationVisibility(
                                    android.app.DownloadManager.Request.VISIBILITY_HIDDEN)
                            .setVisibleInDownloadsUi(false)
                            .setDestinationInExternalFilesDir(this.service,
                                    Environment.DIRECTORY_DOWNLOADS, buildTempFileName());
            downloadId = downloadManager.enqueue(request);
            // Persisted immediately so a later run finds the same download.
            prefs.edit().putLong(this.issueUrl, downloadId).apply();
        }
        final android.app.DownloadManager.Query query = new android.app.DownloadManager.Query();
        query.setFilterById(downloadId);
        String localFileName = null;
        boolean wait = true;
        int status = android.app.DownloadManager.STATUS_PENDING;
        reason = 0;
        while (wait) {
            final Cursor cursor = downloadManager.query(query);
            // An empty cursor means the system has no row for this id, which is handled as a
            // failure.
            if (cursor.moveToFirst()) {
                this.downloadedBytes = cursor.getLong(cursor.getColumnIndex(
                        android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                this.totalBytes = cursor.getLong(cursor.getColumnIndex(
                        android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                status = cursor.getInt(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS));
                reason = cursor.getInt(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_REASON));
                // Before Android N the local filename column gives the path; from N on, the local
                // URI is parsed and its path used, and a null URI leaves the name null.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    localFileName = cursor.getString(cursor.getColumnIndex(
                            android.app.DownloadManager.COLUMN_LOCAL_FILENAME));
                } else {
                    final String localUri = cursor.getString(cursor.getColumnIndex(
                            android.app.DownloadManager.COLUMN_LOCAL_URI));
                    localFileName = localUri;
                    if (localUri != null) {
                        localFileName = new File(Uri.parse(localUri).getPath()).getAbsolutePath();
                    }
                }
            } else {
                status = android.app.DownloadManager.STATUS_FAILED;
            }
            cursor.close();
            // Successful and failed end the loop. Paused, pending and running report progress and
            // keep polling. Any other status ends the loop without setting the failure flag.
            switch (status) {
                case android.app.DownloadManager.STATUS_SUCCESSFUL:
                    wait = false;
                    break;
                case android.app.DownloadManager.STATUS_FAILED:
                    wait = false;
                    failed = true;
                    break;
                case android.app.DownloadManager.STATUS_PAUSED:
                case android.app.DownloadManager.STATUS_PENDING:
                case android.app.DownloadManager.STATUS_RUNNING:
                    this.service.onIssueProgress(this.issueUrl, this.downloadedBytes,
                            this.totalBytes);
                    break;
                default:
                    wait = false;
                    break;
            }
            try {
                // An interrupt during the sleep becomes a cancel with code 4, unless the task was
                // already cancelled, so the check below ends the loop.
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                LogUtils.w("IssueDownloadTask", "Issue download interrupted: ", e);
                if (!isCancelled()) cancelDownload(false, 4);
            }
            // Code 6 also deletes the persisted id and the system download; other cancel codes
            // keep both, so the same download can be picked up again.
            if (isCancelled()) {
                if (this.cancelCode == 6) {
                    prefs.edit().remove(this.issueUrl).apply();
                    downloadManager.remove(downloadId);
                }
                this.service.onIssueDownloadFailed(this.issueUrl, this.cancelCode);
                return;
            }
        }
        // The loop has ended, so the persisted id is dropped whatever the outcome.
        prefs.edit().remove(this.issueUrl).apply();
        if (failed) {
            downloadManager.remove(downloadId);
            // System error reasons map to the app's codes 8 to 14, and anything else, including a
            // missing row, becomes 1. For example, ERROR_INSUFFICIENT_SPACE becomes 11, the same
            // code the progressive path uses for low space.
            switch (reason) {
                case android.app.DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                    reason = 8;
                    break;
                case android.app.DownloadManager.ERROR_HTTP_DATA_ERROR:
                    reason = 9;
                    break;
                case android.app.DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                    reason = 10;
                    break;
                case android.app.DownloadManager.ERROR_INSUFFICIENT_SPACE:
                    reason = 11;
                    break;
                case android.app.DownloadManager.ERROR_DEVICE_NOT_FOUND:
                    reason = 12;
                    break;
                case android.app.DownloadManager.ERROR_CANNOT_RESUME:
                    reason = 13;
                    break;
                case android.app.DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                    reason = 14;
                    break;
                default:
                    reason = 1;
                    break;
            }
            this.service.onIssueDownloadFailed(this.issueUrl, reason);
            return;
        }
        // A successful status without a readable path, or with no file at that path, is reported
        // as code 1 and the system download is removed.
        if (localFileName == null) {
            downloadManager.remove(downloadId);
            this.service.onIssueDownloadFailed(this.issueUrl, 1);
            return;
        }
        File downloadedFile = new File(localFileName);
        if (!downloadedFile.exists()) {
            downloadManager.remove(downloadId);
            this.service.onIssueDownloadFailed(this.issueUrl, 1);
            return;
        }

        // pdf: the file is copied to downloadDir/data, and on Lollipop or later PDFContentUnziper
        // also unpacks it into downloadDir. A copy or unpack error deletes the whole download
        // directory and reports code 5.
        if (downloadType.equals("pdf")) {
            try {
                this.service.onIssueExactionStarted(this.issueUrl);
                String pdfReaderDataFilePath = this.downloadDir + "/data";
                FileUtils.copyFile(downloadedFile, new File(pdfReaderDataFilePath));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    PDFContentUnziper pdfContentUnziper = new PDFContentUnziper(pdfReaderDataFilePath,service.getApplicationContext());
                    pdfContentUnziper.unZipPDF(this.downloadDir);
                }
            } catch (IOException e) {
                LogUtils.w("IssueDownloadTask", "Issue extraction failed", e);
                downloadManager.remove(downloadId);
                FileUtils.deleteQuietly(new File(this.downloadDir));
                this.service.onIssueDownloadFailed(this.issueUrl, 5);
                return;
            }
        } else if (downloadType.equals("video")) {

            // video: only a copy to downloadDir/data; a failed copy deletes the directory and
            // reports 5.
            String videoData = this.downloadDir + "/data";
            this.service.onIssueExactionStarted(this.issueUrl);
            try {
                FileUtils.copyFile(downloadedFile, new File(videoData));
            } catch (IOException e) {
                e.printStackTrace();
                downloadManager.remove(downloadId);
                FileUtils.deleteQuietly(new File(this.downloadDir));
                this.service.onIssueDownloadFailed(this.issueUrl, 5);
                return;
            }
        } else if (downloadType.equals("grid")) {
            // grid: extracted as an archive with no vertical markers. An interrupt during
            // extraction reports cancelCode, an archive or IO error reports 5, and both delete
            // downloadDir.
            try {
                this.service.onIssueExactionStarted(this.issueUrl);
                // extract archive file into target directory
                ArchiveExtractor.extract(downloadedFile, this.downloadDir, this.service.getApplicationContext(),
                        this.verticalsEnabled,this.keepArchive, this.skipMetadata, this.verticalLimit);
            } catch (InterruptedException e) {
                LogUtils.w("IssueDownloadTask", "Issue extraction canceled", e);
                downloadManager.remove(downloadId);
                FileUtils.deleteQuietly(new File(this.downloadDir));
                this.service.onIssueDownloadFailed(this.issueUrl, this.cancelCode);
                return;
            } catch (ArchiveException | IOException e) {
                LogUtils.w("IssueDownloadTask", "Issue extraction failed", e);
                downloadManager.remove(downloadId);
                FileUtils.deleteQuietly(new File(this.downloadDir));
                this.service.onIssueDownloadFailed(this.issueUrl, 5);
                return;
            }
        } else {
            // Default: extract, then mark each directory under verticals as downloaded.
            try {
                this.service.onIssueExactionStarted(this.issueUrl);
                // extract archive file into target directory
                ArchiveExtractor.extract(downloadedFile, this.downloadDir, this.service.getApplicationContext(), this.verticalsEnabled, this.keepArchive, this.skipMetadata, this.verticalLimit);
                // create "download complete" markers for the extracted vertical directories
                FileFilter fileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.isDirectory();
                    }
                };
                // listFiles returns null if verticals is absent or not a directory, and that value
                // is passed on unchanged.
                File vertDirArray[] = new File(this.downloadDir, "verticals").listFiles(fileFilter);
                MIBDownloadService.createVerticalDownloadMarkers(vertDirArray);
            } catch (InterruptedException e) {
                LogUtils.w("IssueDownloadTask", "Issue extraction canceled", e);
                downloadManager.remove(downloadId);
                FileUtils.deleteQuietly(new File(this.downloadDir));
                this.service.onIssueDownloadFailed(this.issueUrl, this.cancelCode);
                return;
            } catch (ArchiveException | IOException e) {
                LogUtils.w("IssueDownloadTask", "Issue extraction failed", e);
                downloadManager.remove(downloadId);
                FileUtils.deleteQuietly(new File(this.downloadDir));
                this.service.onIssueDownloadFailed(this.issueUrl, 5);
                return;
            }
        }

        // The system copy is removed only after processing has succeeded; the content now lives in
        // downloadDir.
        downloadManager.remove(downloadId);
        this.service.onIssueDownloaded(this.issueUrl);
        // Drops the first matching entry from CancelDownloadManagerTask; breaking right after the
        // remove keeps the index loop valid.
        if (CancelDownloadManagerTask.getInstance().getArray().size() > 0) {
            for (int i = 0; i < CancelDownloadManagerTask.getInstance().getArray().size() ; i++) {
                if (CancelDownloadManagerTask.getInstance().getArray().get(i).equals(this.issueUrl)) {
                    CancelDownloadManagerTask.getInstance().getArray().remove(i);
                    break;
                }
            }
        }
    }


    /**
     * The temp name is ".download_" plus the URL's hashCode plus a type-specific extension; a pdf
     * whose URL hashes to -42 gives ".download_-42.pdf". The same URL and type give the same name,
     * which lets the system path reattach to an existing file.
     */
    private String buildTempFileName() {
        if (downloadType != null && downloadType.equals("pdf"))
            return ".download_" + issueUrl.hashCode() + ".pdf";
        if (downloadType != null && downloadType.equals("video"))
            return ".download_" + issueUrl.hashCode() + ".mp4";
        if (downloadType != null && downloadType.equals("grid"))
            return ".download_" + issueUrl.hashCode() + ".grid";
        return ".download_" + issueUrl.hashCode() + ".mib";
    }


    /**
     * Sets the reason before cancelling so every isCancelled branch reports it, and returns
     * whether AsyncTask accepted the cancel. Passing true for doInterrupt interrupts a blocked
     * acquire or sleep.
     */
    public final boolean cancelDownload(
            boolean doInterrupt,
            int reason) {
        this.cancelCode = reason;
        return cancel(doInterrupt);
    }


    /**
     * Writes the keys the JSONObject constructor reads, and returns null after logging if building
     * the object throws JSONException. downloadType, the vertical flags and resumable are not
     * written.
     */
    public final JSONObject saveState() {
        JSONObject issueDownload = null;
        try {
            issueDownload = new JSONObject().
                    put("issue_url", this.issueUrl).
                    put("user_agent", this.userAgent).
                    put("download_dir", this.downloadDir).
                    put("progress", new JSONObject()
                            .put("progress", this.downloadedBytes)
                            .put("total", this.totalBytes)
                    ).
                    put("priority", this.priority);
        } catch (JSONException e) {
            LogUtils.e("IssueDownloadTask", "Unable to save state", e);
        }
        return issueDownload;
    }

    /**************** CANCEL/RESUME MECHANISM */
    @SuppressWarnings("unused")
    public final void onEventMainThread(CancelDownloadMibEvent cancelDownloadMibEvent) {
        // Acts only on the library path (Kindle on Lollipop), only for cancelTask 1, and only when
        // the event key matches this task's key, which is built the same way as in runDownload.
        if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
            if (cancelDownloadMibEvent.getCancelTask() == 1) {
                String ownKey = issueUrl.indexOf("session_token") != -1 ? issueUrl.substring(0, issueUrl.indexOf("?")) : issueUrl;
                // A task that never reached the library path has no manager and ignores the event.
                if (downloadManager == null || !ownKey.equals(cancelDownloadMibEvent.getIssueUrlKey())) {
                    return;
                }
                // Takes the id stored under this key and removes the entry from the singleton map.
                Iterator inIterator = CancelDownloadSingleton.getInstance().getArray().entrySet().iterator();
                while (inIterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) inIterator.next();
                    if (entry.getKey().equals(cancelDownloadMibEvent.getIssueUrlKey())) {
                        downloadId = (Integer) entry.getValue();
                        inIterator.remove();
                        break;
                    }
                }

                // Cancels only if the library still reports the id as downloading; the failure
                // notification with code 6 is sent either way.
                if (downloadManager.isDownloading(downloadId)) {
                    downloadManager.cancel(downloadId);
                }
                this.service.changeNotificationIssueDownloadFailed(this.issueUrl, 6);
            }
        }
    }


    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, and here the service entry is
     * removed on every device.
     */
    @Override
    protected final void onCancelled(Void result) {
        this.service.removeIssueDownload(this.issueUrl);
    }

    /**
     * DownloadCallback
     */
    private final class DownloadCallbackHandler extends DownloadCallback {

        /**
         * Retries follow the request's retry settings inside the library; this callback only logs
         * them.
         */
        @Override
        public void onRetry(int downloadId) {
            LogUtils.d("IssueDownloadTask", "retry downloadId: " + downloadId);
        }

        @SuppressLint("onProgress")
        @Override
        public void onProgress(int downloadId, long bytesWritten, long totalSize) {
            // Progress is passed straight to the service; this task's own byte fields are not
            // updated on the library path.
            IssueDownloadTask.this.service.onIssueProgress(IssueDownloadTask.this.issueUrl, bytesWritten, totalSize);
        }

        @Override
        public void onSuccess(int downloadId, final String filePath) {
            // Extraction runs in a separate AsyncTask, so the archive work happens on a background
            // thread.
            DownloadInfo info = new DownloadInfo(downloadId, filePath);
            new ExtractionTask().execute(info);
        }

        @Override
        public void onFailure(int downloadId, int statusCode, String errMsg) {
            // The library's statusCode is reported unchanged as the failure code.
            IssueDownloadTask.this.downloadManager.cancel(downloadId);
            IssueDownloadTask.this.service.onIssueDownloadFailed(IssueDownloadTask.this.issueUrl, statusCode);
        }

        /**
         * Nothing happens at start; the 0% report was already sent in runDownload.
         */
        @Override
        public void onStart(int downloadId, long totalBytes) {

        }
    }


    /**
     * file extraction task
     */
    private final class ExtractionTask extends AsyncTask<DownloadInfo, Void, DownloadResult> {

        /**
         * Returns a DownloadResult on success, or null after a failure that extractInBackground
         * has already reported.
         */
        @Override
        protected final DownloadResult doInBackground(DownloadInfo... args) {
            return extractInBackground(args);
        }

        @Override
        protected final void onPostExecute(DownloadResult result) {
            super.onPostExecute(result);
            // Removes the service entry in every case, covering the removal that the outer
            // onPostExecute skips on Kindle.
            IssueDownloadTask.this.service.removeIssueDownload(IssueDownloadTask.this.issueUrl);
            // a failure has already been reported
            if (result == null) {
                return;
            }
            // On success the library entry is cancelled and the temp file deleted, since the
            // content now lives in downloadDir. Then the archive-button flag is set and the
            // cancel-key entry removed.
            IssueDownloadTask.this.downloadManager.cancel(result.downloadId);
            IssueDownloadTask.this.service.onIssueDownloaded(IssueDownloadTask.this.issueUrl);
            FileUtils.deleteQuietly(new File(result.filePath));

            CancelDownloadSingleton.getInstance().setShowArchiveButton(1);

            // The key omits the query for session_token URLs and is the full URL otherwise,
            // matching the key registered in runDownload.
            if (IssueDownloadTask.this.issueUrl.indexOf("session_token") != -1) {
                String issueKey = IssueDownloadTask.this.issueUrl.substring(0, IssueDownloadTask.this.issueUrl.indexOf("?"));
                Iterator inIterator = CancelDownloadSingleton.getInstance().getArray().entrySet().iterator();
                while (inIterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) inIterator.next();
                    if (entry.getKey().equals(issueKey)) {
                        inIterator.remove();
                        break;
                    }
                }
            } else {
                Iterator inIterator = CancelDownloadSingleton.getInstance().getArray().entrySet().iterator();
                while (inIterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) inIterator.next();
                    if (entry.getKey().equals(IssueDownloadTask.this.issueUrl)) {
                        inIterator.remove();
                        break;
                    }
                }
            }
        }

        /**
         * Applies the same per-type processing as downloadWithSystemManager, but a failure cancels
         * the library download instead of removing a system one. Each failure is reported here and
         * null is returned.
         */
        private DownloadResult extractInBackground(DownloadInfo... args) {
            int downloadId = args[0].downloadId;
            String filePath = args[0].filePath;

            File archiveFile = new File(filePath);
            // A callback path with no file behind it is reported as code 1.
            if (!archiveFile.exists()) {
                IssueDownloadTask.this.downloadManager.cancel(downloadId);
                IssueDownloadTask.this.service.onIssueDownloadFailed(IssueDownloadTask.this.issueUrl, 1);
                return null;
            }

            if (IssueDownloadTask.this.downloadType.equals("pdf")) {
                try {
                    IssueDownloadTask.this.service.onIssueExactionStarted(IssueDownloadTask.this.issueUrl);
                    String pdfReaderDataFilePath = IssueDownloadTask.this.downloadDir + "/data";
                    FileUtils.copyFile(archiveFile, new File(pdfReaderDataFilePath));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        PDFContentUnziper pdfContentUnziper = new PDFContentUnziper(pdfReaderDataFilePath,IssueDownloadTask.this.service.getApplicationContext());
                        pdfContentUnziper.unZipPDF(IssueDownloadTask.this.downloadDir);
                    }
                } catch (IOException e) {
                    LogUtils.w("IssueDownloadTask", "Issue extraction failed", e);
                    IssueDownloadTask.this.downloadManager.cancel(downloadId);
                    FileUtils.deleteQuietly(new File(IssueDownloadTask.this.downloadDir));
                    IssueDownloadTask.this.service.onIssueDownloadFailed(IssueDownloadTask.this.issueUrl, 5);
                    return null;
                }

                return new DownloadResult(downloadId, filePath);

            } else if (IssueDownloadTask.this.downloadType.equals("video")) {

                String videoData = IssueDownloadTask.this.downloadDir + "/data";
                IssueDownloadTask.this.service.onIssueExactionStarted(IssueDownloadTask.this.issueUrl);
                try {
                    FileUtils.copyFile(archiveFile, new File(videoData));
                } catch (IOException e) {
                    e.printStackTrace();
                    IssueDownloadTask.this.downloadManager.cancel(downloadId);
                    FileUtils.deleteQuietly(new File(IssueDownloadTask.this.downloadDir));
                    IssueDownloadTask.this.service.onIssueDownloadFailed(IssueDownloadTask.this.issueUrl, 5);
                    return null;
                }

                return new DownloadResult(downloadId, filePath);
            } else if (IssueDownloadTask.this.downloadType.equals("grid")) {
                try {
                    IssueDownloadTask.this.service.onIssueExactionStarted(IssueDownloadTask.this.issueUrl);
                    // extract archive file into target directory
                    ArchiveExtractor.extract(archiveFile, IssueDownloadTask.this.downloadDir, IssueDownloadTask.this.service.getApplicationContext(),IssueDownloadTask.this.verticalsEnabled,
                                            IssueDownloadTask.this.keepArchive, IssueDownloadTask.this.skipMetadata, IssueDownloadTask.this.verticalLimit);
                } catch (InterruptedException e) {
                    LogUtils.w("IssueDownloadTask", "Issue extraction canceled", e);
                    IssueDownloadTask.this.downloadManager.cancel(downloadId);
                    FileUtils.deleteQuietly(new File(IssueDownloadTask.this.downloadDir));
                    IssueDownloadTask.this.service.onIssueDownloadFailed(IssueDownloadTask.this.issueUrl, IssueDownloadTask.this.cancelCode);
                    return null;
                } catch (ArchiveException | IOException e) {
                    LogUtils.w("IssueDownloadTask", "Issue extraction failed", e);
                    IssueDownloadTask.this.downloadManager.cancel(downloadId);
                    FileUtils.deleteQuietly(new File(IssueDownloadTask.this.downloadDir));
                    IssueDownloadTask.this.service.onIssueDownloadFailed(IssueDownloadTask.this.issueUrl, 5);
                    return null;
                }

                return new DownloadResult(downloadId, filePath);

            } else {
                // The default type also writes vertical markers after extraction, as on the
                // system-manager path.
                try {
                    IssueDownloadTask.this.service.onIssueExactionStarted(IssueDownloadTask.this.issueUrl);
                    // extract archive file into target directory
                    ArchiveExtractor.extract(archiveFile, IssueDownloadTask.this.downloadDir, IssueDownloadTask.this.service.getApplicationContext(), IssueDownloadTask.this.verticalsEnabled,
                                            IssueDownloadTask.this.keepArchive, IssueDownloadTask.this.skipMetadata, IssueDownloadTask.this.verticalLimit);
                    // create "download complete" markers for the extracted vertical directories
                    FileFilter fileFilter = new FileFilter() {
                        @Override
                        public boolean accept(File pathName) {
                            return pathName.isDirectory();
                        }};
                    File vertDirArray[] = new File(IssueDownloadTask.this.downloadDir, "verticals").listFiles(fileFilter);
                    MIBDownloadService.createVerticalDownloadMarkers(vertDirArray);
                } catch (InterruptedException e) {
                    LogUtils.w("IssueDownloadTask", "Issue extraction canceled", e);
                    IssueDownloadTask.this.downloadManager.cancel(downloadId);
                    FileUtils.deleteQuietly(new File(IssueDownloadTask.this.downloadDir));
                    IssueDownloadTask.this.service.onIssueDownloadFailed(IssueDownloadTask.this.issueUrl, IssueDownloadTask.this.cancelCode);
                    return null;
                } catch (ArchiveException | IOException e) {
                    LogUtils.w("IssueDownloadTask", "Issue extraction failed", e);
                    IssueDownloadTask.this.downloadManager.cancel(downloadId);
                    FileUtils.deleteQuietly(new File(IssueDownloadTask.this.downloadDir));
                    IssueDownloadTask.this.service.onIssueDownloadFailed(IssueDownloadTask.this.issueUrl, 5);
                    return null;
                }

                return new DownloadResult(downloadId, filePath);
            }
        }
    }


    /**
     * DownloadResult
     */
    private final class DownloadResult {
        /**
         * Carries the library id and temp path to onPostExecute so it can cancel the entry and
         * delete the file.
         */
        int downloadId;
        String filePath;

        DownloadResult(final int downloadId, final String filePath) {
            this.downloadId = downloadId;
            this.filePath = filePath;
        }
    }


    /**
     * DownloadInfo
     */
    private final class DownloadInfo {
        /**
         * Input passed from onSuccess to ExtractionTask.
         */
        int downloadId;
        String filePath;

        DownloadInfo(final int downloadId, final String filePath) {
            this.downloadId = downloadId;
            this.filePath = filePath;
        }
    }



    /**
     * Listener for one metadata or vertical task. It keeps that task's bytes in the shared
     * progress, retries code 2 failures, and releases one permit of the shared semaphore when the
     * task ends. Mode 0 re-requests metadata, and mode 1 re-requests its vertical link.
     */
    final
    class SemaphoreDownloadListener
            implements MIBDownloadService.DownloadListener {

        private final Semaphore completion;
        private final int mode;
        private final String verticalLink;
        /**
         * Bytes this task has added to downloadedBytes so far.
         */
        long lastBytes = 0;
        /**
         * Last total the task reported; -1 until the first progress callback.
         */
        long expectedBytes = -1;
        /**
         * Retries already made; at most 5.
         */
        private int retryCount;


        /**
         * Metadata listener, mode 0, with no vertical link.
         */
        public SemaphoreDownloadListener(final Semaphore completion, final int flag) {
            this.completion = completion;
            this.mode = 0;
            this.verticalLink = null;
        }


        /**
         * Vertical listener, mode 1, which remembers the link to re-request.
         */
        public SemaphoreDownloadListener(
                final Semaphore completion,
                final String verticalLink) {
            this.completion = completion;
            this.mode = 1;
            this.verticalLink = verticalLink;
        }


        @Override
        public final void onComplete(
                final String url) {
            // After a cancel, neither progress nor the semaphore is touched.
            if (IssueDownloadTask.this.isCancelled()) {
                return;
            }
            // Adds any bytes the last progress report missed: with 50,000 expected and 48,000
            // counted, 2,000 are added so the total stays exact.
            if (this.expectedBytes != -1 && this.lastBytes != this.expectedBytes) {
                IssueDownloadTask.this.downloadedBytes += (this.expectedBytes - this.lastBytes);
                IssueDownloadTask.this.service.onIssueProgress(IssueDownloadTask.this.issueUrl,
                        IssueDownloadTask.this.downloadedBytes, IssueDownloadTask.this.totalBytes);
            }
            this.completion.release();
        }


        @Override
        public final void onFailed(
                final String url,
                final int code) {

            // Withdraws this task's counted bytes before either a retry or a final failure.
            IssueDownloadTask.this.downloadedBytes -= this.lastBytes;

            // Code 2 is retried up to 5 times, so 6 attempts in all. The same listener is passed
            // again, so no permit is released until the last outcome.
            if (code == 2 && this.retryCount < 5) {
                ++this.retryCount;
                if (this.mode == 0) {
                    // Replacing metadataTask keeps setPriority and the interrupt handler pointed
                    // at the live attempt.
                    IssueDownloadTask.this.metadataTask = IssueDownloadTask.this.service.
                            downloadMetadata(IssueDownloadTask.this.issueUrl, IssueDownloadTask.this.userAgent, IssueDownloadTask.this.downloadDir,
                                    this, IssueDownloadTask.this.priority, IssueDownloadTask.this.verticalsEnabled,
                                    IssueDownloadTask.this.keepArchive, IssueDownloadTask.this.skipMetadata, IssueDownloadTask.this.verticalLimit);
                } else if (this.mode == 1) {
                    IssueDownloadTask.this.verticalTasks.put(this.verticalLink, IssueDownloadTask.this.service.
                            downloadVertical(IssueDownloadTask.this.issueUrl, IssueDownloadTask.this.userAgent, IssueDownloadTask.this.downloadDir,
                                    this.verticalLink, this, IssueDownloadTask.this.priority, IssueDownloadTask.this.verticalsEnabled,
                                    IssueDownloadTask.this.keepArchive, IssueDownloadTask.this.skipMetadata, IssueDownloadTask.this.verticalLimit));
                }
            } else {
                // record the failure and release the waiting download
                IssueDownloadTask.this.failureCode = code;
                // Releases even on failure, so the waiting acquire returns and runDownload can
                // read failureCode.
                this.completion.release();
            }
        }


        @Override
        public final void onProgress  (
                final String url,
                final long downloaded,
                final long total) {
            // Ignores a repeated value and any report that arrives after a cancel.
            if (downloaded != this.lastBytes && !IssueDownloadTask.this.isCancelled()) {
                // A smaller value means the transfer restarted: with lastBytes 600 and a new value
                // of 200, the 600 is withdrawn and counting starts again from zero.
                if (downloaded < this.lastBytes) {
                    IssueDownloadTask.this.downloadedBytes -= this.lastBytes;
                    this.lastBytes = 0;
                }
                // In the normal case only the difference is added: going from 300 to 500 adds 200.
                IssueDownloadTask.this.downloadedBytes += (downloaded - this.lastBytes);
                IssueDownloadTask.this.service.onIssueProgress(IssueDownloadTask.this.issueUrl,
                        IssueDownloadTask.this.downloadedBytes, IssueDownloadTask.this.totalBytes);
                this.lastBytes = downloaded;
                this.expectedBytes = total;
            }
        }
    }
}
