package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * This class wraps all login related data inside shared preferences.
 */

public class LoginPreferences {
    /**
     * All login data shares one private preferences file with this name.
     */
    public static final String PREFERENCE_LOGIN = "loginPreferences";
    public static final String PREFERENCE_SESSION_TOKEN = "sessionToken";
    public static final String PREFERENCE_SESSION_TOKEN_KEY = "sessionTokenKey";
    public static final String PREFERENCE_USER_ROLE = "userRole";
    public static final String PREFERENCE_EXIT_LOGIN = "exitLogin";
    public static final String PREFERENCE_REVOKE_ISSUES = "revokeIssues";
    public static final String PREFERENCE_CANCEL_DOWNLOADING_ISSUE = "cancelDownloadingIssue";
    public static final String PREFERENCE_TRIAL_EXPIRY_DATE = "trialExpiryDate";
    public static final String PREFERENCE_MIB_COUNT = "mibCount";
    public static final String PREFERENCE_MIB_PUSHES_LEFT_COUNT = "mibPushesLeft";
    public static final String PREFERENCE_AD_FREQUENCY_COUNT = "adFrequency";
    public static final String PREFERENCE_VERTICAL_COUNT = "verticalCount";
    public static final String PREFERENCE_DEVICE_ID = "deviceId";
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    private Context mContext;

    /**
     * @param context The context to use for initializing Shared Preferences
     */
    public LoginPreferences(Context context) {
        mSharedPreferences = context.getSharedPreferences(PREFERENCE_LOGIN, Context.MODE_PRIVATE);
        // One editor is reused by every method. Each save or remove calls commit, which writes to
        // disk synchronously on the calling thread.
        mEditor = mSharedPreferences.edit();
        mContext = context;
    }

    /**
     * Stores the session token information
     *
     * @param sessionToken The token to save
     */
    public void saveSessionToken(String sessionToken) {
        mEditor.putString(PREFERENCE_SESSION_TOKEN, sessionToken);
        mEditor.commit();
    }

    /**
     * @return The stored sessionToken
     */
    public String getSessionToken() {
        if (mSharedPreferences.contains(PREFERENCE_SESSION_TOKEN)) {
            // The contains check makes an absent token return null, so null means it was never
            // saved or has been removed.
            return mSharedPreferences.getString(PREFERENCE_SESSION_TOKEN, "");
        }

        return null;
    }

    /**
     * Removes the stored sessionToken preference
     */
    public void removeSessionToken() {
        if (mSharedPreferences.contains(PREFERENCE_SESSION_TOKEN)) {
            mEditor.remove(PREFERENCE_SESSION_TOKEN);
            mEditor.commit();
        }
    }

    /**
     * Stores the session token key information
     *
     * @param sessionTokenKey The key to save
     */
    public void saveSessionTokenKey(String sessionTokenKey) {
        mEditor.putString(PREFERENCE_SESSION_TOKEN_KEY, sessionTokenKey);
        mEditor.commit();
    }

    /**
     * @return The stored session token key
     */
    public String getSessionTokenKey() {
        if (mSharedPreferences.contains(PREFERENCE_SESSION_TOKEN_KEY)) {
            return mSharedPreferences.getString(PREFERENCE_SESSION_TOKEN_KEY, "");
        }

        return null;
    }

    /**
     * Removes the stored sessionTokenKey preference
     */
    public void removeSessionTokenKey() {
        if (mSharedPreferences.contains(PREFERENCE_SESSION_TOKEN_KEY)) {
            mEditor.remove(PREFERENCE_SESSION_TOKEN_KEY);
            mEditor.commit();
        }
    }

    /**
     * Permission to exit login.
     *
     * @param allow True if the activity is allowed to terminate, false otherwise
     */
    public void saveExitLogin(boolean allow) {
        mEditor.putBoolean(PREFERENCE_EXIT_LOGIN, allow);
        mEditor.commit();
    }

