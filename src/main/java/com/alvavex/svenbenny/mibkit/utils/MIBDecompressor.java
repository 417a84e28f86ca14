package com.alvavex.svenbenny.mibkit.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.alvavex.svenbenny.mibkit.events.DecompressEvent;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Helper class which extracts a MIB file (which is a ZIP file) in background
 * using a {@link ThreadPoolExecutor}.
 * <p/>
 * <p>
 * The decompressing can be observed using the {@link EventBus} via
 * {@link DecompressEvent}. If you need your own Event class then you can set
 * your own one using the method {@link #setEventClass(Class)}
 * </p>
 * <p>
 * The last thing is the possibility to show a notification when the
 * decompressing is done. If this is wanted the a notification must be set using
 * {@link #setNotification(Notification)} and then the notification must be
 * enabled using {@link #enableBackgroundNotification()}
 * </p>
 */
public class MIBDecompressor {
    private static final String LOG_TAG = "MIBDecompressor";

    /**
     * Number used for the {@link NotificationManager#notify(int, Notification)}
     * method
     */
    private static int mNotificationCounter = 0;

    /**
     * Event class which should be posted
     */
    private Class<? extends DecompressEvent> mEventClass = DecompressEvent.class;

    /**
     * Notification which is used if the event is done and the background
     * notification is enabled
     */
    private Notification mNotification;

    /**
     * Boolean which indicates if a background notification should be shown
     */
    private boolean mDoBackgroundNotify = false;

    /**
     * The context
     */
    private final Context mContext;

    /**
     * Executor used for background threads
     */
    private volatile ThreadPoolExecutor mThreadPoolExecutor;

    /**
     * Currently executed task
     */
    private Runnable mCurrentTask;

    /**
     * Constructor
     *
     * @param context The context is not retained only the application context
     */
    public MIBDecompressor(Context context) {
        // Only the application context is kept, because the executor and its queued tasks can
        // outlive any Activity that created this instance.
        mContext = context.getApplicationContext();

        // With an unbounded LinkedBlockingQueue the pool never grows past its core size of one.
        // Extractions therefore run one at a time in submission order, and the maximum of two is
        // never reached. The idle thread ends after five seconds.
        mThreadPoolExecutor = new ThreadPoolExecutor(1, 2, 5, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>()) {
            @Override
            protected final void beforeExecute(Thread t, Runnable r) {
                // Remembered so a duplicate request can be rejected while this task runs, since a
                // started task is no longer in the queue.
                mCurrentTask = r;
            }

            @Override
            protected final void afterExecute(Runnable r, Throwable t) {
                // Cleared on normal and exceptional completion alike.
                mCurrentTask = null;
            }
        };

        // because allowCoreThreadTimeOut is used the core thread will be
        // removed after 'keepAliveTime' of inactivity
        mThreadPoolExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Sets the Event class
     *
     * @param eventClass The class of the event which should be used.
     */
    public void setEventClass(Class<? extends DecompressEvent> eventClass) {
        // The class needs an accessible no-argument constructor, because createEvent builds every
        // event by reflection.
        mEventClass = eventClass;
    }

    /**
     * Creates a new instance of {@link #mEventClass}
     *
     * @return The event instance
     */
    protected DecompressEvent createEvent() {
        try {
            // A class without an accessible no-argument constructor makes this method return null.
            return mEventClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets the {@link Notification} which should be used
     *
     * @param notification
     */
    public void setNotification(Notification notification) {
        mNotification = notification;
    }

    /**
     * Enable the background notification to show a {@link Notification} when
     * the decompressing is done.
     */
    public void enableBackgroundNotification() {
        // Has no effect unless setNotification was called first, so the order of the two calls
        // matters.
        if (mNotification != null) {
            mDoBackgroundNotify = true;
        }
    }

    /**
     * Disables the background notification
     */
    public void disableBackgroundNotification() {
        mDoBackgroundNotify = false;
    }

    /**
     * Returns true if there is a task executed or the queue is filled
     *
     * @return true if a task is executed
     */
    public boolean isDecompressing() {
        // Counts both a running extraction and any queued ones.
        return mThreadPoolExecutor.getActiveCount() > 0
                || !mThreadPoolExecutor.getQueue().isEmpty();
    }

    /**
     * Shutdown all threads and remove all pending tasks.
     */
    public void cancel() {
        if (!mThreadPoolExecutor.isShutdown()) {
            EventBus bus = EventBus.getDefault();

            // shutdownNow interrupts the running task and returns only the tasks that never
            // started. The running task ends through its own interrupt check, and the unstarted
            // ones get a failure event here. The executor cannot be restarted, so this instance
            // takes no further extractions.
            List<Runnable> runnableList = mThreadPoolExecutor.shutdownNow();

            for (Runnable runnable : runnableList) {
                // The cast holds because only ExtractTask instances are ever submitted.
                ExtractTask task = (ExtractTask) runnable;

                DecompressEvent event = createEvent();
                // Posted even for tasks created with postDecompressEvent set to false.
                event.result = false;
                event.mMIBPath = task.mibPath;
                event.mSourceType = checkSourceType(task.mibPath);

                bus.post(event);
            }
        }
    }

    /**
     * Extracts a MIB which should be the ending '.mib'
     *
     * @param mibPath
     * @param decompressPath
     * @return
     */
    public boolean extractMibToFolder(final String mibPath, String decompressPath) {
        // Deletes the MIB file after a successful extraction.
        return extractMibToFolder(mibPath, decompressPath, true);
    }

    /**
     * Extracts a MIB file to a given path.
     * <p>
     * <b>Note:</b> Duplicated MIB paths are not allowed
     * </p>
     *
     * @param mibPath        The path to the MIB which should be extracted. The path
     *                       must also contain the .mib file extension.
     * @param decompressPath The path where the MIB file should be extracted.<br>
     * @param deleteOnSucess Set to true if the MIB file should be delted after success.
     * @return Return true if the task was added to the queue
     */
    public boolean extractMibToFolder(final String mibPath, String decompressPath, boolean deleteOnSucess) {
        return extractMibToFolder(mibPath, decompressPath, deleteOnSucess, true);
    }

    /**
     * Queues an extraction unless mibPath is null or a task for the same mibPath is running or
     * waiting; in those cases it returns false. With a null decompressPath the target folder is
     * derived from mibPath. postDecompressEvent controls the start, progress and done events of
     * the task.
     */
    public boolean extractMibToFolder(final String mibPath, String decompressPath, boolean deleteOnSucess, boolean postDecompressEvent) {
        if (mibPath == null) {
            return false;
        }

        final String path;
        if (decompressPath == null) {
            // Only the file name is tested for a dash, so the last dash in the full path is the
            // one in the file name. Examples: 'a/b/mibname-1398063094006.mib' gives 'a/b/mibname'.
            // 'a/b/mibname.mib' gives 'a/b/mibname' by dropping the last four characters.
            final String originalMibName = mibPath.substring(mibPath.lastIndexOf(File.separator)+1);
            final boolean containsDash = originalMibName.contains("-");
            if (containsDash) {
                // if the filename contains a dash we extract it from the
                // filename which looks like 'path/to/folder/mibname-1398063094006.mib'
                path = mibPath.substring(0, mibPath.lastIndexOf("-"));
            } else {
                // otherwise only substract the ending '.mib' Path looks
                // like 'path/to/folder/mibname.mib'
                path = mibPath.substring(0, mibPath.length() - 4);
            }
        } else {
            path = decompressPath;
        }

        // check the currently running task
        if (mCurrentTask != null && ExtractTask.class.isInstance(mCurrentTask)
                && ((ExtractTask) mCurrentTask).mibPath.equals(mibPath)) {
            // Duplicates are detected only by exact string equality of mibPath; a different target
            // folder does not make a request distinct.
            return false;
        } else {
            // if no task is running then maybe there is a task waiting in the
            // queue
            BlockingQueue<Runnable> queue = mThreadPoolExecutor.getQueue();
            if (!queue.isEmpty()) {
                for (Runnable runnable : queue) {
                    if (((ExtractTask) runnable).mibPath.equals(mibPath)) {
                        return false;
                    }
                }
            }
        }

        mThreadPoolExecutor.execute(new ExtractTask(mContext, mibPath, path, deleteOnSucess, postDecompressEvent));
        return true;
    }

    /**
     * Returns the extension without the dot, such as 'mib' for 'a/b.mib', and an empty string when
     * there is none. It selects the marker file checked after extraction.
     */
    private String checkSourceType(String mibPath) {
        return FilenameUtils.getExtension(mibPath);
    }

    /**
     * Return true if this executor has been shut down
     *
     * @return true if this executor has been shut down
     * @see ThreadPoolExecutor#isShutdown()
     */
    public boolean isShutdown() {
        return mThreadPoolExecutor.isShutdown();
    }

    /**
     * Task which extracts the MIB to another folder
     *
     */
    private class ExtractTask implements Runnable {

        private final WeakReference<Context> contextRef;
        /**
         * The MIB which is extracted
         */
        private String mibPath;

        /**
         * The path where the MIB is extracted
         */
        private String decompressPath;

        /**
         * Whether the MIB file is deleted after a successful extraction
         */
        private boolean deleteMibOnSuccess;

        private boolean postEvents;

        public ExtractTask(Context context, String mibPath, String decompressPath, boolean deleteOnSucess, boolean postEvents) {
            this.contextRef = new WeakReference<Context>(context);
            this.mibPath = mibPath;
            this.decompressPath = decompressPath;
            this.deleteMibOnSuccess = deleteOnSucess;
            this.postEvents = postEvents;
        }

        @Override
        public void run() {
            // Order: clear the target folder, open the archive and post the start event. Then
            // extract each entry with a progress event and check the marker file. Last come
            // cleanup, the notification and the done event.
            ZipFile zf = null;
            boolean result = false;

            // if another exception but IOException happens then it's also catched
            // and the folder with the stored data is deleted and result stays
            // false.
            try {
                // Clearing first keeps files from an earlier extraction from satisfying the
                // marker-file check below.
                FileUtils.deleteQuietly(new File(decompressPath));

                // Open the ZIP file
                zf = new ZipFile(mibPath);

                // Copied into a list so the entry count is known for the start and progress
                // events.
                ArrayList<? extends ZipEntry> entries = Collections.list(zf.entries());

                // notify the start of the decompressing
                if (postEvents) {
                    DecompressEvent event = createEvent();
                    event.isStarted = true;
                    event.mNumOfEntries = entries.size();
                    event.mMIBPath = mibPath;
                    event.mDecompressPath = decompressPath;
                    event.mSourceType = checkSourceType(mibPath);
                    EventBus.getDefault().post(event);
                }

                int i = 0;

                // Resolved once; each entry's canonical path must equal it or lie under it.
                final String canonicalBase = new File(decompressPath).getCanonicalPath();

                for (ZipEntry ze : entries) {
                    // cancel() interrupts through shutdownNow. The check runs between entries, and
                    // the thrown exception lands in the catch below, so result stays false.
                    if (Thread.currentThread().isInterrupted()) {
                        FileUtils.deleteQuietly(new File(decompressPath));
                        throw new IllegalThreadStateException("Thread was interrupted");
                    }

                    File file = new File(decompressPath, ze.getName());
                    final String canonicalFile = file.getCanonicalPath();
                    // Example: with base '/data/x', the entry '../y' resolves to '/data/y' and
                    // aborts the whole extraction. The separator suffix keeps a sibling such as
                    // '/data/xy' from passing the prefix test.
                    if (!canonicalFile.equals(canonicalBase)
                            && !canonicalFile.startsWith(canonicalBase + File.separator)) {
                        throw new IOException("Entry is outside of the target dir: " + ze.getName());
                    }
                    // Archives need not contain directory entries, so a file's parent folder is
                    // also created on demand.
                    if (ze.isDirectory()) {
                        FileUtils.forceMkdir(file);
                    } else {
                        // Ensure parent dir exists
                        FileUtils.forceMkdir(file.getParentFile());

                        LogUtils.v(LOG_TAG, "Extracting: " + ze);
                        BufferedInputStream bis = new BufferedInputStream(zf.getInputStream(ze));
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));

                        try {
                            IOUtils.copy(bis, bos);
                        } finally {
                            if (Build.VERSION.SDK_INT >= 19) {
                                IOUtils.closeQuietly(bis);
                                IOUtils.closeQuietly(bos);
                                UnzipPdfData.UnzipPdfData(contextRef.get(),decompressPath);
                            } else {
                                bis.close();
                                bos.close();
                                UnzipPdfData.UnzipPdfData(contextRef.get(),decompressPath);
                            }
                        }
                    }

                    if (postEvents) {
                        DecompressEvent event = createEvent();
                        event.mNumOfEntries = entries.size();
                        event.mMIBPath = mibPath;
                        event.mDecompressPath = decompressPath;
                        // Progress is one-based and counts directory entries too, so after the
                        // last entry it equals mNumOfEntries.
                        event.mProgress = ++i;
                        event.mSourceType = checkSourceType(mibPath);
                        EventBus.getDefault().post(event);
                    }
                }

                // Reached only when every entry was written without an exception.
                result = true;
            } catch (Exception e) {
                // zf is still null here when opening the archive failed.
                LogUtils.e(LOG_TAG, "Error while extracting file " + zf, e);
            } finally {
                if (zf != null) {
                    // ZipFile implements Closeable only from API 19 on, so older releases close it
                    // directly.
                    if (Build.VERSION.SDK_INT >= 19) {
                        IOUtils.closeQuietly(zf);
                    } else {
                        try {
                            zf.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // check if extraction was successful
            if (result) {
                // Each type requires its own marker file: 'mib' needs issue.xml, 'zip' needs
                // index.html and 'grid' needs grid.json. The comparison is case-sensitive, and any
                // other extension leaves the result unchecked.
                if (checkSourceType(mibPath).equals("mib")) {
                    // no issue.xml file so extraction result in false
                    if (!new File(decompressPath + File.separator + "issue.xml").exists()) {
                        result = false;
                    }
                } else if (checkSourceType(mibPath).equals("zip")) {
                    if (!new File(decompressPath + File.separator + "index.html").exists()) {
                        result = false;
                    }
                } else if (checkSourceType(mibPath).equals("grid")) {
                    if(!new File(decompressPath + File.separator + "grid.json").exists()) {
                        result = false;
                    }
                }
            }

            // remove the data if extraction was not successful
            if (!result) {
                // On failure the MIB file is kept and only the target folder is removed.
                FileUtils.deleteQuietly(new File(decompressPath));
            } else {
                // or delete the MIB file if this was requested
                if (deleteMibOnSuccess) {
                    File mibfile = new File(mibPath);
                    // A failed delete is only logged; the extraction still counts as successful.
                    if (!mibfile.delete()) {
                        LogUtils.e(LOG_TAG, "unable to delete mib file: " + mibfile.toString());
                    }
                }
            }

            // If a notification is set and the flag is on 'true' then show a notification
            if (mDoBackgroundNotify && result) {
                // Skipped silently when the context reference has been cleared.
                Context context = contextRef.get();
                if (context != null) {
                    NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The static counter gives each notification a new id across all instances, so
                    // earlier ones are not replaced. The same Notification object is shown each
                    // time.
                    mgr.notify(mNotificationCounter++, mNotification);
                }
            }

            // Post event that the decompress is done
            if (postEvents) {
                // Carries the result after the marker-file check, so it can be false even though
                // every entry was extracted.
                DecompressEvent decompressEvent = createEvent();
                decompressEvent.mMIBPath = mibPath;
                decompressEvent.mDecompressPath = decompressPath;
                decompressEvent.result = result;
                decompressEvent.isDone = true;
                decompressEvent.mSourceType = checkSourceType(mibPath);
                EventBus.getDefault().post(decompressEvent);
            }
        }
    }
}
