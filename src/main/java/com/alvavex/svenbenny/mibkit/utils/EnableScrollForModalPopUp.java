/*
 * Persists one boolean scroll setting in the private SharedPreferences file
 * EnableScrollForModalPopUp through static methods. getInstance must run first with a Context,
 * because the shared preferences and editor fields stay null until then.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class EnableScrollForModalPopUp {

    public static final String PREFERENCE_FILE = "EnableScrollForModalPopUp";
    public static final String ENABLE_SCROLL = "enable_scroll";

    private static SharedPreferences mSharedPreferences = null;
    private static SharedPreferences.Editor mPrefsEditor = null;


    /////////////////Singleton Class///////////////////////////

    private EnableScrollForModalPopUp() { }

    public static void getInstance( Context mContext ){

        if (mSharedPreferences == null) {
            mSharedPreferences = mContext.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
            mPrefsEditor = mSharedPreferences.edit();
        }
    }

    public static void setScrollEnable(boolean value) {
        mPrefsEditor.putBoolean(ENABLE_SCROLL, value);
        // commit writes to disk before it returns.
        mPrefsEditor.commit();
    }

    public static boolean getScrollEnable() {
        // Reads false when the key has never been set or was removed.
        return mSharedPreferences.getBoolean(ENABLE_SCROLL, false);
    }

    public static void removeName() {

        // Removes the enable_scroll key, so the next read returns false.
        mPrefsEditor.remove(ENABLE_SCROLL);
        mPrefsEditor.commit();
    }


    public static void clearAll() {
        mPrefsEditor.clear();
        mPrefsEditor.commit();
    }

}