    /**
     * @return True if the login activity can terminate, false otherwise
     */
    public boolean getExitLogin() {
        if (mSharedPreferences.contains(PREFERENCE_EXIT_LOGIN)) {
            // An absent flag reads as false, the same as a stored false.
            return mSharedPreferences.getBoolean(PREFERENCE_EXIT_LOGIN, false);
        }

        return false;
    }

    /**
     * Permission to revoke all issues from the device.
     *
     * @param allow True if the issues of this device should be revoked, false otherwise
     */
    public void saveRevokeIssues(boolean allow) {
        mEditor.putBoolean(PREFERENCE_REVOKE_ISSUES, allow);
        mEditor.commit();
    }

    /**
     * @return True if issues of this device should be revoked, false otherwise
     */
    public boolean getRevokeIssues() {
        if (mSharedPreferences.contains(PREFERENCE_REVOKE_ISSUES)) {
            return mSharedPreferences.getBoolean(PREFERENCE_REVOKE_ISSUES, false);
        }

        return false;
    }

    /**
     * Permission to cancel the currently downloading issue after login.
     *
     * @param allow True if the active download should be canceled, false otherwise
     */
    public void saveCancelDownloadingIssue(boolean allow) {
        mEditor.putBoolean(PREFERENCE_CANCEL_DOWNLOADING_ISSUE, allow);
        mEditor.commit();
    }

    /**
     * @return True if the active download should be cancelled, false otherwise
     */
    public boolean getCancelDownloadingIssue() {
        if (mSharedPreferences.contains(PREFERENCE_CANCEL_DOWNLOADING_ISSUE)) {
            return mSharedPreferences.getBoolean(PREFERENCE_CANCEL_DOWNLOADING_ISSUE, false);
        }

        return false;
    }

    /**
     * Stores the users role, e.g. "admin" or "brand_admin"
     *
     * @param role The role of the user
     */
    public void saveUserRole(String role) {
        mEditor.putString(PREFERENCE_USER_ROLE, role);
        mEditor.commit();
    }

    /**
     * @return The stored user role
     */
    public String getUserRole() {
        if (mSharedPreferences.contains(PREFERENCE_USER_ROLE)) {
            // Returns null when no role is stored.
            return mSharedPreferences.getString(PREFERENCE_USER_ROLE, null);
        }

        return null;
    }

    /**
     * Removes the stored user role preference
     */
    public void removeUserRole() {
        if (mSharedPreferences.contains(PREFERENCE_USER_ROLE)) {
            mEditor.remove(PREFERENCE_USER_ROLE);
            mEditor.commit();
        }
    }

    /**
     * @param date The trial expiry date as a long
     */
    public void saveTrialExpiryDate(long date) {
        mEditor.putLong(PREFERENCE_TRIAL_EXPIRY_DATE, date);
        mEditor.commit();
    }

    /**
     * @return The stored trial expiry date in long
     */
    public long getTrialExpiryDate() {
        if (mSharedPreferences.contains(PREFERENCE_TRIAL_EXPIRY_DATE)) {
            // A missing date reads as 0, which cannot be told apart from a stored 0.
            return mSharedPreferences.getLong(PREFERENCE_TRIAL_EXPIRY_DATE, 0L);
        }

        return 0L;
    }

    /**
     * Removes the stored trial expiry date
     */
    public void removeTrialExpiryDate() {
        if (mSharedPreferences.contains(PREFERENCE_TRIAL_EXPIRY_DATE)) {
            mEditor.remove(PREFERENCE_TRIAL_EXPIRY_DATE);
            mEditor.commit();
        }
    }

    /**
     * @param mibCount The mib count to store
     */
    public void saveMibCount(int mibCount) {
        mEditor.putInt(PREFERENCE_MIB_COUNT, mibCount);
        mEditor.commit();
    }

    /**
     * @return The stored mib count
     */
    public int getMibCount() {
        if (mSharedPreferences.contains(PREFERENCE_MIB_COUNT)) {
            // Missing counts read as 0; the same holds for the other count getters below.
            return mSharedPreferences.getInt(PREFERENCE_MIB_COUNT, 0);
        }
        return 0;
    }

