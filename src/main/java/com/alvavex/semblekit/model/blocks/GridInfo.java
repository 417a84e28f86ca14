package com.alvavex.semblekit.model.blocks;

import com.google.gson.a.c;

@SuppressWarnings("unused")
public class GridInfo {

    @c(a = "userID")
    private String mUserID;

    @c(a = "accountID")
    private String mAccountID;

    @c(a = "appID")
    private String mAppID;

    @c(a = "lastUploadedRevision")
    private int mLastUploadedRevision;

    @c(a = "nextPageRevisionIdentity")
    private int mNextPageRevisionIdentity;

    @c(a = "gridID")
    private String mGridID;

    @c(a = "editor")
    private String mEditor;

    @c(a = "lastUploadedPage")
    private int mLastUploadedPage;

    private int getLastUploadedRevision() {
        return mLastUploadedRevision;
    }

    private int getNextPageRevisionIdentity() {
        return mNextPageRevisionIdentity;
    }

    public String getGridID() {
        return mGridID;
    }

    public String getEditor() {
        return mEditor;
    }

    private int getLastUploadedPage() {
        return mLastUploadedPage;
    }

    public String getUserID() {
        return mUserID;
    }

    public String getAccountID() {
        return mAccountID;
    }

    public String getAppID() {
        return mAppID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }

        GridInfo gridInfo = (GridInfo) o;

        if (getLastUploadedRevision() != gridInfo.getLastUploadedRevision()) {
            return false;
        } else if (getNextPageRevisionIdentity() != gridInfo.getNextPageRevisionIdentity()) {
            return false;
        } else if (getLastUploadedPage() != gridInfo.getLastUploadedPage()) {
            return false;
        } else if (getGridID() != null ? !getGridID().equals(gridInfo.getGridID())
                : gridInfo.getGridID() != null) {
            return false;
        } else {
            return getEditor() != null ? getEditor().equals(gridInfo.getEditor())
                    : gridInfo.getEditor() == null;
        }

    }

    @Override
    public int hashCode() {
        int result = getLastUploadedRevision();
        result = 31 * result + getNextPageRevisionIdentity();
        result = 31 * result + (getGridID() != null ? getGridID().hashCode() : 0);
        result = 31 * result + (getEditor() != null ? getEditor().hashCode() : 0);
        result = 31 * result + getLastUploadedPage();
        return result;
    }
}
