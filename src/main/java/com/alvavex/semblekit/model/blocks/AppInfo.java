/*
 * Gson-mapped app metadata holding a date, the grid info, the start page, a user and an
 * application name, compared by value across all five.
 */
package com.alvavex.semblekit.model.blocks;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

@SuppressWarnings("unused")
public class AppInfo {
    @SerializedName("date")
    private Date mDate;

    @SerializedName("gridInfo")
    private GridInfo mGridInfo;

    @SerializedName("startPage")
    private String mStartPage;

    @SerializedName("user")
    private String mUser;

    @SerializedName("appName")
    private String mApplicationName;

    public Date getDate() {
        return mDate;
    }

    public GridInfo getGridInfo() {
        return mGridInfo;
    }

    public String getStartPage() {
        return mStartPage;
    }

    public String getUser() {
        return mUser;
    }

    public String getApplicationName() {
        return mApplicationName;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final AppInfo appInfo = (AppInfo) o;

        // Date, grid info, start page and user are dereferenced directly, so each must be non-null
        // on this object; a null on the other object just makes the comparison false.
        if (!getDate().equals(appInfo.getDate())) {
            return false;
        } else if (!getGridInfo().equals(appInfo.getGridInfo())) {
            return false;
        } else if (!getStartPage().equals(appInfo.getStartPage())) {
            return false;
        } else if (!getUser().equals(appInfo.getUser())) {
            return false;
        }

        // Only the application name may be null on both sides: two nulls count as equal.
        return getApplicationName() == null ? appInfo.getApplicationName() == null
                : getApplicationName().equals(appInfo.getApplicationName());
    }

    @Override
    public int hashCode() {
        int result = getDate().hashCode();
        result = 31 * result + getGridInfo().hashCode();
        result = 31 * result + getStartPage().hashCode();
        result = 31 * result + getUser().hashCode();
        // A null application name hashes as 0, matching equals; the other four fields follow the
        // same non-null rule as in equals.
        result = 31 * result + (getApplicationName() == null ? 0 : getApplicationName().hashCode());
        return result;
    }
}
