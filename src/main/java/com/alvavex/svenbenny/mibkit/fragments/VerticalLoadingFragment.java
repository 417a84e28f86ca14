/*
 * Shows the vertical's name and download progress while a vertical is fetched, and switches to an
 * error message with a retry button on failure. onCreate copies the arguments from newInstance
 * into fields and registers the fragment on the default EventBus. After that, each
 * VerticalSelectedEvent recomputes this fragment's priority from its position and posts a
 * DownloadVerticalEvent that names the fragment as listener. Download progress comes back through
 * onProgress, onFailed and onComplete, which update the views on the UI thread. onDestroy
 * unregisters the fragment and posts a VerticalDownloadListenerEvent carrying it.
 */
package com.alvavex.svenbenny.mibkit.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.events.DownloadVerticalEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadListenerEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadedEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;

import de.greenrobot.event.EventBus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This fragments displays a progress bar when loading a vertical.
 * On error it will display a error message and retry button.
 */
public class VerticalLoadingFragment extends Fragment implements MIBDownloadService.DownloadListener {

    // Used for logging
    private static final String LOG_TAG = "VerticalLoadingFragment";

    // Reasons for a failed vertical loading
    @Retention(RetentionPolicy.SOURCE)
    public @interface Reason {
    }

    /**
     * Unknown reasons
     */
    public static final int REASON_UNKOWN = 0;

    /**
     * No network connection
     */
    public static final int REASON_NO_NETWORK = 1;

    /**
     * Error while downloading
     */
    public static final int REASON_ERROR_DOWNLOADING = 2;

    /**
     * Error while opening the vertical
     */
    public static final int REASON_ERROR_LOADING = 3;
    /**
     * Position of this vertical; it is compared with the selected position to rank this download.
     */
    private int mVerticalPosition;
    /**
     * Current priority, recomputed on every selection event.
     */
    private int mPriority;
    /**
     * Top of the priority scale: the selected vertical gets this value and its direct neighbours
     * one less; the retry button also uses it.
     */
    private int mHighestPriority;
    /**
     * Priority from the arguments, kept so each selection starts again from it instead of from the
     * last computed value.
     */
    private int mOriginalPriority;

    // Download URLs

    /**
     * Path where the vertical should be saved
     */
    private String mIssuePath;

    /**
     * Issue URL
     */
    private String mIssueUrl;
    private String mUserAgent;

    /**
     * Vertical name, displayed while loading
     */
    private String mVerticalName;

    /**
     * Vertical link
     */
    private String mVerticalLink;

    /**
     * Is the compact version used?
     */
    private boolean mIsCompact;

    // Keys

    /**
     * Key for the vertical name
     */
    private static final String VERTICAL_NAME_KEY = "vertical_name";

    /**
     * Key for the vertical link
     */
    private static final String VERTICAL_LINK_KEY = "vertical_link";

    /**
     * Key for the vertical position
     */
    private static final String VERTICAL_POSITION_KEY = "vertical_position";

    /**
     * Key for the compact boolean
     */
    private static final String IS_COMPACT = "is_compact";

    /**
     * Key for the priority
     */
    private static final String PRIORITY_KEY = "priority";

    /**
     * Key for the highest priority
     */
    private static final String HIGHEST_PRIORITY_KEY = "highest_priority";

    /**
     * Key for the issue path
     */
    private static final String ISSUE_PATH_KEY = "issue_path";

    /**
     * Key for the issue url
     */
    private static final String ISSUE_URL_KEY = "issue_url";

    /**
     * Key for the user agent
     */
    private static final String USER_AGENT_KEY = "user_agent";
    private static final String PREVIEW_ENABLED = "preview_enabled";
    private static final String PRODUCT_PREVIEW_ENABLED = "product_preview_enabled";
    private static final String IS_PRODUCT_ENTITLED = "is_product_entitled";
    private static final String PRODUCT_PREVIEW_INDEX = "product_preview_index";
    /**
     * Views bound in onCreateView; they stay null until then, which showError checks for.
     */
    private TextView mErrorText;
    private View mErrorFrame;
    private View mDownloadFrame;
    private boolean mIsProductEntitled;
    private int mProductPreviewIndex;
    private boolean mProductPreviewEnabled;
    private boolean mPreviewEnabled;

