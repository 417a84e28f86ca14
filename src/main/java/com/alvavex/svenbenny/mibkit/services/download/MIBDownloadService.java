/*
 * Runs as an Android service that queues metadata and vertical downloads, tracks whole-issue
 * downloads, and reports their progress to listeners and to a pluggable DownloadNotifier. Metadata
 * and vertical downloads become DownloadFutureTasks on a single-thread DownloadExecutor backed by
 * a priority queue. Issue downloads are IssueDownloadTask objects kept in one of two URL-keyed
 * maps, chosen by the MIBUtils isKindle and isVersionLollipop checks. The on...Downloaded,
 * on...Failed and on...Progress methods pass each event to the listeners on short-lived threads
 * and to the notifier on the calling thread. saveState writes the queue, issue task states and
 * notifier to SharedPreferences, and onCreate restores them in a fixed order before clearing that
 * file. Static helpers read issue.xml and the ".downloaded" marker files to decide whether
 * metadata, verticals or a whole issue are on disk.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StatFs;
import android.support.v4.net.ConnectivityManagerCompat;
import android.text.TextUtils;

import com.alvavex.svenbenny.mibkit.events.DownloadedIssuesEvent;
import com.alvavex.svenbenny.mibkit.services.download.DownloadNotifier.DownloadItem;
import com.alvavex.svenbenny.mibkit.utils.CancelDownloadSingleton;
import com.alvavex.svenbenny.mibkit.utils.DownloadManagerOkHttpSingleTon;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;

import de.greenrobot.event.EventBus;

import guru.benson.pinch.ExtendedZipEntry;
import guru.benson.pinch.Pinch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MIBDownloadService extends Service implements
		DownloadExecutor.OnQueueComplete {

	/**
	 * Callbacks for one download, identified by the URL passed to each method. Listeners
	 * registered with this service are invoked from the NotificationThread subclasses at the
	 * bottom of the class, so they run off the caller's thread. errorCode is one of the ERROR_
	 * constants below.
	 */
	public static interface DownloadListener {
		public void onProgress(String url, long downloaded, long total);

		public void onComplete(String url);

		public void onFailed(String url, int errorCode);
	}

	/**
	 * A listener that defines the callbacks used specifically for issue
	 * downloads
	 * 
	 */
	public static interface IssueDownloadListener extends DownloadListener {
		/**
		 * Sent by onMetadataDownloaded to listeners registered for that issue URL; the issue
		 * listener stays registered because the issue download carries on after its metadata.
		 */
		public void onMetadataDownloadComplete(String issueUrl);

		/**
		 * Sent by onIssueExactionStarted to both the per-URL and the all-issues listeners.
		 */
		public void onExtractionStarted(String issueUrl);
	}

	/**
	 * No-op implementation of every issue callback, so a caller can subclass it and override only
	 * the events it needs.
	 */
	public static class SimpleIssueDownloadListener implements
			IssueDownloadListener {
		@Override
		public void onProgress(String url, long downloaded, long total) {
		}

		@Override
		public void onComplete(String url) {
		}

		@Override
		public void onFailed(String url, int errorCode) {
		}

		@Override
		public void onMetadataDownloadComplete(String issueUrl) {
		}

		@Override
		public void onExtractionStarted(String issueUrl) {
		}
	}

	/**
	 * Same no-op adapter for the three plain download callbacks.
	 */
	public static class SimpleDownloadListener implements DownloadListener {
		@Override
		public void onProgress(String url, long downloaded, long total) {
		}

		@Override
		public void onComplete(String url) {
		}

		@Override
		public void onFailed(String url, int errorCode) {
		}
	}

	/**
	 * Name of the empty marker file that createVerticalDownloadMarkers touches inside a vertical
	 * directory. isVerticalDownloaded treats a vertical as complete only when this file exists; it
	 * never inspects the assets themselves.
	 */
	static final String DOWNLOADED_MARKER_FILE_NAME = ".downloaded";

	/**
	 * SharedPreferences file and keys that carry state from saveState to the next onCreate.
	 * onCreate clears the whole file straight after reading it, so each saved snapshot is restored
	 * at most once.
	 */
	private static final String PREFERENCE_FILE = "MIBDownloadService";
	private static final String PREFERENCE_QUEUE_KEY = "queue";
	private static final String PREFERENCE_NOTIFIER_KEY = "notifier";
	private static final String PREFERENCE_ISSUE_DOWNLOAD_STATES_KEY = "issue_download_states";
	private static final String PREFERENCE_NOTIFIER_CLASS_KEY = "notifier_class";

	/**
	 * NO_ERROR is 0 and the failure codes run from 1 to 14. Within this class, cancelDownload
	 * reports ERROR_CANCELED, cancelIssueDownload reports ERROR_USER_CANCELED and saveState
	 * cancels issue tasks with ERROR_SERVICE_RESTART. The other codes reach listeners only through
	 * the errorCode argument of the on...Failed methods.
	 */
	public static final int NO_ERROR = 0;

	public static final int ERROR_UNKNOWN = 1;
	public static final int ERROR_NETWORK = 2;
	public static final int ERROR_PINCH = 3;
	public static final int ERROR_CANCELED = 4;
	public static final int ERROR_CORRUPTED_DATA = 5;
	public static final int ERROR_USER_CANCELED = 6;
	public static final int ERROR_SERVICE_RESTART = 7;
	public static final int ERROR_UNHANDLED_HTTP_CODE = 8;
	public static final int ERROR_HTTP_DATA_ERROR = 9;
	public static final int ERROR_TOO_MANY_REDIRECTS = 10;
	public static final int ERROR_INSUFFICIENT_SPACE = 11;
	public static final int ERROR_DEVICE_NOT_FOUND = 12;
	public static final int ERROR_CANNOT_RESUME = 13;
	public static final int ERROR_FILE_ALREADY_EXISTS = 14;

	static final long UPDATE_RATE = 500;

	public static final String LOG_TAG = "MIBDownloadService";
	/**
	 * Edge-triggered. It compares the current network state with mConnectionAvailable and calls
	 * onConnected or onDisconnected only when the state changes, so repeated broadcasts carrying
	 * the same state do nothing. Unlike isConnectionAvailable, it does not check DetailedState.
	 */
	private final BroadcastReceiver mOnNetworkConnectivityChanged = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			final boolean isAvailable;
			// A missing ConnectivityManager counts as offline.
			if (cm != null) {
				final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				isAvailable = networkInfo != null
						&& networkInfo.isConnected();
			} else {
				isAvailable = false;
			}

			if (isAvailable && !mConnectionAvailable) {
				// Network just became available
				mConnectionAvailable = true;
				onConnected();
			} else if (!isAvailable && mConnectionAvailable) {
				// Network just became UNavailable
				mConnectionAvailable = false;
				onDisconnected();
			}
		}
	};

	/**
	 * Created once in the constructor and returned by every onBind. mBound records whether a
	 * client holds it, and canBeStopped reads that flag.
	 */
	private final IBinder mBinder;
	private boolean mBound;
	/**
	 * Starts false and is only stored and returned, through allowProgressiveDownload and
	 * isProgressiveDownloadAllowed.
	 */
	private boolean mAllowProgressiveDownload;

	/**
	 * Listener sets are keyed by issue URL for metadata, by issue URL plus vertical key for
	 * verticals, and by issue URL for issues. mAllIssuesDownloadListeners receives the events of
	 * every issue. Metadata and vertical sets are removed when their download completes or fails;
	 * issue sets are never removed by those handlers.
	 */
	private ConcurrentHashMap<String, CopyOnWriteArraySet<DownloadListener>> mMetadataDownloadListeners;
	private ConcurrentHashMap<String, CopyOnWriteArraySet<DownloadListener>> mVerticalDownloadListeners;
	private ConcurrentHashMap<String, CopyOnWriteArraySet<IssueDownloadListener>> mIssueDownloadListeners;
	private Set<IssueDownloadListener> mAllIssuesDownloadListeners;

	private DownloadExecutor mExecutor;
	/**
	 * URL-keyed caches and live state: one Pinch and one parsed IssueDirectory per archive URL,
	 * issue tasks in one of two maps selected by the MIBUtils checks, and the issue priorities
	 * stored by getIssuePriority or setIssuePriority.
	 */
	private ConcurrentHashMap<String, Pinch> mPinches;
	private ConcurrentHashMap<String, IssueDownloadTask> mIssueDownloads;
	private ConcurrentHashMap<String, IssueDownloadTask> mKindleIssueDownloads;
	private ConcurrentHashMap<String, IssueDirectory> mIssueDirectories;
	private ConcurrentHashMap<String, Integer> mIssueDownloadPriorities;

	/**
	 * Last connectivity state seen, used to detect transitions. onCreate seeds it from
	 * isConnectionAvailable, and the receiver and setConnectionAvailable update it.
	 */
	private boolean mConnectionAvailable;
	private DownloadNotifier mDownloadNotifier;
	/**
	 * Kept beside the instance so saveState can store the class name and onCreate can recreate the
	 * notifier by reflection through its no-argument constructor.
	 */
	private Class<? extends DownloadNotifier> mDownloadNotifierClass;
	/**
	 * Evaluates to the simple class name followed by ".actions.DELETE_NOTIFICATION";
	 * getDeleteNotificationAction adds the package name in front.
	 */
	private static final String DELETE_NOTIFICATION_ACTION = MIBDownloadService.class
			.getSimpleName()
			+ ".actions.DELETE_NOTIFICATION";
	/**
	 * Forwards notification-removal broadcasts to the current notifier and does nothing when no
	 * notifier is set. An intent without extras is given an empty Bundle, so onNotificationRemoved
	 * never receives null.
	 */
	private BroadcastReceiver mDeleteNotificationReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (mDownloadNotifier != null) {
				Bundle extras = intent.getExtras();
				if (extras == null) {
					extras = new Bundle();
				}
				mDownloadNotifier.onNotificationRemoved(context, extras);
			}
		}
	};
	private SharedPreferences mPreferences;

	private static final String VERTICALS = "verticals/";

	/**
	 * For package "com.example.app" this returns
	 * "com.example.app.MIBDownloadService.actions.DELETE_NOTIFICATION". onCreate registers the
	 * receiver for exactly this string, so a removal intent must carry this action to reach the
	 * notifier.
	 */
	public static String getDeleteNotificationAction(Context context) {
		return context.getPackageName() + "." + DELETE_NOTIFICATION_ACTION;
	}

	/**
	 * Builds the executor and every map before onCreate runs, because onCreate's restore calls
	 * addDownloads and creates issue tasks, and both use these fields.
	 */
	public MIBDownloadService() {
		super();
		mBinder = new DownloadBinder(this);
		mBound = false;

		mMetadataDownloadListeners = new ConcurrentHashMap<String, CopyOnWriteArraySet<DownloadListener>>();
		mVerticalDownloadListeners = new ConcurrentHashMap<String, CopyOnWriteArraySet<DownloadListener>>();
		mIssueDownloadListeners = new ConcurrentHashMap<String, CopyOnWriteArraySet<IssueDownloadListener>>();
		mAllIssuesDownloadListeners = new CopyOnWriteArraySet<IssueDownloadListener>();

		// Only one task runs at a time
		final int poolSize = 1;
		final int maxPoolSize = 1;
		final long keepAliveTime = 0;
		final TimeUnit timeUnit = TimeUnit.SECONDS;
		// Allow for a queue without a maximum number
		final BlockingQueue<Runnable> workQueue = new PriorityBlockingQueue<Runnable>();
		// The executor gets a reference to this service, and the queueCompleteListener assigned
		// next routes its queue-empty signal to onQueueComplete. PriorityBlockingQueue orders
		// entries by their natural ordering, so queued tasks must be Comparable with each other.
		mExecutor = new DownloadExecutor(this, poolSize, maxPoolSize,
				keepAliveTime, timeUnit, workQueue);
		mExecutor.queueCompleteListener = this;
		mPinches = new ConcurrentHashMap<String, Pinch>();
		mIssueDownloads = new ConcurrentHashMap<String, IssueDownloadTask>();
		mKindleIssueDownloads = new ConcurrentHashMap<String, IssueDownloadTask>();
		mIssueDirectories = new ConcurrentHashMap<String, IssueDirectory>();
		mIssueDownloadPriorities = new ConcurrentHashMap<String, Integer>();
		this.mAllowProgressiveDownload = false;
	}

	@Override
	public void onCreate() {
		// Restore state
		mPreferences = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
		// All four values are read before the file is cleared. A key that saveState did not write
		// reads as null, and that part of the restore is skipped.
		final String jsonQueue = mPreferences.getString(PREFERENCE_QUEUE_KEY,
				null);
		final String jsonNotifierState = mPreferences.getString(
				PREFERENCE_NOTIFIER_KEY, null);
		final String issueDownloadTasks = mPreferences.getString(
				PREFERENCE_ISSUE_DOWNLOAD_STATES_KEY, null);
		final String jsonClassName = mPreferences.getString(
				PREFERENCE_NOTIFIER_CLASS_KEY, null);

		// Clear out the preferences once they have been read
		mPreferences.edit().clear().apply();

		if (!TextUtils.isEmpty(jsonClassName)) {
			// Restore notifier. This must happen before we restore the queue or
			// data in
			// the queue may get posted to the incorrect notifier
			try {
				// The class name comes from preferences, so it is checked with isAssignableFrom
				// before any instance is made. newInstance needs an accessible no-argument
				// constructor. Any failure is only logged, which leaves mDownloadNotifier null and
				// lets the rest of the restore run without a notifier.
				@SuppressWarnings("unchecked")
				final Class<? extends DownloadNotifier> downloadNotifierClass = (Class<? extends DownloadNotifier>) Class
						.forName(jsonClassName);
				if (DownloadNotifier.class
						.isAssignableFrom(downloadNotifierClass)) {
					mDownloadNotifierClass = downloadNotifierClass;

					LogUtils.w(LOG_TAG, "Recreating notifier as "
							+ downloadNotifierClass.getSimpleName());

					mDownloadNotifier = mDownloadNotifierClass.newInstance();
				} else {
					LogUtils.e(LOG_TAG,
							"Notifier class not assignable from DownloadNotifier");
				}
			} catch (ClassNotFoundException e) {
				LogUtils.e(LOG_TAG, "Unable to recreate notifier", e);
			} catch (java.lang.InstantiationException e) {
				LogUtils.e(LOG_TAG, "Unable to recreate notifier", e);
			} catch (IllegalAccessException e) {
				LogUtils.e(LOG_TAG, "Unable to recreate notifier", e);
			}
		} else {
			LogUtils.d(LOG_TAG, "No notifier class to restore");
		}

		// Restore queue
		if (!TextUtils.isEmpty(jsonQueue)) {
			// The saved queue is replayed through addDownloads, so every item also goes through
			// downloadMetadata or downloadVertical and is reported to the notifier again with
			// onDownloadAdded.
			try {
				final Downloads downloads = new Downloads(jsonQueue);
				addDownloads(downloads);
			} catch (JSONException e) {
				LogUtils.e(LOG_TAG, "Unable to recreate queue", e);
			}
		}

		if (!TextUtils.isEmpty(issueDownloadTasks)) {
			// Restore tasks for issue downloads
			try {
				JSONArray issueDownloadTasksArray = new JSONArray(
						issueDownloadTasks);
				// Each saved issue task is rebuilt from its JSON, stored under its issueUrl in the
				// map chosen by the MIBUtils checks, and started at once. A malformed entry throws
				// JSONException, which ends the loop and skips the entries after it.
				for (int i = 0; i < issueDownloadTasksArray.length(); i++) {
					// Recreate task
					final IssueDownloadTask task = new IssueDownloadTask(this,
							issueDownloadTasksArray.getJSONObject(i));
					if(MIBUtils.isKindle()  && MIBUtils.isVersionLollipop())
						mKindleIssueDownloads.put(task.issueUrl,task);
					else mIssueDownloads.put(task.issueUrl, task);
					// Execute
					task.execute();
				}
			} catch (JSONException e) {
				LogUtils.e(LOG_TAG, "Unable to restore issue downloads", e);
			}
		}

		// Recreate notifier data
		if (mDownloadNotifier != null && !TextUtils.isEmpty(jsonNotifierState)) {
			try {
				mDownloadNotifier.onRestoreState(new JSONObject(
						jsonNotifierState));
			} catch (JSONException e) {
				LogUtils.e(LOG_TAG, "Unable to recreate notifier data", e);
			}
		}

		// Seeds the edge detector before the connectivity receiver is registered, so the
		// receiver's first comparison is made against the real current state.
		mConnectionAvailable = isConnectionAvailable();

		final IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mOnNetworkConnectivityChanged, filter);

		registerReceiver(mDeleteNotificationReceiver,
				new IntentFilter(getDeleteNotificationAction(this)));
	}
	
	/**
	 * START_STICKY asks the system to recreate the service after it is killed, and the new
	 * instance reloads its saved state in onCreate. The intent itself is ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
	
	/**
	 * Called by the executor when its queue empties. The service stops only when no client is
	 * bound and no issue download remains.
	 */
	@Override
	public void onQueueComplete() {
		if (canBeStopped()) {
			stopSelf();
		}
	}

	/**
	 * saveState runs even if the service goes on running afterwards. It shuts the executor down
	 * with shutdownNow and cancels every issue task with ERROR_SERVICE_RESTART.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		saveState();
		if (canBeStopped()) {
			stopSelf();
		}
	}

	/**
	 * Both receivers registered in onCreate are unregistered here, then the state is written for
	 * the next onCreate.
	 */
	@Override
	public void onDestroy() {
		// Unhook
		unregisterReceiver(mOnNetworkConnectivityChanged);
		unregisterReceiver(mDeleteNotificationReceiver);

		saveState();
	}

	@Override
	public IBinder onBind(Intent intent) {
		mBound = true;
		return mBinder;
	}

	/**
	 * mBound is cleared before canBeStopped is checked, so the last client to unbind can stop an
	 * idle service. The superclass returns false, so onRebind is not requested.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		mBound = false;
		if (canBeStopped()) {
			stopSelf();
		}
		return super.onUnbind(intent);
	}

	/**
	 * True only when no client is bound, the executor does not report a blocked queue, and the
	 * active issue map is empty. The map that counts is picked by the same MIBUtils checks that
	 * downloadIssue used to store the task.
	 */
	boolean canBeStopped() {
		if(MIBUtils.isKindle()  && MIBUtils.isVersionLollipop())
			return !mBound && !mExecutor.isQueueBlocked() && mKindleIssueDownloads.size() <= 0;
		else return !mBound && !mExecutor.isQueueBlocked() && mIssueDownloads.size() <= 0;
	}

	/**
	 * Captures everything needed to resume later, and it also tears the running work down. By the
	 * ExecutorService contract, shutdownNow returns the tasks still waiting and stops the executor
	 * from accepting new ones. Every issue task is cancelled after its state has been taken.
	 */
	void saveState() {
		// Build up list of queued items
		final List<Runnable> runnables = new ArrayList<Runnable>();
		// Only unfinished, uncancelled DownloadFutureTasks from the executor's tasks collection
		// are kept; the tasks still waiting are then appended from shutdownNow.
		for (Runnable runnable : mExecutor.tasks) {
			if (DownloadFutureTask.class.isInstance(runnable)) {
				DownloadFutureTask task = (DownloadFutureTask) runnable;
				if (!task.isDone() && !task.isCancelled()) {
					runnables.add(runnable);
				}
			}
		}
		runnables.addAll(mExecutor.shutdownNow());

		// Save out data for issue downloads
		JSONArray issueDownloadTasks = new JSONArray();
		
		// For each issue task, any JSON state it returns is kept first, and then the task is
		// cancelled with ERROR_SERVICE_RESTART rather than a user-cancel code.
		if(MIBUtils.isKindle()  && MIBUtils.isVersionLollipop()){
			for (IssueDownloadTask task : mKindleIssueDownloads.values()) {
				final JSONObject taskState = task.saveState();
				if (taskState != null) {
					issueDownloadTasks.put(taskState);
				}

				task.cancelDownload(true, ERROR_SERVICE_RESTART);
			}
		} else{
			for (IssueDownloadTask task : mIssueDownloads.values()) {
				final JSONObject taskState = task.saveState();
				if (taskState != null) {
					issueDownloadTasks.put(taskState);
				}

				task.cancelDownload(true, ERROR_SERVICE_RESTART);
			}
		}
		

		// Save to preferences
		final SharedPreferences.Editor editor = mPreferences.edit();

		// Issue Download States
		if (issueDownloadTasks.length() > 0) {
			editor.putString(PREFERENCE_ISSUE_DOWNLOAD_STATES_KEY,
					issueDownloadTasks.toString());
		}

		// Queue
		if (!runnables.isEmpty()) {
			// Each pending task becomes a DownloadData: type 0 for a MetadataDownloadRunnable, or
			// type 1 plus its vertical key for a VerticalDownloadRunnable. It also carries the
			// URL, user agent, directory, priority and preview flags that addDownloads needs to
			// rebuild the task. Any other runnable type keeps whatever type DownloadData starts
			// with, and addDownloads replays only types 0 and 1.
			final List<Downloads.DownloadData> queue = new ArrayList<Downloads.DownloadData>(
					runnables.size());
			for (Runnable runnable : runnables) {
				if (DownloadFutureTask.class.isInstance(runnable)) {
					final DownloadFutureTask downloadTask = (DownloadFutureTask) runnable;

					// Tasks appended from shutdownNow were not filtered by the first loop, so
					// finished ones are dropped here.
					if (!downloadTask.isDone()) {
						final DownloadRunnable task = downloadTask.runnable;
						Downloads.DownloadData data = new Downloads.DownloadData();

						if (MetadataDownloadRunnable.class.isInstance(task)) {
							data.type = 0;
						} else if (VerticalDownloadRunnable.class
								.isInstance(task)) {
							data.type = 1;
							data.vertical = ((VerticalDownloadRunnable) task).verticalKey;
						}

						// Add in data common to Metadata and Vertical types
						data.url = task.url;
						data.user_agent = task.userAgent;
						data.download_directory = task.downloadDirectory;
						data.priority = downloadTask.priority;
						data.preview_enabled = task.previewEnabled;
						data.product_preview_enabled = task.productPreviewEnabled;
						data.is_product_entitled = task.isProductEntitled;
						data.product_preview_index = task.productPreviewIndex;

						queue.add(data);
					}
				} else {
					LogUtils.w(LOG_TAG, "Queue item was not a "
							+ "DownloadFutureTask"
							+ ", it was: " + runnable.getClass().getSimpleName());
				}
			}
			final Downloads downloads = new Downloads();
			downloads.setQueue(queue);
			LogUtils.d(LOG_TAG, "Saving queue: " + downloads);
			try {
				editor.putString(PREFERENCE_QUEUE_KEY, downloads.toJson()
						.toString());
			} catch (JSONException e) {
				LogUtils.e(LOG_TAG, "Unable to save queue", e);
			}
		}

		// Notifier
		if (mDownloadNotifierClass != null && mDownloadNotifier != null) {
			// Save out notifier name
			final JSONObject notifierObject = mDownloadNotifier
					.onSaveState();
			if (notifierObject != null) {
				editor.putString(PREFERENCE_NOTIFIER_KEY,
						notifierObject.toString());
			}
			editor.putString(PREFERENCE_NOTIFIER_CLASS_KEY,
					mDownloadNotifierClass.getName());
		}

		// Written synchronously with commit()
		if (!editor.commit()) {
			LogUtils.e(LOG_TAG, "Failed to save state");
		}
	}

	/**
	 * Check if the system is currently able to connect to the internet.
	 * 
	 * @return {@code true} if there's an active connection available,
	 *         {@code false} if not
	 */
	public boolean isConnectionAvailable() {
		// Needs both isConnected and DetailedState.CONNECTED. A missing ConnectivityManager or no
		// active network gives false.
		final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr != null) {
			NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
			return netInfo != null
					&& netInfo.isConnected()
					&& netInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED;
		}
		return false;
	}
 
     /**
      * Delegates to the support library's check of whether the active network is metered.
      */
     protected boolean isConnectionMetered() { 
          final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
          return ConnectivityManagerCompat.isActiveNetworkMetered(connMgr); 
     }

	/**
	 * Update the state of the connection. Note that this only resumes a paused
	 * queue, it doesn't start a stopped one.
	 * 
	 * @param available
	 *            the new state of the connection
	 */
	void setConnectionAvailable(boolean available) {
		// Only a change of value calls onConnected or onDisconnected, so passing the current value
		// again does nothing.
		if (mConnectionAvailable != available) {
			mConnectionAvailable = available;
			if (mConnectionAvailable) {
				onConnected();
			} else {
				onDisconnected();
			}
		}
	}

	/**
	 * Resumes the executor only if it is paused; an executor in any other state is left alone.
	 */
	protected void onConnected() {
		if (mExecutor.isPaused()) {
			mExecutor.resume();
		}
	}

	/**
	 * Pauses the executor only while it is running.
	 */
	protected void onDisconnected() {
		if (mExecutor.isRunning()) {
			mExecutor.pause();
		}
	}

	/**
	 * The class field is set before instantiation. If newInstance fails, the exception is logged
	 * and mDownloadNotifier keeps its previous value, which may be null. The result is true
	 * whenever any notifier instance is set.
	 */
	boolean setDownloadNotifier(Class<? extends DownloadNotifier> notifierClass) {
		mDownloadNotifierClass = notifierClass;
		// Create a persistent DownloadNotifier that we can use to post updates.
		// This object has the
		// possibility to store state, so we'll keep it around.
		try {
			mDownloadNotifier = mDownloadNotifierClass.newInstance();
		} catch (java.lang.InstantiationException e) {
			LogUtils.e(LOG_TAG, "Unable to create notifier", e);
		} catch (IllegalAccessException e) {
			LogUtils.e(LOG_TAG, "Unable to create notifier", e);
		}

		return mDownloadNotifier != null;
	}

	DownloadNotifier getDownloadNotifier() {
		return mDownloadNotifier;
	}

	/**
	 * Get the current state of an issue download's progress.
	 * 
	 * @param url
	 *            the URL of the issue to query
	 * @return a DownloadProgress object for this issue
	 */
	DownloadProgress getIssueDownloadProgress(String url) {
		// Reads the live task from the map that downloadIssue used. A missing or cancelled task
		// gives DownloadProgress(-1, -1), the same sentinel the metadata and vertical queries
		// return.
		IssueDownloadTask task = null;
		
		if(MIBUtils.isKindle()  && MIBUtils.isVersionLollipop())
			task = mKindleIssueDownloads.get(url);
		else task = mIssueDownloads.get(url);

		if (task != null && !task.isCancelled()) {
			return new DownloadProgress(task.downloadedBytes, task.totalBytes);
		}
		return new DownloadProgress(-1, -1);
	}

	/**
	 * Get the current state of a metadata download's progress.
	 * 
	 * @param url
	 *            the URL of the metadata download to query
	 * @return a DownloadProgress object for this metadata download
	 */
	DownloadProgress getMetadataDownloadProgress(String url) {
		// Progress comes from the runnable of the task that the executor's findMetadataTask
		// returns; when nothing matches, the result is (-1, -1).
		final DownloadFutureTask future = mExecutor.findMetadataTask(url);
		if (future != null) {
			return new DownloadProgress(future.runnable.getProgress(),
					future.runnable.getTotalSize());
		}
		return new DownloadProgress(-1, -1);
	}

	/**
	 * Get the current state of a vertical download's progress.
	 * 
	 * @param url
	 *            the URL of the parent issue of this vertical
	 * @param verticalKey
	 *            the name of the vertical
	 * @return a DownloadProgress object for this vertical download
	 */
	DownloadProgress getVerticalDownloadProgress(String url, String verticalKey) {
		// Same pattern as the metadata query, except the task is looked up by both issue URL and
		// vertical key.
		final DownloadFutureTask future = mExecutor.findVerticalTask(url,
				verticalKey);
		if (future != null) {
			return new DownloadProgress(future.runnable.getProgress(),
					future.runnable.getTotalSize());
		}
		return new DownloadProgress(-1, -1);
	}

	/**
	 * Cancel a currently running issue download.
	 * 
	 * @param url
	 *            the URL of the issue to cancel
	 */
	void cancelIssueDownload(String url) {
		IssueDownloadTask task = null;
		
		// In this branch the issue's download id comes from the CancelDownloadSingleton entry
		// whose key equals the URL, and that entry is removed. The task's downloadManager is
		// created lazily, and its download is cancelled if it is still running. The issue is then
		// dropped from the map, which can stop the service, and only the notifier hears
		// ERROR_USER_CANCELED. The common check below then also calls cancelDownload on the same
		// task if it is not cancelled.
		if(MIBUtils.isKindle()  && MIBUtils.isVersionLollipop()){
			task = mKindleIssueDownloads.get(url);
			if (task != null && !task.isCancelled()) {
				// Look up the download id registered for this issue
				Set<Map.Entry<String,Integer>> values =CancelDownloadSingleton.getInstance().getArray().entrySet();
			    java.util.Iterator<Map.Entry<String,Integer>> it = values.iterator();
			    while(it.hasNext())
			    {
			        Map.Entry<String, Integer> object = it.next();
			        if (object.getKey().equals(url)) {
						task.downloadId = object.getValue();
						it.remove(); // avoids a ConcurrentModificationException
						break;
					}
			    }
			    // If no matching entry was found, task.downloadId keeps whatever value it already
			    // had.
			    if(task.downloadManager == null) task.downloadManager = DownloadManagerOkHttpSingleTon.getInstance(task.userAgent, task.service.getApplicationContext()).getService();
				if(task.downloadManager.isDownloading(task.downloadId))
					task.downloadManager.cancel(task.downloadId);
				task.service.removeIssueDownload(task.issueUrl);
				task.service.changeNotificationIssueDownloadFailed(task.issueUrl,
						ERROR_USER_CANCELED);
			}
		}else task = mIssueDownloads.get(url);
		
		// For tasks in mIssueDownloads this is the only cancellation step, and it passes
		// ERROR_USER_CANCELED.
		if (task != null && !task.isCancelled()) {
			task.cancelDownload(true, ERROR_USER_CANCELED);
		}
	}

	/**
	 * Cancel a metadata download. If the download is queued, it will be
	 * removed, otherwise it is interrupted.
	 * 
	 * @param url
	 *            the URL of the metadata download to cancel
	 */
	void cancelMetadataDownload(String url) {
		cancelDownload(mExecutor.findMetadataTask(url));
	}

	/**
	 * Cancel a vertical download. If the download is queued, it will be
	 * removed, otherwise it is interrupted.
	 * 
	 * @param url
	 *            the URL of the parent issue for this vertical download
	 * @param verticalKey
	 *            the vertical to cancel
	 */
	void cancelVerticalDownload(String url, String verticalKey) {
		cancelDownload(mExecutor.findVerticalTask(url, verticalKey));
	}

	/**
	 * remove returns true when the task was still waiting in the queue and has now been dropped.
	 * Otherwise cancel(true) interrupts the task if it is running. In both cases listeners and the
	 * notifier get ERROR_CANCELED at once, without waiting for the task to stop. A null task is
	 * ignored, so callers can pass a lookup result straight in.
	 */
	void cancelDownload(DownloadFutureTask task) {
		if (task != null) {
			if (!mExecutor.remove(task)) {
				task.cancel(true);
			}
			failDownloadFutureTask(task, ERROR_CANCELED);
		}
	}

	/**
	 * Routes a failure to the metadata or the vertical handler according to the runnable's type;
	 * any other runnable type is ignored.
	 */
	void failDownloadFutureTask(DownloadFutureTask task, int errorCode) {
		final DownloadRunnable runnable = task.runnable;
		if (MetadataDownloadRunnable.class.isInstance(runnable)) {
			onMetadataDownloadFailed(runnable.getUrl(), errorCode);
		} else if (VerticalDownloadRunnable.class.isInstance(runnable)) {
			final VerticalDownloadRunnable verticalRunnable = ((VerticalDownloadRunnable) runnable);
			onVerticalDownloadFailed(verticalRunnable.getUrl(),
					verticalRunnable.verticalKey, errorCode);
		}
	}

	/**
	 * Reads only the archive's central directory through Pinch and sorts the entries into an
	 * IssueDirectory. Returns null when the URL is malformed or Pinch yields no directory.
	 */
	IssueDirectory downloadIssueDirectory(String url, String userAgent) {
		Pinch pinch = getPinch(url, userAgent);
		if (pinch == null) {
			return null;
		}

		// Get ZIP directory
		final ArrayList<ExtendedZipEntry> entries = pinch
				.parseCentralDirectory();
		if (entries != null) {

			// Process directory
			final IssueDirectory issueDirectory = new IssueDirectory();
			// Names are classified in the order tested below. "issue.xml" and "metadata.zip" count
			// only at the archive root, and "verticals/news/vertical.xml" is the XML of vertical
			// news. "verticals/news/thumbnails/p1.JPG" is a thumbnail, since (?i) makes the
			// extension case-insensitive, and "verticals/news/page.html" is a news asset. Other
			// names are ignored. That includes "verticals/news/thumbnails/notes.txt": it fails the
			// thumbnail test, and the lookahead keeps it out of the assets.
			final Pattern thumbnailPattern = Pattern
					.compile("^verticals/[^/]+/thumbnails/.*\\.(?i)(jpg|png)$");
			final Pattern verticalAssetPattern = Pattern
					.compile("^verticals/([^/]+)/(?!thumbnails/).+");
			final Pattern issueXmlPattern = Pattern
					.compile("^issue\\.xml$");
			final Pattern verticalXmlPattern = Pattern
					.compile("^verticals/[^/]+/vertical.xml$");
			final Pattern metadataZipPattern = Pattern
					.compile("^metadata\\.zip$");

			for (ExtendedZipEntry entry : entries) {
				String name = entry.getName();

				final Matcher verticalAssetMatcher;
				if (issueXmlPattern.matcher(name).matches()) {
					issueDirectory.mIssueXml = entry;
				} else if (verticalXmlPattern.matcher(name).matches()) {
					// For "verticals/news/vertical.xml", "verticals/" ends at index 10 and the
					// last separator sits at 14, so the key is substring(10, 14) = "news".
					// File.separator is "/" on Android, which matches ZIP entry names.
					final String verticalKey = name.substring(
							name.lastIndexOf(VERTICALS)
									+ VERTICALS.length(),
							name.lastIndexOf(File.separator));
					issueDirectory.mVerticalXmls.put(verticalKey, entry);
				} else if (metadataZipPattern.matcher(name).matches()) {
					issueDirectory.mMetadataZip = entry;
				} else if (thumbnailPattern.matcher(name).matches()) {
					issueDirectory.mThumbnails.add(entry);
				} else if ((verticalAssetMatcher = verticalAssetPattern
						.matcher(name)).matches()) {
					String verticalKey = verticalAssetMatcher.group(1);
					ArrayList<ExtendedZipEntry> verticalAssets = issueDirectory.mVerticalAssets
							.get(verticalKey);
					if (verticalAssets == null) {
						verticalAssets = new ArrayList<ExtendedZipEntry>();
						issueDirectory.mVerticalAssets.put(verticalKey,
								verticalAssets);
					}
					verticalAssets.add(entry);
				}
			}

			return issueDirectory;
		} else {
			LogUtils.e(LOG_TAG, "pinch returned a null directory");
		}
		return null;
	}

	/**
	 * A directory is cached per URL only on success, so a failed fetch is tried again on the next
	 * call. The cache lasts until clearTasks or the end of the service.
	 */
	IssueDirectory getIssueDirectory(String url, String userAgent) {
		// Grab from cache, download if necessary
		IssueDirectory issueDirectory = mIssueDirectories.get(url);
		if (issueDirectory == null) {
			issueDirectory = downloadIssueDirectory(url, userAgent);
			if (issueDirectory == null) {
				LogUtils.e(LOG_TAG, "Unable to fetch issue directory");
				return null;
			}
			mIssueDirectories.put(url, issueDirectory);
		}
		return issueDirectory;
	}

	/**
	 * Replays a saved or supplied queue: type 0 entries become metadata downloads and type 1
	 * entries vertical downloads, each with its stored priority. Other types are skipped, and a
	 * null queue does nothing.
	 */
	void addDownloads(Downloads downloads) {
		List<Downloads.DownloadData> queue = downloads.getQueue();
		if (queue != null) {
			for (Downloads.DownloadData data : queue) {
				if (data.type == 0) {
					downloadMetadata(data.url, data.user_agent,
							data.download_directory, data.priority,
							data.preview_enabled,
							data.product_preview_enabled,
							data.is_product_entitled, data.product_preview_index);
				} else if (data.type == 1) {
					downloadVertical(data.url, data.user_agent,
							data.download_directory, data.vertical,
							data.priority, data.preview_enabled,
							data.product_preview_enabled,
							data.is_product_entitled, data.product_preview_index);
				}
			}
		}
	}

	/**
	 * Stores an auto-assigned issue priority for the URL if none exists yet (see
	 * getIssuePriority), then delegates.
	 */
	void downloadIssue(String url, String userAgent, String downloadDirectory,
			IssueDownloadListener listener, String backEndHostName,
			boolean progressiveDownloadEnabled, boolean isArticleManager,
			boolean useInternetArchive, int wifiMinutesDownloadLimit,
			boolean isProductEntitled) {
		downloadIssue(url, userAgent, downloadDirectory, listener,
				getIssuePriority(url, true), backEndHostName,
				progressiveDownloadEnabled, isArticleManager,
				useInternetArchive, wifiMinutesDownloadLimit, isProductEntitled);
	}

	/**
	 * Keeps one task per issue URL. A second call with the same URL only updates the task's
	 * priority when it differs and adds the listener, so requesting an issue again just attaches
	 * another listener. The map that holds the task depends on the MIBUtils checks.
	 */
	void downloadIssue(String url, String userAgent, String downloadDirectory,
			IssueDownloadListener listener, int priority,
			String backEndHostName, boolean progressiveDownloadEnabled,
			boolean isArticleManager, boolean useInternetArchive,
			int wifiMinutesDownloadLimit, boolean isProductEntitled) {
		IssueDownloadTask task = null;
		
		if(MIBUtils.isKindle()  && MIBUtils.isVersionLollipop())
			task = mKindleIssueDownloads.get(url);
		else task = mIssueDownloads.get(url);
		
		if (task == null) {
			// Create and execute the task
			task = new IssueDownloadTask(this, url, userAgent,
					downloadDirectory, priority, backEndHostName,
					progressiveDownloadEnabled, isArticleManager,
					useInternetArchive, wifiMinutesDownloadLimit,
					isProductEntitled);
			if(MIBUtils.isKindle()  && MIBUtils.isVersionLollipop())
				mKindleIssueDownloads.put(url, task);
			else mIssueDownloads.put(url, task);
			task.execute();
		} else {
			// Task is already in progress, check the priority
			if (task.priority != priority) {
				task.setPriority(priority);
			}
		}

		if (listener != null) {
			addIssueDownloadListener(url, listener);
		}
	}

	/**
	 * Drops the task from the active map and stops the service if that leaves it idle.
	 * cancelIssueDownload reaches this through task.service.
	 */
	void removeIssueDownload(String url) {
		if(MIBUtils.isKindle()  && MIBUtils.isVersionLollipop())
			mKindleIssueDownloads.remove(url);
		else mIssueDownloads.remove(url);
		
		if (canBeStopped()) {
			stopSelf();
		}
	}

	/**
	 * Creates the per-URL set on the first registration; being a set, it ignores a listener that
	 * is already registered for the same key. These registrations last for one download only:
	 * onMetadataDownloaded and onMetadataDownloadFailed remove the whole set.
	 */
	void addMetadataDownloadListener(String issueUrl, DownloadListener listener) {
		CopyOnWriteArraySet<DownloadListener> listeners = mMetadataDownloadListeners
				.get(issueUrl);
		if (listeners == null) {
			listeners = new CopyOnWriteArraySet<DownloadListener>();
			mMetadataDownloadListeners.put(issueUrl, listeners);
		}
		listeners.add(listener);
	}

	/**
	 * The key is issueUrl + verticalKey, so "u" and "news" give "unews". Progress, completion,
	 * failure and removal all look the set up with the same concatenation.
	 */
	void addVerticalDownloadListener(String issueUrl, String verticalKey,
			DownloadListener listener) {
		CopyOnWriteArraySet<DownloadListener> listeners = mVerticalDownloadListeners
				.get(issueUrl + verticalKey);
		if (listeners == null) {
			listeners = new CopyOnWriteArraySet<DownloadListener>();
			mVerticalDownloadListeners.put(issueUrl + verticalKey, listeners);
		}
		listeners.add(listener);
	}

	/**
	 * Unlike the metadata and vertical sets, issue listener sets are not removed on completion or
	 * failure. A listener stays attached until removeIssueDownloadListener or clearTasks.
	 */
	void addIssueDownloadListener(String issueUrl, IssueDownloadListener listener) {
		CopyOnWriteArraySet<IssueDownloadListener> listeners = mIssueDownloadListeners
				.get(issueUrl);
		if (listeners == null) {
			listeners = new CopyOnWriteArraySet<IssueDownloadListener>();
			mIssueDownloadListeners.put(issueUrl, listeners);
		}
		listeners.add(listener);
	}

	/**
	 * Global listeners get every issue's progress, extraction, completion and failure on top of
	 * the per-URL listeners. A listener registered both ways receives each event twice.
	 */
	void addIssueDownloadListener(IssueDownloadListener listener) {
		mAllIssuesDownloadListeners.add(listener);
	}

	/**
	 * Returns false when no set exists for the key or the listener was not in it. A set emptied
	 * this way stays in the map.
	 */
	boolean removeMetadataDownloadListener(String issueUrl,
			DownloadListener listener) {
		CopyOnWriteArraySet<DownloadListener> listeners = mMetadataDownloadListeners
				.get(issueUrl);
		if (listeners != null) {
			return listeners.remove(listener);
		}
		return false;
	}

	boolean removeVerticalDownloadListener(String issueUrl,
			String verticalKey, DownloadListener listener) {
		CopyOnWriteArraySet<DownloadListener> listeners = mVerticalDownloadListeners
				.get(issueUrl + verticalKey);
		if (listeners != null) {
			return listeners.remove(listener);
		}
		return false;
	}

	boolean removeIssueDownloadListener(String issueUrl,
			IssueDownloadListener listener) {
		CopyOnWriteArraySet<IssueDownloadListener> listeners = mIssueDownloadListeners
				.get(issueUrl);
		if (listeners != null) {
			return listeners.remove(listener);
		}
		return false;
	}

	boolean removeIssueDownloadListener(IssueDownloadListener listener) {
		return mAllIssuesDownloadListeners.remove(listener);
	}

	/**
	 * These overloads form two groups. Those taking an int priority, plus the ones without a
	 * priority, which pass int 0, pack an issue priority into the high 32 bits with
	 * downloadIssuePrioritiesHelper; that issue priority is either the one given or
	 * getIssuePriority(url). Those taking a long use the value unchanged. Every overload ends in
	 * the long-priority one below.
	 */
	DownloadFutureTask downloadMetadata(String url, String userAgent,
			String downloadDirectory, boolean previewEnabled,
			boolean productPreviewEnabled, boolean isProductEntitled,
			int productPreviewIndex) {
		return downloadMetadata(url, userAgent, downloadDirectory, null, 0,
				previewEnabled, productPreviewEnabled, isProductEntitled,
				productPreviewIndex);
	}

	DownloadFutureTask downloadMetadata(String url, String userAgent,
			String downloadDirectory, int verticalPriority,
			boolean previewEnabled, boolean productPreviewEnabled,
			boolean isProductEntitled, int productPreviewIndex) {
		return downloadMetadata(url, userAgent, downloadDirectory, null,
				verticalPriority, previewEnabled, productPreviewEnabled,
				isProductEntitled, productPreviewIndex);
	}

	DownloadFutureTask downloadMetadata(String url, String userAgent,
			String downloadDirectory, long priority, boolean previewEnabled,
			boolean productPreviewEnabled, boolean isProductEntitled,
			int productPreviewIndex) {
		return downloadMetadata(url, userAgent, downloadDirectory, null,
				priority, previewEnabled, productPreviewEnabled,
				isProductEntitled, productPreviewIndex);
	}

	DownloadFutureTask downloadMetadata(String url, String userAgent,
			String downloadDirectory, DownloadListener listener,
			boolean previewEnabled, boolean productPreviewEnabled,
			boolean isProductEntitled, int productPreviewIndex) {
		return downloadMetadata(url, userAgent, downloadDirectory, listener, 0,
				previewEnabled, productPreviewEnabled, isProductEntitled,
				productPreviewIndex);
	}

	DownloadFutureTask downloadMetadata(String url, String userAgent,
			String downloadDirectory, DownloadListener listener, int priority,
			boolean previewEnabled, boolean productPreviewEnabled,
			boolean isProductEntitled, int productPreviewIndex) {
		return downloadMetadata(
				url,
				userAgent,
				downloadDirectory,
				listener,
				downloadIssuePrioritiesHelper(getIssuePriority(url), priority),
				previewEnabled, productPreviewEnabled, isProductEntitled,
				productPreviewIndex);
	}

	DownloadFutureTask downloadMetadata(String url, String userAgent,
			String downloadDirectory, DownloadListener listener,
			int issuePriority, int priority, boolean previewEnabled,
			boolean productPreviewEnabled, boolean isProductEntitled,
			int productPreviewIndex) {
		return downloadMetadata(
				url,
				userAgent,
				downloadDirectory,
				listener,
				downloadIssuePrioritiesHelper(issuePriority, priority),
				previewEnabled, productPreviewEnabled, isProductEntitled,
				productPreviewIndex);
	}

	/**
	 * Download issue metadata asynchronously.
	 * 
	 * @param url
	 *            the url of the issue that should be downloaded
	 * @param userAgent
	 *            the web view's user agent string
	 * @param downloadDirectory
	 *            the directory where metadata will be downloaded
	 */
	DownloadFutureTask downloadMetadata(String url, String userAgent,
			String downloadDirectory, DownloadListener listener, long priority,
			boolean previewEnabled, boolean productPreviewEnabled,
			boolean isProductEntitled, int productPreviewIndex) {
		// Deduplicates by URL. When findMetadataTask finds a task, only its priority field is
		// overwritten and no new runnable is made. The listener and the notifier's onDownloadAdded
		// apply either way, so the notifier can see the same URL added more than once.
		DownloadFutureTask task = mExecutor.findMetadataTask(url);
		if (task == null) {
			// Cached output goes under the app cache directory, named after the last segment of
			// downloadDirectory; see getCacheDir for its precondition.
			final String cacheDir = getCacheDir(downloadDirectory);

			DownloadRunnable runnable = new MetadataDownloadRunnable(this, url,
					userAgent, downloadDirectory, cacheDir, previewEnabled,
					productPreviewEnabled, isProductEntitled,
					productPreviewIndex);

			task = new DownloadFutureTask(runnable, priority);
			execute(task);
		} else {
			if (task.priority != priority) {
				task.priority = priority;
			}
		}
		if (listener != null) {
			addMetadataDownloadListener(url, listener);
		}
		if (mDownloadNotifier != null) {
			// DownloadItem type codes in this class are 0 for metadata, 1 for a vertical and 2 for
			// a whole issue; the first two match the DownloadData types used by saveState.
			mDownloadNotifier.onDownloadAdded(this,
					new DownloadItem(0, url,
							priority));
		}
		return task;
	}

	/**
	 * Add a download task for the given vertical. If there's already a task
	 * for this vertical, its priority is updated if necessary.
	 * 
	 * @param url
	 *            the URL of the issue the vertical is for
	 * @param userAgent
	 *            the user agent string of the web view
	 * @param downloadDirectory
	 *            the download directory of the issue
	 * @param verticalKey
	 *            the name of the vertical to download
	 */
	DownloadFutureTask downloadVertical(String url, String userAgent,
			String downloadDirectory, String verticalKey,
			boolean previewEnabled, boolean productPreviewEnabled,
			boolean isProductEntitled, int productPreviewIndex) {
		// These overloads mirror downloadMetadata. The one without a priority passes int 0, and
		// the listener-only one auto-assigns an issue priority through getIssuePriority(url,
		// true). int priorities are packed with the issue priority, and long ones are used
		// unchanged.
		return downloadVertical(url, userAgent, downloadDirectory, verticalKey,
				null, 0, previewEnabled, productPreviewEnabled,
				isProductEntitled, productPreviewIndex);
	}

	DownloadFutureTask downloadVertical(String url, String userAgent,
			String downloadDirectory, String verticalKey, int priority,
			boolean previewEnabled, boolean productPreviewEnabled,
			boolean isProductEntitled, int productPreviewIndex) {
		return downloadVertical(url, userAgent, downloadDirectory, verticalKey,
				null, priority, previewEnabled, productPreviewEnabled,
				isProductEntitled, productPreviewIndex);
	}

	DownloadFutureTask downloadVertical(String url, String userAgent,
			String downloadDirectory, String verticalKey, long priority,
			boolean previewEnabled, boolean productPreviewEnabled,
			boolean isProductEntitled, int productPreviewIndex) {
		return downloadVertical(url, userAgent, downloadDirectory, verticalKey,
				null, priority, previewEnabled, productPreviewEnabled,
				isProductEntitled, productPreviewIndex);
	}

	DownloadFutureTask downloadVertical(String url, String userAgent,
			String downloadDirectory, String verticalKey,
			DownloadListener listener, boolean previewEnabled,
			boolean productPreviewEnabled, boolean isProductEntitled,
			int productPreviewIndex) {
		// For the first issue ever given a priority, getIssuePriority(url, true) returns
		// 2147483647. The int overload then looks up the same stored value, so the packed long
		// carries 2147483647 in both halves.
		return downloadVertical(url, userAgent, downloadDirectory, verticalKey,
				listener, getIssuePriority(url, true), previewEnabled,
				productPreviewEnabled, isProductEntitled, productPreviewIndex);
	}

	DownloadFutureTask downloadVertical(String url, String userAgent,
			String downloadDirectory, String verticalKey,
			DownloadListener listener, int priority, boolean previewEnabled,
			boolean productPreviewEnabled, boolean isProductEntitled,
			int productPreviewIndex) {
		return downloadVertical(
				url,
				userAgent,
				downloadDirectory,
				verticalKey,
				listener,
				downloadIssuePrioritiesHelper(getIssuePriority(url), priority),
				previewEnabled, productPreviewEnabled, isProductEntitled,
				productPreviewIndex);
	}

	DownloadFutureTask downloadVertical(String url, String userAgent,
			String downloadDirectory, String verticalKey,
			DownloadListener listener, int issuePriority, int priority,
			boolean previewEnabled, boolean productPreviewEnabled,
			boolean isProductEntitled, int productPreviewIndex) {
		return downloadVertical(
				url,
				userAgent,
				downloadDirectory,
				verticalKey,
				listener,
				downloadIssuePrioritiesHelper(issuePriority, priority),
				previewEnabled, productPreviewEnabled, isProductEntitled,
				productPreviewIndex);
	}

	DownloadFutureTask downloadVertical(String url, String userAgent,
			String downloadDirectory, String verticalKey,
			DownloadListener listener, long priority, boolean previewEnabled,
			boolean productPreviewEnabled, boolean isProductEntitled,
			int productPreviewIndex) {
		// Same deduplication as for metadata, keyed by URL and vertical key; the notifier items
		// use type 1 and carry the vertical key.
		DownloadFutureTask task = mExecutor.findVerticalTask(url, verticalKey);
		if (task == null) {
			final String cacheDir = getCacheDir(downloadDirectory);

			DownloadRunnable runnable = new VerticalDownloadRunnable(this, url,
					userAgent, downloadDirectory, cacheDir, verticalKey,
					previewEnabled, productPreviewEnabled, isProductEntitled,
					productPreviewIndex);

			task = new DownloadFutureTask(runnable, priority);
			execute(task);
		} else {
			if (task.priority != priority) {
				task.priority = priority;
			}
		}
		if (listener != null) {
			addVerticalDownloadListener(url, verticalKey, listener);
		}
		if (mDownloadNotifier != null) {
			mDownloadNotifier.onDownloadAdded(this,
					new DownloadItem(1, url,
							verticalKey, priority));
		}
		return task;
	}

	/**
	 * Metadata listeners are removed and get onComplete on their own thread, from a copy of the
	 * set. Issue listeners for the URL are only read, because the issue download continues, and
	 * they get onMetadataDownloadComplete. The notifier is called on the current thread.
	 */
	void onMetadataDownloaded(String url) {
		CopyOnWriteArraySet<DownloadListener> listeners = mMetadataDownloadListeners
				.remove(url);
		if (listeners != null) {
			new CompleteThread(url, new ArrayList<DownloadListener>(listeners))
					.start();
		}

		// Also check for issue listeners
		Collection<IssueDownloadListener> issueListeners = mIssueDownloadListeners
				.get(url);
		if (issueListeners != null) {
			new MetadataCompleteThread(url,
					new ArrayList<IssueDownloadListener>(issueListeners)).start();
		}

		if (mDownloadNotifier != null) {
			mDownloadNotifier.onDownloadComplete(this, new DownloadItem(
					0, url));
		}
	}

	/**
	 * Listeners are removed and receive onFailed. The removed set is handed over without a copy,
	 * since the map no longer reaches it and later registrations go into a new set.
	 */
	void onMetadataDownloadFailed(String url, int errorCode) {
		CopyOnWriteArraySet<DownloadListener> listeners = mMetadataDownloadListeners
				.remove(url);

		if (listeners != null) {
			new FailedThread(url, listeners, errorCode).start();
		}

		if (mDownloadNotifier != null) {
			mDownloadNotifier.onDownloadFailed(this, new DownloadItem(
					0, url), errorCode);
		}
	}

	/**
	 * Progress leaves the listeners registered and starts a new thread for every update, so the
	 * number of threads follows how often the caller reports.
	 */
	void onMetadataProgress(String url, long downloaded, long total) {
		CopyOnWriteArraySet<DownloadListener> listeners = mMetadataDownloadListeners
				.get(url);
		if (listeners != null) {
			new ProgressThread(url, listeners, downloaded, total).start();
		}
		if (mDownloadNotifier != null) {
			mDownloadNotifier.onDownloadProgress(this, new DownloadItem(
					0, url), downloaded, total);
		}
	}

	/**
	 * Vertical completion mirrors metadata completion under the concatenated key, with no
	 * issue-level callback.
	 */
	void onVerticalDownloaded(String url, String verticalKey) {
		CopyOnWriteArraySet<DownloadListener> listeners = mVerticalDownloadListeners
				.remove(url + verticalKey);
		if (listeners != null) {
			new CompleteThread(url, new ArrayList<DownloadListener>(listeners))
					.start();
		}
		if (mDownloadNotifier != null) {
			mDownloadNotifier.onDownloadComplete(this, new DownloadItem(
					1, url, verticalKey));
		}
	}

	/**
	 * Listeners are removed under the concatenated key before onFailed is sent, so later failures
	 * or completions of this vertical find no set.
	 */
	void onVerticalDownloadFailed(String url, String verticalKey, int errorCode) {
		CopyOnWriteArraySet<DownloadListener> listeners = mVerticalDownloadListeners
				.remove(url + verticalKey);
		if (listeners != null) {
			new FailedThread(url, listeners, errorCode).start();
		}
		if (mDownloadNotifier != null) {
			mDownloadNotifier.onDownloadFailed(this, new DownloadItem(
					1, url, verticalKey),
					errorCode);
		}
	}

	/**
	 * Listeners stay registered, as for metadata progress; the notifier item carries the vertical
	 * key.
	 */
	void onVerticalProgress(String url, String verticalKey, long downloaded,
			long total) {
		CopyOnWriteArraySet<DownloadListener> listeners = mVerticalDownloadListeners
				.get(url + verticalKey);
		if (listeners != null) {
			new ProgressThread(url, listeners, downloaded, total).start();
		}
		if (mDownloadNotifier != null) {
			mDownloadNotifier.onDownloadProgress(this, new DownloadItem(
					1, url, verticalKey),
					downloaded, total);
		}
	}

	/**
	 * Per-URL and global listeners are merged into one list for a single CompleteThread, and the
	 * per-URL listeners stay registered. After the notifier call, a DownloadedIssuesEvent with
	 * mDownloadedIssuesButton set to 1 is posted on the default EventBus.
	 */
	void onIssueDownloaded(final String issueUrl) {
		Collection<IssueDownloadListener> listeners = new ArrayList<IssueDownloadListener>();
		Collection<IssueDownloadListener> localListeners = mIssueDownloadListeners
				.get(issueUrl);
		if (localListeners != null) {
			listeners.addAll(localListeners);
		}
		listeners.addAll(mAllIssuesDownloadListeners);

		if (listeners.size() > 0) {
			new CompleteThread(issueUrl, listeners).start();
		}
		if (mDownloadNotifier != null) {
			mDownloadNotifier.onDownloadComplete(this, new DownloadItem(
					2, issueUrl));
		}
		final DownloadedIssuesEvent event = new DownloadedIssuesEvent();
		event.mDownloadedIssuesButton = 1;
		EventBus.getDefault().post(event);
	}

	/**
	 * Failure uses the same merge of per-URL and global listeners; neither group is unregistered.
	 */
	void onIssueDownloadFailed(final String issueUrl, int errorCode) {
		Collection<IssueDownloadListener> listeners = new ArrayList<IssueDownloadListener>();
		Collection<IssueDownloadListener> localListeners = mIssueDownloadListeners
				.get(issueUrl);
		if (localListeners != null) {
			listeners.addAll(localListeners);
		}
		listeners.addAll(mAllIssuesDownloadListeners);
		if (listeners.size() > 0) {
			new FailedThread(issueUrl, listeners, errorCode).start();
		}
		if (mDownloadNotifier != null) {
			mDownloadNotifier.onDownloadFailed(this, new DownloadItem(
					2, issueUrl), errorCode);
		}
	}

	/**
	 * Informs only the notifier, not any listener; cancelIssueDownload uses it in its
	 * mKindleIssueDownloads branch.
	 */
	void changeNotificationIssueDownloadFailed(final String issueUrl, int errorCode) {
		if (mDownloadNotifier != null) {
			mDownloadNotifier.onDownloadFailed(this, new DownloadItem(
					2, issueUrl), errorCode);
		}

	}

	/**
	 * Each issue progress update merges both listener groups and starts one ProgressThread.
	 */
	void onIssueProgress(final String issueUrl, long downloaded, long total) {
		Collection<IssueDownloadListener> listeners = new ArrayList<IssueDownloadListener>();
		Collection<IssueDownloadListener> localListeners = mIssueDownloadListeners
				.get(issueUrl);
		if (localListeners != null) {
			listeners.addAll(localListeners);
		}
		listeners.addAll(mAllIssuesDownloadListeners);
		if (listeners.size() > 0) {
			new ProgressThread(issueUrl, listeners, downloaded, total).start();
		}
		if (mDownloadNotifier != null) {
			mDownloadNotifier.onDownloadProgress(this, new DownloadItem(
					2, issueUrl), downloaded, total);
		}
	}

	/**
	 * Listeners get onExtractionStarted on a separate thread, while the notifier gets its callback
	 * on the caller's thread.
	 */
	void onIssueExactionStarted(final String issueUrl) {
		Collection<IssueDownloadListener> listeners = new ArrayList<IssueDownloadListener>();
		Collection<IssueDownloadListener> localListeners = mIssueDownloadListeners
				.get(issueUrl);
		if (localListeners != null) {
			listeners.addAll(localListeners);
		}
		listeners.addAll(mAllIssuesDownloadListeners);
		if (listeners.size() > 0) {
			new ExtractionStartedThread(issueUrl, listeners).start();
		}
		if (mDownloadNotifier != null) {
			mDownloadNotifier.onExtractionStarted(this, new DownloadItem(
					2, issueUrl));
		}
	}

	/**
	 * The single point where the download methods hand tasks to the executor.
	 */
	void execute(DownloadFutureTask task) {
		mExecutor.execute(task);
	}

	/**
	 * Caches one Pinch per URL. A malformed URL is logged and returns null without being cached,
	 * so later calls try again.
	 */
	Pinch getPinch(String url, String userAgent) {
		Pinch pinch = mPinches.get(url);
		if (pinch == null) {
			try {
				pinch = new Pinch(new URL(url), userAgent);
				mPinches.put(url, pinch);
			} catch (MalformedURLException e) {
				LogUtils.e(LOG_TAG, "Unable to create pinch", e);
				return null;
			}
		}
		return pinch;
	}

	/**
	 * Casts each listener back to IssueDownloadListener; the constructor accepts only collections
	 * of that type, so the cast holds.
	 */
	final class MetadataCompleteThread extends NotificationThread {

		public MetadataCompleteThread(String url,
				Collection<? extends IssueDownloadListener> listeners) {
			super(url, listeners);
		}

		@Override
		public final void run() {
			// Thread.run does nothing here because no Runnable was given to the constructor; the
			// loop below does the work.
			super.run();
			for (DownloadListener listener : listeners) {
				((IssueDownloadListener) listener)
						.onMetadataDownloadComplete(url);
			}
		}
	}

	final class ExtractionStartedThread extends NotificationThread {

		public ExtractionStartedThread(String url,
				Collection<? extends IssueDownloadListener> listeners) {
			super(url, listeners);
		}

		@Override
		public final void run() {
			super.run();
			for (DownloadListener listener : listeners) {
				((IssueDownloadListener) listener).onExtractionStarted(url);
			}
		}
	}

	/**
	 * Holds a snapshot of the counts, so later updates do not change what this thread reports.
	 */
	final class ProgressThread extends NotificationThread {
		private final long downloaded;
		private final long total;

		public ProgressThread(String url,
				Collection<? extends DownloadListener> listeners,
				long downloaded, long total) {
			super(url, listeners);
			this.downloaded = downloaded;
			this.total = total;
		}

		@Override
		public final void run() {
			super.run();
			for (DownloadListener listener : listeners) {
				listener.onProgress(url, downloaded, total);
			}
		}
	}

	/**
	 * Carries the error code unchanged to every listener's onFailed.
	 */
	final class FailedThread extends NotificationThread {
		private final int errorCode;

		public FailedThread(String url,
				Collection<? extends DownloadListener> listeners, int errorCode) {
			super(url, listeners);
			this.errorCode = errorCode;
		}

		@Override
		public final void run() {
			super.run();
			for (DownloadListener listener : listeners) {
				listener.onFailed(url, errorCode);
			}
		}
	}

	/**
	 * Calls onComplete with the URL the thread was built with, which for issues is the issue URL.
	 */
	final class CompleteThread extends NotificationThread {

		public CompleteThread(String url,
				Collection<? extends DownloadListener> listeners) {
			super(url, listeners);
		}

		@Override
		public final void run() {
			super.run();
			for (DownloadListener listener : listeners) {
				listener.onComplete(url);
			}
		}
	}

	/**
	 * Base for the one-off threads that deliver listener events, each event on its own thread. Two
	 * events for one URL can therefore arrive in either order. An exception thrown by one listener
	 * ends that thread and skips the rest of that event's listeners.
	 */
	abstract class NotificationThread extends Thread {
		protected final Collection<? extends DownloadListener> listeners;
		protected final String url;

		public NotificationThread(String url,
				Collection<? extends DownloadListener> listeners) {
			this.listeners = listeners;
			this.url = url;
		}

	}

	/**
	 * Forgets listeners, pinches, issue tasks, cached directories and priorities. It does not
	 * cancel the issue tasks, touch the executor queue or clear mAllIssuesDownloadListeners.
	 */
	public void clearTasks() {
		mMetadataDownloadListeners.clear();
		mVerticalDownloadListeners.clear();
		mIssueDownloadListeners.clear();
		mPinches.clear();
		mIssueDownloads.clear();
		mKindleIssueDownloads.clear();
		mIssueDirectories.clear();
		mIssueDownloadPriorities.clear();
	}

	int getIssuePriority(String url) {
		return getIssuePriority(url, false);
	}

	/**
	 * The first auto-assigned issue gets Integer.MAX_VALUE, 2147483647; each later one gets one
	 * less than the smallest stored value. With {2147483647, 2147483646} stored, the next is
	 * 2147483645. A smallest value of 0 would give -1, which is raised to 0. Without autoAssign,
	 * an unknown URL reports 0 and nothing is stored.
	 */
	int getIssuePriority(String url, boolean autoAssign) {
		Integer priority = mIssueDownloadPriorities.get(url);
		if (priority != null) {
			return priority;
		} else if (!autoAssign) {
			// If no priority is set and we're not going to
			// auto-assign a default, return 0
			return 0;
		}

		Integer defaultPriority;
		if (mIssueDownloadPriorities.size() == 0) {
			// This is the first item being set, make it
			// Integer.MAX_VALUE
			defaultPriority = Integer.MAX_VALUE;
		} else {
			List<Integer> values = new ArrayList<Integer>(
					mIssueDownloadPriorities.values());
			Collections.sort(values);

			// Go one below the smallest existing priority
			defaultPriority = values.get(0) - 1;

			// Check for underflow
			if (defaultPriority < 0) {
				defaultPriority = 0;
			}
		}
		mIssueDownloadPriorities.put(url, defaultPriority);

		return defaultPriority;
	}

	/**
	 * Stores the value and applies it to every executor queue entry whose runnable URL matches,
	 * covering both metadata and vertical tasks of the issue, and to the live issue task. Passing
	 * the value already stored returns early.
	 */
	void setIssuePriority(String url, int priority) {
		Integer existing = mIssueDownloadPriorities.get(url);
		if (existing != null && existing == priority) {
			return;
		}

		mIssueDownloadPriorities.put(url, priority);

		// Update any metadata of vertical downloads that are queued
		for (Runnable r : mExecutor.getQueue()) {
			if (DownloadFutureTask.class.isInstance(r)) {
				final DownloadFutureTask task = (DownloadFutureTask) r;
				if (url.equals(task.runnable.getUrl())
						&& task.getPriority() != priority) {
					task.setPriority(priority);
				}
			}
		}

		// Update the issue download in progress for this url
		final IssueDownloadTask issueTask = (MIBUtils.isKindle() && MIBUtils.isVersionLollipop())
				? mKindleIssueDownloads.get(url) : mIssueDownloads.get(url);
		if (issueTask != null) {
			issueTask.setPriority(priority);
		}
	}

	/**
	 * Appends the last path segment of downloadDirectory, separator included, to the app cache
	 * directory, so "/x/issues/abc" gives "<cache>/abc". downloadDirectory must contain a
	 * separator, because lastIndexOf returning -1 makes substring throw.
	 */
	private String getCacheDir(String downloadDirectory) {
		return getCacheDir() + downloadDirectory.substring(downloadDirectory.lastIndexOf(File.separator));
	}

	/**
	 * True while the executor can find a metadata task for the URL.
	 */
	public boolean isDownloadingMetadata(String url) {
		return mExecutor.findMetadataTask(url) != null;
	}

	public boolean isDownloadingVertical(String url, String verticalKey) {
		return mExecutor.findVerticalTask(url, verticalKey) != null;
	}

	/**
	 * Looks in whichever issue map the MIBUtils checks select, so a task stored under the other
	 * map is not seen.
	 */
	public boolean isDownloadingIssue (String url) {
		if(MIBUtils.isKindle()  && MIBUtils.isVersionLollipop())
			return mKindleIssueDownloads.get(url) != null;
		else return mIssueDownloads.get(url) != null;
	}

	/**
	 * Check whether or not issue metadata is downloaded.
	 * 
	 * @param path
	 *            the path to check for metadata
	 * @return {@code true} if all metadata is present, {@code false} otherwise
	 */
	public static boolean isMetadataDownloaded(String path, boolean previewEnabled,
			boolean productPreviewEnabled, boolean isProductEntitled,
			int productPreviewIndex) {
		// First check that the directory exists
		final File pathFile = new File(path);
		if (!pathFile.exists()) {
			return false;
		}
		
		final File issueXml = new File(path + File.separator + "issue.xml");

		final File indexHtml = new File(path + File.separator + "index.html");
		final File zeroFile = new File(path+ File.separator + "0");
		final File gridJson = new File(path+ File.separator + "grid.json");
		final File dataFile = new File(path + File.separator + "data");
		// Any one of index.html, "0", grid.json or data is enough on its own to count as
		// downloaded metadata, and the issue.xml and vertical checks below are then skipped.
		if(indexHtml.exists() ) return true;
		if(zeroFile.exists() ) return true;
		if(gridJson.exists() ) return true;
		if(dataFile.exists() ) return true;

		// Then check that all verticals are marked as downloaded
        if (!issueXml.exists()) {
            return false;
        }
		
		
		 // Every vertical linked from a toc or overlay section must have its .downloaded marker.
		 for (String link : getMetadataVerticalLinks(issueXml)) { 
		 
		 if (!isVerticalDownloaded(path, link)) { return false; } } 
		 

		// When previewing without entitlement and with productPreviewIndex above 0, thumbnail
		// directories are required only for the verticals in IssueXmlParser's preview list.
		// Otherwise every vertical from getVerticalLinks needs one. Only the existence of each
		// directory is checked.
		if (previewEnabled && productPreviewEnabled && !isProductEntitled
				&& productPreviewIndex > 0) {
			// If we're not entitled AND preview mode is enabled, only check
			// for thumbnails in previewable verticals
			for (String verticalLink : IssueXmlParser.getVerticalLinksList(
					issueXml, productPreviewIndex)) {
				File file = new File(pathFile.getPath() + File.separator
						+ VERTICALS + verticalLink + File.separator
						+ "thumbnails");
				
				if (!file.exists()) {
					return false;
				}
			}

		} else {
			for (String verticalLink : getVerticalLinks(issueXml)) {
				File file = new File(pathFile.getPath() + File.separator
						+ VERTICALS + verticalLink + File.separator
						+ "thumbnails");
				if (!file.exists()) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * "/d/issue" with "news" becomes "/d/issue/verticals/news"; the separator is added only when
	 * the path does not already end with one.
	 */
	public static boolean isVerticalDownloaded(String issueDownloadDirectory,
			String verticalKey) {
		if (!issueDownloadDirectory.endsWith(File.separator)) {
			issueDownloadDirectory += File.separator;
		}
		issueDownloadDirectory += VERTICALS;
		issueDownloadDirectory += verticalKey;
		return isVerticalDownloaded(issueDownloadDirectory);
	}

	/**
	 * Only the marker counts: a directory holding every asset but no marker file is reported as
	 * not downloaded.
	 */
	public static boolean isVerticalDownloaded(String verticalDownloadDirectory) {
		// First check that the directory exists
		final File pathFile = new File(verticalDownloadDirectory);
		if (!pathFile.exists()) {
			return false;
		}

		// Then check for the download marker file
		final File downloadMarker = new File(pathFile,
				DOWNLOADED_MARKER_FILE_NAME);
		return downloadMarker.exists();
	}

	/**
	 * Check whether or not an issue is downloaded. This is defined as an issue
	 * with all its metadata files and all vertical assets.
	 * 
	 * @param path
	 *            the path to check for downloaded items
	 * @return {@code true} if all files were found, {@code false} otherwise
	 */
	public static boolean isIssueDownloaded(String path, boolean previewEnabled,
			boolean productPreviewEnabled, boolean isProductEntitled,
			int productPreviewIndex) {
		// Metadata is checked first. Then the same preview rule as in isMetadataDownloaded decides
		// which verticals need a marker; outside preview it is every vertical from the verticals
		// and overlay sections. A missing issue.xml makes getVerticalLinks return an empty list,
		// so that branch then requires no vertical.
		if (!isMetadataDownloaded(path, previewEnabled, productPreviewEnabled,
				isProductEntitled, productPreviewIndex)) {
			return false;
		}

		// Check for verticals
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}

		if (previewEnabled && productPreviewEnabled && !isProductEntitled
				&& productPreviewIndex > 0) {
			for (String verticalKey : IssueXmlParser.getVerticalLinksList(
					new File(path + "issue.xml"),
					productPreviewIndex)) {
				if (!isVerticalDownloaded(path, verticalKey)) {
					return false;
				}
			}
		} else {
			for (String verticalKey : getVerticalLinks(new File(path
					+ "issue.xml"))) {
				if (!isVerticalDownloaded(path, verticalKey)) {
					return false;
				}
			}
		}

		// All checks pass
		return true;
	}

	/**
	 * Collects the link attribute of each vertical element inside a toc or overlay element. A
	 * missing file raises FileNotFoundException and yields an empty list. Parse or read errors are
	 * logged, and the links found so far are returned.
	 */
	static List<String> getMetadataVerticalLinks(File file) {
		List<String> localVerticals = new ArrayList<String>();
		XmlPullParser parser;
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(inputStream, null);

			int eventType = parser.getEventType();
			int endDocument = XmlPullParser.END_DOCUMENT;

			while (eventType != endDocument) {
				if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("toc") || parser.getName().equalsIgnoreCase("overlay")) {
                        // Scans forward until the next end tag, normally the section's own closing
                        // tag; text events in between are passed over.
                        while (eventType != XmlPullParser.END_TAG) {
                            if (eventType == XmlPullParser.START_TAG) {
                                if (parser.getName().equalsIgnoreCase("vertical")) {
                                	localVerticals.add(parser.getAttributeValue(null, "link"));
                                    // Skips to the vertical's end tag, so a vertical with child
                                    // elements stops at the first child's end tag.
                                    while (true) {
                                        if (parser.next() == XmlPullParser.END_TAG) {
                                            break;
                                        }
                                    }
                                }
                            }
                            eventType = parser.next();
                        }
                    }
                }
                eventType = parser.next();
            }
		} catch (XmlPullParserException e) {
			LogUtils.e(LOG_TAG, "Error getting vertical links", e);
		} catch (IOException e) {
			LogUtils.e(LOG_TAG, "Error getting vertical links", e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
		return localVerticals;
	}

	static List<String> getVerticalLinks(File file) {
		return getVerticalLinks(file, false);
	}

	/**
	 * Parses verticals and overlay sections the same way as getMetadataVerticalLinks. With
	 * excludeDownloadedVerticals, a vertical under verticals is left out when its marker exists in
	 * the directory holding issue.xml; overlay verticals are always included. A missing file
	 * returns an empty list before any parsing.
	 */
	static List<String> getVerticalLinks(File file,
			boolean excludeDownloadedVerticals) {
		List<String> keys = new ArrayList<String>();
		XmlPullParser parser;
		FileInputStream inputStream = null;
		try {
			if (!file.exists()) {
				return keys;
			}

			inputStream = new FileInputStream(file);

			parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(inputStream, null);

			int eventType = parser.getEventType();
			int endDocument = XmlPullParser.END_DOCUMENT;

			while (eventType != endDocument) {
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equalsIgnoreCase("verticals")) {
						while (eventType != XmlPullParser.END_TAG) {
							if (eventType == XmlPullParser.START_TAG) {
								if (parser.getName().equalsIgnoreCase(
										"vertical")) {

									boolean add = true;

									if (excludeDownloadedVerticals) {
										final String verticalLink = parser
												.getAttributeValue(null, "link");
										add = !isVerticalDownloaded(
												file.getParent(), verticalLink);
									}

									if (add) {
										keys.add(parser.getAttributeValue(null,
												"link"));
									}

									while (true) {
										if (parser.next() == XmlPullParser.END_TAG) {
											break;
										}
									}
								}
							}
							eventType = parser.next();
						}
					} else if (parser.getName().equalsIgnoreCase("overlay")) {
						while (eventType != XmlPullParser.END_TAG) {
							if (eventType == XmlPullParser.START_TAG) {
								if (parser.getName().equalsIgnoreCase(
										"vertical")) {
									parser.getAttributeValue(null, "link");
									keys.add(parser.getAttributeValue(null,
											"link"));
									while (true) {
										if (parser.next() == XmlPullParser.END_TAG) {
											break;
										}
									}
								}
							}
							eventType = parser.next();
						}
					}
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			LogUtils.e(LOG_TAG, "Error getting vertical links", e);
		} catch (IOException e) {
			LogUtils.e(LOG_TAG, "Error getting vertical links", e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
		return keys;
	}

	// Issue priority in the high 32 bits, download priority in the low 32 bits
	private long downloadIssuePrioritiesHelper(int issuePriority, int priority) {
		// The mask stops a negative priority from sign-extending into the issue half. Issue 7 and
		// priority 3 give 7 × 2^32 + 3 = 30064771075, while priority -1 fills only the low half
		// with 0xffffffff.
		return ((long) issuePriority) << 32 | (priority & 0xffffffffL);
	}
	
	/**
	 * An issue counts as progressive when its archive has metadata.zip at the root. The first call
	 * for a URL fetches the directory through Pinch, and a failed fetch reports false.
	 */
	boolean isIssueProgressive(String issueUrl, String userAgent) {
		IssueDirectory directory = getIssueDirectory(issueUrl, userAgent);
		if (directory == null) {
			return false;
		} else {
			return directory.mMetadataZip != null;
		}
	}
	
	public void allowProgressiveDownload(boolean value) {
		mAllowProgressiveDownload = value;
	}
	
	public boolean isProgressiveDownloadAllowed() {
		return mAllowProgressiveDownload;
	}
	
	/**
	 * Uses getAvailableBytes on API 18 and later; older versions multiply free blocks by block
	 * size in long arithmetic so large values do not overflow int. The test is strict: exactly
	 * fileSize bytes free returns false.
	 */
	static boolean isSpaceAvailable(String downloadLocation, long fileSize) {
		StatFs stat = new StatFs(downloadLocation);
		long available;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			available = stat.getAvailableBytes();
		} else {
			available = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
		}
		return available > fileSize;
	}

	/**
	 * Touches the marker in each directory. A null array returns at once, and an IOException for
	 * one directory is ignored so the others still get markers; the caller is not told which ones
	 * failed.
	 */
	static void createVerticalDownloadMarkers(File...directories) {
		if (directories == null) {
			return;
		}
		
		for (File dir : directories) {
			File marker = new File(dir, DOWNLOADED_MARKER_FILE_NAME);
			try {
				FileUtils.touch(marker);
			} catch (IOException e) {
				// Just ignore
			}
		}
	}

}
