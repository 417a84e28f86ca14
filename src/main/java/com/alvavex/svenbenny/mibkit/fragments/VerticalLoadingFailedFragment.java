/*
 * Shows an error message for a vertical that could not be loaded and lets the user retry the
 * download. newInstance packs the reason, the download parameters and the preview flags into the
 * fragment's argument Bundle. onCreate copies them into fields, and onCreateView picks the message
 * text from the reason. The retry button posts a DownloadVerticalEvent, built from those fields,
 * on the default EventBus. The fragment only posts events and never registers on the bus.
 */
package com.alvavex.svenbenny.mibkit.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.events.DownloadVerticalEvent;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;

import de.greenrobot.event.EventBus;

/**
 * Shows an error view when a vertical failed to load for some reason
 */
public class VerticalLoadingFailedFragment extends Fragment {
    private static final String LOG_TAG = "VerticalLoadingFailedFragment";

    /**
     * Bundle keys shared by newInstance and onCreate; a value must be read back under the same key
     * it was written with, or onCreate gets the type's default instead.
     */
    private static final String REASON_KEY = "reason";
    private static final String ISSUE_URL_KEY = "issue_url";
    private static final String USER_AGENT_KEY = "user_agent";
    private static final String DOWNLOAD_DIR_KEY = "download_dir";
    private static final String VERTICAL_LINK_KEY = "vertical_link";
    private static final String RETRY_PRIORITY_KEY = "retry_priority";
    private static final String PREVIEW_ENABLED = "preview_enabled";
    private static final String PRODUCT_PREVIEW_ENABLED = "product_preview_enabled";
    private static final String IS_PRODUCT_ENTITLED = "is_product_entitled";
    private static final String PRODUCT_PREVIEW_INDEX = "product_preview_index";

    /**
     * Unknown reason
     */
    public static final int REASON_UNKOWN = 0;

    /**
     * No Internet connection
     */
    public static final int REASON_NO_NETWORK = 1;

    /**
     * Error while downloading
     */
    public static final int REASON_ERROR_DOWNLOADING = 2;

    /**
     * Error while loading the vertical
     */
    public static final int REASON_ERROR_LOADING = 3;

    /**
     * One of the REASON_ constants; any other value, including REASON_UNKOWN, shows the same text
     * as REASON_ERROR_LOADING.
     */
    private int mReason;

    /**
     * Needed to retry the download
     */
    private String mIssueUrl;


    private String mUserAgent;
    private String mDownloadDirectory;
    private String mVerticalLink;
    /**
     * Priority handed unchanged to the retry download event.
     */
    private int mRetryPriority;

    /**
     * Constructor for a new VerticalLoadingFailedFragment.
     */
    public static VerticalLoadingFailedFragment newInstance(
            int reason,
            String issueUrl,
            String userAgent,
            String downloadDir,
            String verticalLink,
            int retryPriority,
            boolean isPreviewEnabled,
            boolean isProductPreviewEnabled,
            boolean isProductEntitled,
            int productPreviewIndex
    ) {
        // Values go through the argument Bundle rather than straight into fields, so they survive
        // when the framework re-creates the fragment through its no-argument constructor.
        VerticalLoadingFailedFragment fragment = new VerticalLoadingFailedFragment();
        Bundle args = new Bundle();
        args.putInt(REASON_KEY, reason);
        args.putString(ISSUE_URL_KEY, issueUrl);
        args.putString(USER_AGENT_KEY, userAgent);
        args.putString(DOWNLOAD_DIR_KEY, downloadDir);
        args.putString(VERTICAL_LINK_KEY, verticalLink);
        args.putInt(RETRY_PRIORITY_KEY, retryPriority);
        args.putBoolean(PREVIEW_ENABLED, isPreviewEnabled);
        args.putBoolean(PRODUCT_PREVIEW_ENABLED, isProductPreviewEnabled);
        args.putBoolean(IS_PRODUCT_ENTITLED, isProductEntitled);
        args.putInt(PRODUCT_PREVIEW_INDEX, productPreviewIndex);
        fragment.setArguments(args);
        return fragment;
    }

    // Store whether the preview and product preview is enabled
    private boolean mPreviewEnabled;
    private boolean mProductPreviewEnabled;
    private int mProductPreviewIndex;
    private boolean mIsProductEntitled;

    /**
     * Empty public constructor needed so the framework can re-create the fragment; arguments
     * arrive only through newInstance.
     */
    public VerticalLoadingFailedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the fields keep their defaults: reason 0 falls to the default message,
        // and a retry would post null strings, false flags and priority 0.
        if (args == null) {
            LogUtils.e(LOG_TAG, "args is null");
            return;
        }
        mReason = args.getInt(REASON_KEY);
        mIssueUrl = args.getString(ISSUE_URL_KEY);
        mUserAgent = args.getString(USER_AGENT_KEY);
        mDownloadDirectory = args.getString(DOWNLOAD_DIR_KEY);
        mVerticalLink = args.getString(VERTICAL_LINK_KEY);
        mRetryPriority = args.getInt(RETRY_PRIORITY_KEY);
        mPreviewEnabled = args.getBoolean(PREVIEW_ENABLED);
        mProductPreviewEnabled = args.getBoolean(PRODUCT_PREVIEW_ENABLED);
        mIsProductEntitled = args.getBoolean(IS_PRODUCT_ENTITLED);
        mProductPreviewIndex = args.getInt(PRODUCT_PREVIEW_INDEX);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.vertical_loading_failed_fragment, container, false);
        TextView errorText = (TextView) v.findViewById(R.id.error_reason);
        // Example: reason 1 shows the no-connection text, while 0 and 3 both show the
        // loading-failed text.
        switch (mReason) {
            case REASON_NO_NETWORK:
                errorText.setText(R.string.vertical_download_no_connection);
                break;
            case REASON_ERROR_LOADING:
                errorText.setText(R.string.vertical_loading_failed);
                break;
            case REASON_ERROR_DOWNLOADING:
                errorText.setText(R.string.vertical_download_failed);
                break;
            default:
                errorText.setText(R.string.vertical_loading_failed);
                break;
        }
        Button retryButton = (Button) v.findViewById(R.id.retry_button);
        // The retry button is looked up defensively; if the layout lacks it, only the message is
        // shown.
        if (retryButton != null) {
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener argument is null here, so this retry passes no download
                    // listener; the priority is the one given in the arguments.
                    EventBus.getDefault().post(new DownloadVerticalEvent(
                            mIssueUrl,
                            mUserAgent,
                            mDownloadDirectory,
                            mVerticalLink,
                            null,
                            mRetryPriority,
                            mPreviewEnabled,
                            mProductPreviewEnabled,
                            mIsProductEntitled,
                            mProductPreviewIndex));
                }
            });
        }
        return v;
    }

}