    /**
     * Packs every value into the argument Bundle so onCreate can read it back, also after the
     * framework re-creates the fragment.
     */
    public static VerticalLoadingFragment newInstance(
            String verticalName, String verticalLink, boolean isCompact, int verticalPosition, String issuePath, String issueUrl,
            String userAgent, int priority,
            int highestPriority,
            boolean previewEnabled,
            boolean productPreviewEnabled,
            boolean isProductEntitled,
            int productPreviewIndex) {
        VerticalLoadingFragment fragment = new VerticalLoadingFragment();
        Bundle args = new Bundle();
        args.putString(VERTICAL_NAME_KEY, verticalName);
        args.putString(VERTICAL_LINK_KEY, verticalLink);
        args.putBoolean(IS_COMPACT, isCompact);
        args.putString(ISSUE_PATH_KEY, issuePath);
        args.putInt(VERTICAL_POSITION_KEY, verticalPosition);
        args.putString(ISSUE_URL_KEY, issueUrl);
        args.putString(USER_AGENT_KEY, userAgent);
        args.putInt(PRIORITY_KEY, priority);
        args.putInt(HIGHEST_PRIORITY_KEY, highestPriority);
        args.putBoolean(PREVIEW_ENABLED, previewEnabled);
        args.putBoolean(PRODUCT_PREVIEW_ENABLED, productPreviewEnabled);
        args.putBoolean(IS_PRODUCT_ENTITLED, isProductEntitled);
        args.putInt(PRODUCT_PREVIEW_INDEX, productPreviewIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Required empty constructor; arguments come only from newInstance.
     */
    public VerticalLoadingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // Unlike the failed-state fragment, missing arguments are an error here, since no download
        // can be described without them.
        if (args == null) {
            throw new IllegalArgumentException("Arguments cannot be null");
        }

        // Get the provided arguments
        mIsCompact = args.getBoolean(IS_COMPACT, false);
        mVerticalName = args.getString(VERTICAL_NAME_KEY);
        mIssuePath = args.getString(ISSUE_PATH_KEY);
        mVerticalPosition = args.getInt(VERTICAL_POSITION_KEY);
        mVerticalLink = args.getString(VERTICAL_LINK_KEY);
        mIssueUrl = args.getString(ISSUE_URL_KEY);
        mUserAgent = args.getString(USER_AGENT_KEY);
        mPriority = args.getInt(PRIORITY_KEY);
        mHighestPriority = args.getInt(HIGHEST_PRIORITY_KEY);
        mOriginalPriority = mPriority;
        mPreviewEnabled = args.getBoolean(PREVIEW_ENABLED);
        mProductPreviewEnabled = args.getBoolean(PRODUCT_PREVIEW_ENABLED);
        mIsProductEntitled = args.getBoolean(IS_PRODUCT_ENTITLED);
        mProductPreviewIndex = args.getInt(PRODUCT_PREVIEW_INDEX);
        // Registering starts delivery of VerticalSelectedEvent to onEvent; the matching unregister
        // is in onDestroy, so events arrive for the whole fragment lifetime, also while it has no
        // view.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.vertical_loading, container, false);

        View verticalLoadingLayout = v.findViewById(R.id.vertical_loading_frame);
        // Taps and long presses on the loading area are forwarded as bus events rather than
        // handled here; the long-press listener returns true to consume the press.
        verticalLoadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new SingleTapEvent());
            }
        });
        verticalLoadingLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                EventBus.getDefault().post(new LongPressEvent());
                return true;
            }
        });
        if (!mIsCompact) {
            // In portrait, pad horizontally by half the difference between height and width
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            if (isPortrait) {
                // Example: a 1080 by 1920 portrait screen adds 420 pixels to both the left and the
                // right padding, on top of the padding set in the layout.
                int padding = Math.abs(height - width) / 2;
                verticalLoadingLayout.setPadding(
                        verticalLoadingLayout.getPaddingLeft() + padding,
                        verticalLoadingLayout.getPaddingTop(),
                        verticalLoadingLayout.getPaddingRight() + padding,
                        verticalLoadingLayout.getPaddingBottom()
                );
            }
        }

        TextView verticalNameText = (TextView) v.findViewById(R.id.vertical_name);
        verticalNameText.setText(mVerticalName);
        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        // Stays indeterminate until onProgress reports a known total.
        progressBar.setIndeterminate(true);
        mDownloadFrame = v.findViewById(R.id.download_frame);
        mErrorFrame = v.findViewById(R.id.error_frame);
        mErrorText = (TextView) mErrorFrame.findViewById(R.id.error_reason);
        Button retryButton = (Button) v.findViewById(R.id.retry_button);
        if (retryButton != null) {
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The retry posts no listener and always asks for the highest priority,
                    // whatever position this vertical has.
                    EventBus.getDefault().post(new DownloadVerticalEvent(
                            mIssueUrl,
                            mUserAgent,
                            mIssuePath,
                            mVerticalLink,
                            null,
                            mHighestPriority,
                            mPreviewEnabled,
                            mProductPreviewEnabled,
                            mIsProductEntitled,
                            mProductPreviewIndex
                    ));
                }
            });
        }
        // Checked only once, when the view is built; a connection lost later is caught in onFailed
        // or on the next selection.
        if (!isConnectionAvailable()) {
            showError(REASON_NO_NETWORK);
        }
        return v;
    }

    /**
     * Hides the progress frame and shows the error frame with the text for the reason; reasons
     * without their own text, including REASON_UNKOWN, get the loading-failed text. Does nothing
     * before onCreateView has bound the views.
     */
    void showError(@Reason int reason) {
        if (mErrorText == null || mDownloadFrame == null || mErrorFrame == null) {
            return;
        }
        mDownloadFrame.setVisibility(View.GONE);
        mErrorFrame.setVisibility(View.VISIBLE);
        switch (reason) {
            case REASON_NO_NETWORK:
                mErrorText.setText(R.string.vertical_download_no_connection);
                break;
            case REASON_ERROR_LOADING:
                mErrorText.setText(R.string.vertical_loading_failed);
                break;
            case REASON_ERROR_DOWNLOADING:
                mErrorText.setText(R.string.vertical_download_failed);
                break;
            default:
                mErrorText.setText(R.string.vertical_loading_failed);
                break;
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Posted after unregistering, carrying this fragment together with its issue URL and
        // vertical link.
        EventBus.getDefault().post(new VerticalDownloadListenerEvent(
                1,
                this,
                mIssueUrl,
                mVerticalLink
        ));
        super.onDestroy();
    }

    @Override
    public void onComplete(String savedFile) {
        // Only posts the issue URL, link and position; the fragment does not change its own views
        // when the download finishes.
        EventBus.getDefault().post(new VerticalDownloadedEvent(mIssueUrl, mVerticalLink, mVerticalPosition));
    }

    @Override
    public void onFailed(String url, int error) {
        Activity activity = getActivity();
        // The callback can come in after the fragment has left its activity, and then the UI work
        // is skipped; otherwise the view change is posted with runOnUiThread so it runs on the UI
        // thread, whichever thread made the call.
        if (isDetached() || isRemoving() || activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failure while offline is reported as no network rather than as a download
                // error.
                showError(isConnectionAvailable() ? REASON_ERROR_DOWNLOADING : REASON_NO_NETWORK);
            }
        });
    }

    @Override
    public void onProgress(String url, final long addedData, final long totalData) {
        Activity activity = getActivity();
        if (isDetached() || isRemoving() || activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View v = getView();
                if (v != null) {
                    // A progress report that arrives after an error, for example after a retry,
                    // switches back from the error frame to the progress frame.
                    if (mDownloadFrame.getVisibility() != View.VISIBLE) {
                        mDownloadFrame.setVisibility(View.VISIBLE);
                        mErrorFrame.setVisibility(View.GONE);
                    }
                    ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
                    // A total of -1 is treated as an unknown size: the bar turns indeterminate and
                    // the percentage text is left as it was.
                    if (totalData == -1) {
                        progressBar.setIndeterminate(true);
                    } else {
                        progressBar.setIndeterminate(false);
                        progressBar.setMax((int) totalData);
                        progressBar.setProgress((int) addedData);
                        TextView progressText = (TextView) v.findViewById(R.id.progress_text);
                        // The percentage is computed in float and shown with two decimals; for
                        // example, 512 of 2048 shows 25.00%.
                        progressText.setText(String.format("%.2f%%", (float) addedData / (float) totalData * 100f));
                    }
                }
            }
        });
    }

    /**
     * Counts a network that is still connecting as available; returns false when there is no
     * activity, no connectivity service or no active network.
     */
    private boolean isConnectionAvailable() {
        Activity activity = getActivity();
        if (activity != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            }
        }
        return false;
    }

    /**
     * Events
     */

    public void onEvent(VerticalSelectedEvent event) {
        // Without a connection nothing is requested; the error goes through runOnUiThread because
        // the bus may deliver the event on another thread.
        if (!isConnectionAvailable()) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(REASON_NO_NETWORK);
                    }
                });
            }
            return;
        }
        // Set high priority
        mPriority = mOriginalPriority;
        if (event.mPosition == mVerticalPosition) {
            mPriority = mHighestPriority;
        } else if (((event.mPosition - 2) < mVerticalPosition) && ((event.mPosition + 2) > mVerticalPosition)) {
            mPriority = mHighestPriority - Math.abs(event.mPosition - mVerticalPosition);
        }
        // This fragment goes in as the listener argument, unlike the retry events, which pass
        // null; the post is sent on every selection, even when the priority did not change.
        EventBus.getDefault().post(new DownloadVerticalEvent(
                mIssueUrl,
                mUserAgent,
                mIssuePath,
                mVerticalLink,
                this,
                mPriority,
                mPreviewEnabled,
                mProductPreviewEnabled,
                mIsProductEntitled,
                mProductPreviewIndex));
    }

}
