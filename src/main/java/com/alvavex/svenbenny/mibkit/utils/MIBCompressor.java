/*
 * Packs a folder into a zip-format file on a background AsyncTask and reports progress over
 * EventBus. compressFolderToMIB normalises the source path, and compress deletes any existing
 * destination before starting a CompressTask. zipFolder walks the tree depth-first with a stack
 * and writes each file as an entry named relative to the source folder. A start event, one
 * progress event per child and a final event are all built by createEvent from a configurable
 * CompressEvent subclass. The task reads mSourcePath and mDestinationFile again when it finishes,
 * so changing them mid-run changes what the final event reports.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import com.alvavex.svenbenny.mibkit.events.CompressEvent;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Deque;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Helper class to convert folder (which represent a MIBDocument) to the mib file format.
 * During the compression progress and on finish an event will be send {@link CompressEvent}.
 */
public class MIBCompressor {

    private static final String LOG_TAG = MIBCompressor.class.getSimpleName();

    private String mSourcePath;

    private String mDestinationFile;

    private CompressTask mTask;

    private Context mContext;

    private static final int BUFFER_SIZE = 1024;
    
    /**
     * This is static, so ids keep rising across all instances, starting at 0. Each notified
     * compression therefore posts under a new id.
     */
    private static int mNotificationCounter = 0;

    private Notification mNotification;
    
    public MIBCompressor(Context context) {
        // Only the application context is kept, so the compressor never holds on to an activity.
        mContext = context.getApplicationContext();
    }
    
    /**
     * Any subclass set here must be creatable by Class.newInstance, which needs an accessible
     * no-argument constructor.
     */
    private Class<? extends CompressEvent> mEventClass = CompressEvent.class;
    
    public void setEventClass(Class<? extends CompressEvent> customEvent) {
        mEventClass = customEvent;
    }
    
