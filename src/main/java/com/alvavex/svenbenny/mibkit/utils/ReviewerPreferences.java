/*
 * Stores reviewer-side flags and counters in a private SharedPreferences file through static
 * getters, savers and removers that share one SharedPreferences handle and one Editor. Those
 * handles are set only inside getInstance, so getInstance must have run once with a Context before
 * any other static method is called. Each saver puts a single key and commits right away. Each
 * getter falls back to false, 0 or an empty set when its key is absent. Vertical-position ids are
 * also collected in an in-memory set whose size is capped by a count read from LoginPreferences.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

public class ReviewerPreferences {
    public static final String PREFERENCE_FILE = "ReviewerPreferences";
    public static final String PUSH_STATE = "push_state";
    public static final String LOGIN_SKIP_STATE = "login_skip_state";
    public static final String MIB_IMPORT_URL_STATE = "mib_import_url_state";
    public static final String MIB_IMPORT_ENABLE = "mib_import_enable";
    public static final String PUSH_STATE_LOGOUT = "push_state_logout";
    public static final String LOGIN_ALERT = "show_login_alert";
    public static final String IMPORT_STATE_LOGIN = "import_state_login";
    public static final String MIB_PUSH_ALLOWED_STATE = "mib_push_allowed_state";
    public static final String TRIAL_PERIOD_EXPIRED = "trial_period_expired";
    public static final String VERTICAL_POSITION = "vertical_position";
    /**
     * Lazily created singleton; the constructor's only work is resetting verticalPositions.
     */
    private static ReviewerPreferences instance;
    private static SharedPreferences mSharedPreferences;
    /**
     * One editor is reused by every saver, remover and clearAll, and each of them commits its own
     * change before returning.
     */
    private static SharedPreferences.Editor mPrefsEditor;
    private static LoginPreferences mLoginPreferences;
    /**
     * Ids collected by saveVerticalIds. The set starts empty and is not filled from stored
     * preferences, so it holds only ids added since the instance was created.
     */
    public static HashSet<String> verticalPositions;


    private ReviewerPreferences() {
        verticalPositions = new HashSet<String>();
    }

    /**
     * The first call creates the instance and binds the preferences, the editor and
     * LoginPreferences. Later calls ignore context and return that same instance.
     */
    public static ReviewerPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new ReviewerPreferences();
            mSharedPreferences = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
            mPrefsEditor = mSharedPreferences.edit();
            mLoginPreferences = new LoginPreferences(context);
        }
        return instance;
    }


    public static void savePushState(int state) {
        mPrefsEditor.putInt(PUSH_STATE, state);
        mPrefsEditor.commit();
    }

    public static int getPushState() {
        // Returns 0 when no push state has been saved, or after removePushState.
        return mSharedPreferences.getInt(PUSH_STATE, 0);
    }

    public static void removePushState() {
        mPrefsEditor.remove(PUSH_STATE);
        mPrefsEditor.commit();
    }

    public static void saveLoginSkipState(boolean state) {
        mPrefsEditor.putBoolean(LOGIN_SKIP_STATE, state);
        mPrefsEditor.commit();
    }

    public static boolean getLoginSkipState() {
        return mSharedPreferences.getBoolean(LOGIN_SKIP_STATE, false);
    }

    public static void removeLoginSkipState() {
        mPrefsEditor.remove(LOGIN_SKIP_STATE);
        mPrefsEditor.commit();
    }

    public static void saveMibImportUrlState(boolean state) {
        mPrefsEditor.putBoolean(MIB_IMPORT_URL_STATE, state);
        mPrefsEditor.commit();
    }

    public static boolean getMibImportUrlState() {
        return mSharedPreferences.getBoolean(MIB_IMPORT_URL_STATE, false);
    }

    public static void removeMibImportUrlState() {
        mPrefsEditor.remove(MIB_IMPORT_URL_STATE);
        mPrefsEditor.commit();
    }

    public static void saveMibImportEnable(boolean state) {
        mPrefsEditor.putBoolean(MIB_IMPORT_ENABLE, state);
        mPrefsEditor.commit();
    }

    public static boolean getMibImportEnable() {
        return mSharedPreferences.getBoolean(MIB_IMPORT_ENABLE, false);
    }

    public static void removeMibImportEnable() {
        mPrefsEditor.remove(MIB_IMPORT_ENABLE);
        mPrefsEditor.commit();
    }


    public static void savePushStateLogOut(boolean state) {
        mPrefsEditor.putBoolean(PUSH_STATE_LOGOUT, state);
        mPrefsEditor.commit();
    }

    public static boolean getPushStateLogOut() {
        return mSharedPreferences.getBoolean(PUSH_STATE_LOGOUT, false);
    }

    public static void removePushStateLogOut() {
        mPrefsEditor.remove(PUSH_STATE_LOGOUT);
        mPrefsEditor.commit();
    }


    public static void saveShowLoginAlert(boolean state) {
        mPrefsEditor.putBoolean(LOGIN_ALERT, state);
        mPrefsEditor.commit();
    }

    public static boolean getShowLoginAlert() {
        return mSharedPreferences.getBoolean(LOGIN_ALERT, false);
    }

    public static void removeShowLoginAlert() {
        mPrefsEditor.remove(LOGIN_ALERT);
        mPrefsEditor.commit();
    }

    public static void saveImportStateLogin(int state) {
        mPrefsEditor.putInt(IMPORT_STATE_LOGIN, state);
        mPrefsEditor.commit();
    }

    public static int getImportStateLogin() {
        return mSharedPreferences.getInt(IMPORT_STATE_LOGIN, 0);
    }

    public static void removeImportStateLogin() {
        mPrefsEditor.remove(IMPORT_STATE_LOGIN);
        mPrefsEditor.commit();
    }

    public static void saveMibPushAllowedState(boolean state) {
        mPrefsEditor.putBoolean(MIB_PUSH_ALLOWED_STATE, state);
        mPrefsEditor.commit();
    }
    public static boolean getMibPushAllowedState() {
        return mSharedPreferences.getBoolean(MIB_PUSH_ALLOWED_STATE, false);
    }

    public static void saveTrialPeriodExpired(boolean state) {
        mPrefsEditor.putBoolean(TRIAL_PERIOD_EXPIRED, state);
        mPrefsEditor.commit();
    }

    public static boolean isTrialPeriodExpired() {
        return mSharedPreferences.getBoolean(TRIAL_PERIOD_EXPIRED, false);
    }

    /**
     * Adds id only while the in-memory set holds fewer ids than the login vertical count; with a
     * count of 2, a third distinct id is dropped. A duplicate id leaves the size unchanged but
     * still rewrites the stored set, which is always replaced by the whole in-memory set.
     */
    public static void saveVerticalIds(String id) {
        if (verticalPositions.size() < mLoginPreferences.getVerticalCount()) {
            verticalPositions.add(id);
            mPrefsEditor.putStringSet(VERTICAL_POSITION, verticalPositions);
            mPrefsEditor.commit();
        }
    }

    /**
     * Reads the stored ids, falling back to a new empty HashSet when the key is absent.
     */
    @SuppressWarnings("unchecked")
    public static HashSet<String> getVerticalPositions() {
        return (HashSet<String>) mSharedPreferences.getStringSet(VERTICAL_POSITION, new HashSet<String>());
    }

    public static void removeVerticalPositions() {
        mPrefsEditor.remove(VERTICAL_POSITION);
        mPrefsEditor.commit();
    }

    /**
     * Removes every key in this preferences file, including the trial and push-allowed flags,
     * which have no separate remover. The in-memory verticalPositions set is left as it is.
     */
    public static void clearAll() {
        mPrefsEditor.clear();
        mPrefsEditor.commit();
    }
}
