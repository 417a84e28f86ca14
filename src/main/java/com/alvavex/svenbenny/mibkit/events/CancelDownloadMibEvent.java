/*
 * Carries a request to cancel a download, identified by a task number and an issue URL key.
 */
package com.alvavex.svenbenny.mibkit.events;

public class CancelDownloadMibEvent {
    /**
     * The fields are public as well as exposed through getters, so they can change after
     * construction.
     */
    public int mCancelTask;
    public String mIssueUrlKey;

    public CancelDownloadMibEvent(int mCancelTask, String mIssueUrlKey) {
        this.mCancelTask = mCancelTask;
        this.mIssueUrlKey = mIssueUrlKey;
    }

    public int getCancelTask() {
        return mCancelTask;
    }

    public String getIssueUrlKey() {
        return mIssueUrlKey;
    }
}
