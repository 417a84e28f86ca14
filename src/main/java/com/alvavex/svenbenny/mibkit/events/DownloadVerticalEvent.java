/*
 * Bundles everything needed to download one vertical: issue URL, user agent, target directory,
 * vertical link, the listener to notify, a priority, and the preview and entitlement settings. All
 * fields are private and set only by the constructor, so an instance does not change once it is
 * built.
 */
package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;

public class DownloadVerticalEvent {

    private String mIssueUrl;
    private String mUserAgent;
    private String mDownloadDirectory;
    private String mVerticalLink;
    private MIBDownloadService.DownloadListener mListener;
    private int mPriority;
    private boolean mPreviewEnabled;
    private boolean mProductPreviewEnabled;
    private boolean mIsProductEntitled;
    private int     mProductPreviewIndex;

    /**
     * Three booleans and two ints sit side by side in the parameter list, so swapped arguments
     * still compile. Pass them in the declared order.
     */
    public DownloadVerticalEvent(String mIssueUrl, String mUserAgent, String mDownloadDirectory, String mVerticalLink, MIBDownloadService.DownloadListener listener, int priority, boolean previewEnabled, boolean productPreviewEnabled, boolean isProductEntitled, int productPreviewIndex) {
        this.mIssueUrl = mIssueUrl;
        this.mUserAgent = mUserAgent;
        this.mDownloadDirectory = mDownloadDirectory;
        this.mVerticalLink = mVerticalLink;
        mListener = listener;
        mPriority = priority;
        mPreviewEnabled = previewEnabled;
        mProductPreviewEnabled = productPreviewEnabled;
        mIsProductEntitled = isProductEntitled;
        mProductPreviewIndex = productPreviewIndex;
    }

    public String getIssueUrl() {
        return mIssueUrl;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public String getDownloadDirectory() {
        return mDownloadDirectory;
    }

    public String getVerticalLink() {
        return mVerticalLink;
    }

    /**
     * Returns the same listener reference that was given to the constructor.
     */
    public MIBDownloadService.DownloadListener getListener() {
        return mListener;
    }

    public int getPriority(){
        return mPriority;
    }

    public boolean getPreviewEnabled() {
        return mPreviewEnabled;
    }

    public boolean getProductPreviewEnabled() {
        return mProductPreviewEnabled;
    }

    public boolean getIsProductEntitled() {
        return mIsProductEntitled;
    }

    /**
     * Returned exactly as stored, with no range check applied here.
     */
    public int getProductPreviewIndex() {
        return mProductPreviewIndex;
    }
}