    /**
     * Removes the stored mib count
     */
    public void removeMibCount() {
        if (mSharedPreferences.contains(PREFERENCE_MIB_COUNT)) {
            mEditor.remove(PREFERENCE_MIB_COUNT);
            mEditor.commit();
        }
    }

    /**
     * @param mibPushesLeft The mib pushes left count to store
     */
    public void saveMibPushesLeft(int mibPushesLeft) {
        mEditor.putInt(PREFERENCE_MIB_PUSHES_LEFT_COUNT, mibPushesLeft);
        mEditor.commit();
    }

    /**
     * @return The stored mib pushes left count
     */
    public int getMibPushesLeft() {
        if (mSharedPreferences.contains(PREFERENCE_MIB_PUSHES_LEFT_COUNT)) {
            return mSharedPreferences.getInt(PREFERENCE_MIB_PUSHES_LEFT_COUNT, 0);
        }
        return 0;
    }

    /**
     * @param adFrequencyCount Frequency setting for ads being displayed
     */
    public void saveAdFrequencyCount(int adFrequencyCount) {
        mEditor.putInt(PREFERENCE_AD_FREQUENCY_COUNT, adFrequencyCount);
        mEditor.commit();
    }

    /**
     * @return The stored ad frequency count
     */
    public int getAdFrequencyCount() {
        if (mSharedPreferences.contains(PREFERENCE_AD_FREQUENCY_COUNT)) {
            return mSharedPreferences.getInt(PREFERENCE_AD_FREQUENCY_COUNT, 0); // default value is 0
        }
        return 0;
    }

    /**
     * @param verticalCount The vertical count to store
     */
    public void saveVerticalCount(int verticalCount) {
        mEditor.putInt(PREFERENCE_VERTICAL_COUNT, verticalCount);
        mEditor.commit();
    }

    /**
     * @return The stored vertical count
     */
    public long getVerticalCount() {
        if (mSharedPreferences.contains(PREFERENCE_VERTICAL_COUNT)) {
            // The value is stored with putInt and only widened to long on read, so it is limited
            // to the int range.
            return mSharedPreferences.getInt(PREFERENCE_VERTICAL_COUNT, 0);
        }
        return 0;
    }

    /**
     * Removes the stored vertical count
     */
    public void removeVerticalCount() {
        if (mSharedPreferences.contains(PREFERENCE_VERTICAL_COUNT)) {
            mEditor.remove(PREFERENCE_VERTICAL_COUNT);
            mEditor.commit();
        }
    }

    /**
     * Removes the stored login data preferences
     */
    public void clear() {
        // Only the token, the token key and the role are removed. Flags, counts, the trial date
        // and the device id survive a clear.
        removeSessionTokenKey();
        removeSessionToken();
        removeUserRole();
    }

    /**
     * @return true if the user is an admin or brand admin, false otherwise
     */
    public boolean isAlvaVexUser() {
        // The role must have been saved first. The match is exact and case-sensitive, so only
        // "admin" and "brand_admin" return true.
        if (getUserRole().equals("admin") || getUserRole().equals("brand_admin")) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Gets the device id formatted as a string using {@link Settings.Secure#ANDROID_ID}
     *
     * @return device id
     */
    public String getDeviceId() {
        String deviceId = null;

        // Once a device id is stored, it is returned without querying Settings again.
        if (mSharedPreferences.contains(PREFERENCE_DEVICE_ID)) {
            deviceId = mSharedPreferences.getString(PREFERENCE_DEVICE_ID, "");
        }

        if (deviceId == null) {
            // ANDROID_ID is read only when no id is stored yet, and the result is cached in the
            // login preferences below.
            deviceId = Settings.Secure.getString(
                    mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );

            mEditor.putString(PREFERENCE_DEVICE_ID, deviceId);
            mEditor.commit();
        }
        return deviceId;
    }
}
