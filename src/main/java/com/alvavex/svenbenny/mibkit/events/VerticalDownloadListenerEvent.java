/*
 * Carries a request to add or remove a MIBDownloadService.DownloadListener for one issue URL and
 * vertical link. The action code says which, and all four values are fixed at construction and
 * read back through getters.
 */
package com.alvavex.svenbenny.mibkit.events;

import android.support.annotation.IntDef;

import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class VerticalDownloadListenerEvent {

    @IntDef({ACTION_ADD, ACTION_REMOVE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Action {}
    public static final int ACTION_ADD = 0;
    public static final int ACTION_REMOVE = 1;

    private int mAction;
    private String mIssueUrl;
    private String mVerticalLink;
    private MIBDownloadService.DownloadListener mListener;

    public VerticalDownloadListenerEvent (@Action int action,
                                          MIBDownloadService.DownloadListener listener,
                                          String issueUrl, String verticalLink) {
        mAction = action;
        mListener = listener;
        mIssueUrl = issueUrl;
        mVerticalLink = verticalLink;
    }

    @Action
    public int getAction () {
        return mAction;
    }

    public MIBDownloadService.DownloadListener getListener () {
        return mListener;
    }

    public String getIssueUrl () {
        return mIssueUrl;
    }

    public String getVerticalLink () {
        return mVerticalLink;
    }
}