    /**
     * Builds a fresh event on each call. It returns null when reflection throws
     * InstantiationException or IllegalAccessException, after printing the stack trace.
     */
    protected CompressEvent createEvent() {
        CompressEvent event = null;
        try {
            event = mEventClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return event;
    }
    
    // internal flag
    private boolean mDoBackgroundNotify = false;

    public void setSourcePath(String path) {
        mSourcePath = path;
    }

    public void setDestinationFile(String path) {
        mDestinationFile = path;
    }
    
    public void setNotification(Notification notification) {
        mNotification = notification;
    }
    
    public void enableBackgroundNotification() {
        // The flag is set only if setNotification was called first; before that, this call has no
        // effect. onPostExecute reads the flag when the task finishes.
        if (mNotification != null) {
            // notification instance is set, so we enable
            // background notifications
            mDoBackgroundNotify = true;
        }
    }
    
    public void disableBackgroundNotification() {
        mDoBackgroundNotify = false;
    }

    public String getSourcePath() {
        return mSourcePath;
    }

    public String getDestinationFile() {
        return mDestinationFile;
    }

    private void compress() {

        // A call made while a task runs is ignored, so only one task writes the destination at a
        // time.
        if (isCompressing()) {
            return;
        }

        LogUtils.d(LOG_TAG, "Compressing " + mSourcePath + " to " + mDestinationFile);

        // remove an existing destination before writing a new one
        File file = new File(mDestinationFile);
        if (file.exists()) {
            MIBUtils.deleteDir(file);
        }

        mTask = new CompressTask(mContext);
        mTask.execute(mSourcePath, mDestinationFile);

    }
    
    public void compressFolderToMIB(String sourcePath, String destinationFile) {
        this.mSourcePath = sourcePath;
        // The trailing separator matters because zipFolder strips exactly prefix.length()
        // characters from each child path. With "/data/doc/", the file "/data/doc/img/a.png"
        // becomes the entry "img/a.png"; without the separator the name would be "/img/a.png".
        if (mSourcePath != null && !mSourcePath.endsWith(File.separator)) {
            mSourcePath += File.separator;
        }
        this.mDestinationFile = destinationFile;
        this.compress();
    }

    public boolean isCompressing() {
        // execute sets RUNNING before it returns, and the status becomes FINISHED after
        // onPostExecute or onCancelled, so this is true from start until that callback.
        return (mTask == null) ? false : (mTask.getStatus() == AsyncTask.Status.RUNNING);
    }
    
    public void cancel() {
        if (mTask != null) {
            // zipFolder also checks isCancelled before each child and returns false. A cancelled
            // task delivers its result to onCancelled instead of onPostExecute.
            mTask.cancel(true);
        }
    }

    private final class CompressTask extends AsyncTask<String, Integer, Boolean> {

        private final WeakReference<Context> contextRef;
        
        CompressTask(Context context) {
            contextRef = new WeakReference<Context>(context);
        }
        
        @Override
        protected Boolean doInBackground(String... args) {
            return this.zipFolder(args);
        }

        @Override
        protected void onCancelled(Boolean result) {
            // On a false result, the partly written destination is deleted if it is a regular
            // file.
            if (result == false) {
                File file = new File(mDestinationFile);
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A notification is posted only for a successful result, and only while the weak
            // reference still yields the context.
            if (mDoBackgroundNotify && result) {
                Context context = contextRef.get();
                if (context != null) {
                    NotificationManager notificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(mNotificationCounter++, 
                            mNotification);
                }
            }
            
            CompressEvent event = createEvent();
            event.mSourceDir = mSourcePath;
            event.mMIBPath = mDestinationFile;
            event.isDone = true;
            event.result = result;
            File fileInfo = new File(mDestinationFile);
            
            // File.length gives 0 when the destination does not exist, for example when opening it
            // failed.
            event.mProcessedBytes = fileInfo.length();
            EventBus.getDefault().post(event);

        }

        private Boolean zipFolder(String... args) {
            String sourceDir = args[0];
            String destinationDir = args[1];

            File root = new File(sourceDir);
            // The Deque is used as a stack through push and pop, so folders are explored
            // depth-first.
            Deque<File> queue = new LinkedList<File>();
            queue.push(root);
            boolean error = false;
            final String prefix = sourceDir;
            FileOutputStream dest;
            try {
                // If the destination cannot be opened, the task returns false before any event is
                // posted.
                dest = new FileOutputStream(destinationDir);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            // A separate pass counts only regular files, giving the total for the start and
            // progress events.
            int numOfEntries = countEntries(root);

            CompressEvent startEvent = createEvent();
            startEvent.isStarted = true;
            startEvent.mNumOfEntries = numOfEntries;
            startEvent.mSourceDir = sourceDir;
            EventBus.getDefault().post(startEvent);

            BufferedOutputStream bout = new BufferedOutputStream(dest);
            ZipOutputStream out = new ZipOutputStream(bout);
            
            try {

                // A single event object is reused: its fields are overwritten and it is reposted
                // for every child.
                CompressEvent progressEvent = createEvent();
                progressEvent.mNumOfEntries = numOfEntries;
                progressEvent.mSourceDir = sourceDir;
                int numOfComp = 0;
                long file_size = 0;
                
                while (!queue.isEmpty()) {

                    root = queue.pop();

                    File[] files = root.listFiles();

                    // listFiles returns null for a folder it cannot read, and that folder is
                    // skipped.
                    if (files != null) {
                        for (File child : files) {

                            String name = child.getPath();

                            // check if the task was cancelled
                            if (!isCancelled()) {
                                name = name.substring(prefix.length());

                                // Directories are pushed for later and get no zip entry of their
                                // own, so empty folders do not appear in the archive.
                                if (child.isDirectory()) {
                                    queue.push(child);
                                } else {
                                    LogUtils.v(LOG_TAG, "adding child: " + name);
                                    out.putNextEntry(new ZipEntry(name));
                                    // file_size adds up the uncompressed bytes read from each
                                    // file, not the compressed size written.
                                    file_size += copyToStream(child, out);
                                    out.closeEntry();

                                }
                                
                                // The counter is posted before it is incremented, so the first
                                // progress value is 0. Directories count too, so with subfolders
                                // it can pass the file total from countEntries.
                                progressEvent.mProgress = numOfComp++;
                                progressEvent.mProcessedBytes = file_size;
                                EventBus.getDefault().post(progressEvent);
                                
                            } else {
                                return false;
                            }
                        }
                    }

                }
            } catch (IOException ex) {
                ex.printStackTrace();
                error = true;
            }

            try {
                out.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                error = true;
            }
            
            // The result is true only if neither the walk nor closing the zip stream threw an
            // IOException.
            return !error;
        }

        private int copyToStream(File file, OutputStream out) throws IOException {
            // Copies in BUFFER_SIZE chunks until read returns -1, then returns the byte total. The
            // finally block closes the input even when a write throws.
            int sum = 0;
            BufferedInputStream bos = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[BUFFER_SIZE];
            try {
                while (true) {

                    int bytesRead = bos.read(buffer);
                    if (bytesRead == -1) {
                        return sum;
                    }
                    out.write(buffer, 0, bytesRead);
                    sum += bytesRead;
                }
            } finally {
                bos.close();
            }

        }

        /**
         * Uses the same traversal as zipFolder but only counts; a folder that cannot be listed
         * adds nothing.
         */
        private int countEntries(File folder) {
            Deque<File> queue = new LinkedList<File>();
            queue.push(folder);
            int sum = 0;
            while (!queue.isEmpty()) {

                File root = queue.pop();

                File[] files = root.listFiles();

                if (files != null) {
                    for (File child : files) {
                        if (child.isDirectory()) {
                            queue.push(child);
                        } else {
                            ++sum;
                        }
                    }
                }
            }

            return sum;
        }
    }
}
