/*
 * Root model that Gson fills from the app JSON: a contact email, the app-wide info block and a
 * string-keyed map of page infos.
 */
package com.alvavex.semblekit.model.blocks;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

@SuppressWarnings("unused")
public class AppContent {

    @SerializedName("email")
    private String email;

    @SerializedName("appInfo")
    private AppInfo mAppInfo;

    @SerializedName("grid")
    private Map<String, PageInfo> mGrid;

    public String getEmail() {
        return email;
    }

    public AppInfo getAppInfo() {
        return mAppInfo;
    }

    public Map<String, PageInfo> getGrid() {
        return mGrid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AppContent that = (AppContent) o;

        // Equality and the hash use only app info and grid, so contents that differ only in email
        // are equal; both fields must be non-null, or these methods throw NullPointerException.
        return getAppInfo().equals(that.getAppInfo()) && getGrid().equals(that.getGrid());
    }

    @Override
    public int hashCode() {
        int result = getAppInfo().hashCode();
        result = 31 * result + getGrid().hashCode();
        return result;
    }
}
