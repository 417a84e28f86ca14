/*
 * Gson-mapped identity and revision data for a grid: user, account, app and grid ids, the editor,
 * and three integer revision and page counters.
 */
package com.alvavex.semblekit.model.blocks;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class GridInfo {

    @SerializedName("userID")
    private String mUserID;

    @SerializedName("accountID")
    private String mAccountID;

    @SerializedName("appID")
    private String mAppID;

    @SerializedName("lastUploadedRevision")
    private int mLastUploadedRevision;

    @SerializedName("nextPageRevisionIdentity")
    private int mNextPageRevisionIdentity;

    @SerializedName("gridID")
    private String mGridID;

    @SerializedName("editor")
    private String mEditor;

    @SerializedName("lastUploadedPage")
    private int mLastUploadedPage;

    /**
     * Private, and read only by equals and hashCode.
     */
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

        // Equality uses the three int counters plus grid id and editor, and allows null for the
        // two strings; user, account and app ids are ignored, so grids that differ only in those
        // are equal.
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
        // Hashes exactly the five fields that equals compares, so equal objects get equal hashes;
        // null strings add 0.
        int result = getLastUploadedRevision();
        result = 31 * result + getNextPageRevisionIdentity();
        result = 31 * result + (getGridID() != null ? getGridID().hashCode() : 0);
        result = 31 * result + (getEditor() != null ? getEditor().hashCode() : 0);
        result = 31 * result + getLastUploadedPage();
        return result;
    }
}
