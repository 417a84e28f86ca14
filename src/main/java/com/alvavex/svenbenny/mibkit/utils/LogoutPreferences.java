package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class wraps all logout related data inside shared preferences.
 */

public class LogoutPreferences {

    public static final String PREFERENCE_LOGOUT = "logoutPreferences";
    public static final String PREFERENCE_LOGOUT_ENABLED = "logoutEnabled";
    public static final String PREFERENCE_LOGOUT_TYPE = "logoutType";

    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    private Context mContext;


    /**
     * @param context The context to use for initializing Shared Preferences
     */
    public LogoutPreferences(Context context) {
        // This uses a separate file from LoginPreferences, so LoginPreferences.clear leaves these
        // values untouched.
        mSharedPreferences = context.getSharedPreferences(PREFERENCE_LOGOUT, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mContext = context;
    }

    /**
     * Stores the logout information
     *
     * @param enabled True if logout is allowed otherwise false.
     */
    public void saveLogoutEnabled(boolean enabled) {
        mEditor.putBoolean(PREFERENCE_LOGOUT_ENABLED, enabled);
        mEditor.commit();
    }

    /**
     * @return True if the logout enabled
     */
    public boolean getLogoutEnabled() {
        if (mSharedPreferences.contains(PREFERENCE_LOGOUT_ENABLED)) {
            return mSharedPreferences.getBoolean(PREFERENCE_LOGOUT_ENABLED, false);
        }
        return false;
    }

    /**
     * The int's meaning is set by callers. It is committed synchronously, like every save here.
     */
    public void saveLogoutType(int type) {
        mEditor.putInt(PREFERENCE_LOGOUT_TYPE, type);
        mEditor.commit();
    }

    public int getLogoutType() {
        // An absent type reads as 0, the same as a stored 0.
        if (mSharedPreferences.contains(PREFERENCE_LOGOUT_TYPE)) {
            return mSharedPreferences.getInt(PREFERENCE_LOGOUT_TYPE, 0);
        }
        return 0;
    }

}
