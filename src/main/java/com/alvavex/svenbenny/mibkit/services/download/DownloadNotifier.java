package com.alvavex.svenbenny.mibkit.services.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Base class for the notifier the service creates from a class. The static helpers post and cancel
 * every notification under one shared tag.
 */
public abstract class DownloadNotifier {

    /**
     * notify and cancel must use the same tag; ids only need to be unique within it.
     */
    protected static final String NOTIFICATION_TAG = "MIBDownloadService";

    /**
     * These codes also drive DownloadItem ordering: when priority and URL are equal, metadata
     * sorts before vertical, and vertical before issue.
     */
    public static final int TYPE_METADATA = 0;
    public static final int TYPE_VERTICAL = 1;
    public static final int TYPE_ISSUE = 2;

    /**
     * Display an ongoing notification indicating a download is in progress.
     *
     * @param context      The application context.
     * @param downloadItem The item being downloaded.
     * @param current      The current download progress.
     * @param total        The total bytes.
     */
    public abstract void onDownloadProgress(Context context, DownloadItem downloadItem, long current, long total);

    /**
     * Display a notification that a file extraction is about to begin.
     *
     * @param context      The application context.
     * @param downloadItem The item being downloaded.
     */
    public abstract void onExtractionStarted(Context context, DownloadItem downloadItem);

    /**
     * Display a notification indicating a download has completed.
     *
     * @param context      The application context.
     * @param downloadItem The item being downloaded.
     */
    public abstract void onDownloadComplete(Context context, DownloadItem downloadItem);

    /**
     * Display a notification indicating a download has failed.
     *
     * @param context       The application context.
     * @param downloadItem  The item being downloaded.
     * @param exceptionType The exception type for the failure.
     */
    public abstract void onDownloadFailed(Context context, DownloadItem downloadItem, int exceptionType);

    /**
     * Display a notification indicating a download has been queued.
     *
     * @param context      The application context.
     * @param downloadItem The item being downloaded.
     */
    public abstract void onDownloadAdded(Context context, DownloadItem downloadItem);

    /**
     * Called when a download notification has been removed.
     *
     * @param context  The application context.
     * @param metadata The extra data associated with the notification.
     */
    public abstract void onNotificationRemoved(Context context, Bundle metadata);

    /**
     * Save any internal state.
     */
    public abstract JSONObject onSaveState();

    /**
     * Restore the internal state.
     * @param metadata The data saved from a previous instance.
     */
    public abstract void onRestoreState(JSONObject metadata);

    protected static void notify(Context context, int id, Notification notification) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_TAG, id, notification);
    }

    /**
     * For callers that already hold a NotificationManager.
     */
    protected static void notify(Context context, int id, Notification notification, NotificationManager nm) {
        nm.notify(NOTIFICATION_TAG, id, notification);
    }

    public static void cancel(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        nm.cancel(DownloadNotifier.NOTIFICATION_TAG, id);
    }

    /**
     * The id is the request code, so each notification gets its own PendingIntent; intents that
     * differ only in extras would otherwise match and share one. The broadcast is restricted to
     * this app's package. FLAG_IMMUTABLE exists only from API 23.
     */
    protected static PendingIntent getDeleteIntent(Context context, int id, Bundle metadata) {
        return PendingIntent.getBroadcast(context, id,
                        new Intent(MIBDownloadService.getDeleteNotificationAction(context))
                                .setPackage(context.getPackageName()).putExtras(metadata),
                        PendingIntent.FLAG_ONE_SHOT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    /**
     * Identifies one download. equals and hashCode use type, issue URL and vertical link but
     * ignore priority; compareTo orders by priority first.
     */
    public static class DownloadItem implements Comparable<DownloadItem> {
        private int mType;
        private String mIssueUrl;
        private String mVerticalLink;
        private long mPriority;

        public DownloadItem(int type, String issueUrl, String verticalLink, long priority) {
            mType = type;
            mIssueUrl = issueUrl;
            mVerticalLink = verticalLink;
            mPriority = priority;
        }

        public DownloadItem(int type, String issueUrl, String verticalLink) {
            mType = type;
            mIssueUrl = issueUrl;
            mVerticalLink = verticalLink;
            // -1 when no priority is given, which sorts before any non-negative priority.
            mPriority = -1;
        }

        public DownloadItem(int type, String issueUrl, long priority) {
            mType = type;
            mIssueUrl = issueUrl;
            mVerticalLink = null;
            mPriority = priority;
        }
        
        public DownloadItem(int type, String issueUrl) {
            mType = type;
            mIssueUrl = issueUrl;
            mVerticalLink = null;
            mPriority = -1;
        }

        public int getType() {
            return mType;
        }

        public String getIssueUrl() {
            return mIssueUrl;
        }

        public String getVerticalLink() {
            return mVerticalLink;
        }

        public long getPriority() {
            return mPriority;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DownloadItem that = (DownloadItem) o;

            if (mType != that.mType) return false;
            // mIssueUrl must be non-null, since equals, hashCode and compareTo all dereference it.
            if (!mIssueUrl.equals(that.mIssueUrl)) return false;
            if (mVerticalLink != null ? !mVerticalLink.equals(that.mVerticalLink) : that.mVerticalLink != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = mType;
            result = 31 * result + mIssueUrl.hashCode();
            result = 31 * result + (mVerticalLink != null ? mVerticalLink.hashCode() : 0);
            return result;
        }

        @Override
        public int compareTo(DownloadItem another) {
            // Lower priority values sort first; ties fall back to issue URL, then type, then
            // vertical link.
            if (mPriority < another.mPriority) return -1;
            if (mPriority > another.mPriority) return 1;

            final int issueUrlCompare = mIssueUrl.compareTo(another.mIssueUrl);
            if (issueUrlCompare != 0) return issueUrlCompare;

            // Type codes range from 0 to 2, so the subtraction cannot overflow.
            final int typeCompare = mType - another.mType;
            if (typeCompare != 0) return typeCompare;

            // If either link is null, two items with the same priority, URL and type compare as 0.
            if (mVerticalLink == null || another.mVerticalLink == null) {
                return 0;
            } else {
                return mVerticalLink.compareTo(another.mVerticalLink);
            }
        }
    }
}
