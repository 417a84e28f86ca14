/*
 * Stores a trigger action's name, value and an int read flag in the private SharedPreferences file
 * ClickableAreaTriggerActionState, through static methods that share one preferences object and
 * one editor. getInstance must be called with a Context before any other method, because both
 * fields stay null until then, and later calls keep the first handle. Every write or removal
 * commits at once on the calling thread.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ClickableAreaTriggerActionState {

    public static final String PREFERENCE_FILE = "ClickableAreaTriggerActionState";

    public static final String CLICKABLE_AREA_TRIGGER_ACTION_NAME = "clickable_area_trigger_action_name";
    public static final String CLICKABLE_AREA_TRIGGER_ACTION_VALUE = "clickable_area_trigger_action_value";
    public static final String CLICKABLE_AREA_TRIGGER_ACTION_READ = "clickable_area_trigger_action_read";


    private static SharedPreferences mSharedPreferences = null;
    private static SharedPreferences.Editor mPrefsEditor = null;


    /////////////////Singleton Class///////////////////////////

    private ClickableAreaTriggerActionState() { }

    public static void getInstance( Context mContext ){

        if (mSharedPreferences == null) {
            mSharedPreferences = mContext.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
            // One editor is kept and reused for all later writes.
            mPrefsEditor = mSharedPreferences.edit();
        }
    }

    public static void saveName(String value) {
        mPrefsEditor.putString(CLICKABLE_AREA_TRIGGER_ACTION_NAME, value);
        mPrefsEditor.commit();
    }

    public static String getName() {
        // Reads return defaults when the key is absent: an empty string for name and value, and 0
        // for the read flag.
        return mSharedPreferences.getString(CLICKABLE_AREA_TRIGGER_ACTION_NAME, "");
    }

    public static void removeName() {

        mPrefsEditor.remove(CLICKABLE_AREA_TRIGGER_ACTION_NAME);
        mPrefsEditor.commit();
    }


    public static void saveValue(String valueType) {
        mPrefsEditor.putString(CLICKABLE_AREA_TRIGGER_ACTION_VALUE, valueType);
        mPrefsEditor.commit();

    }

    public static String getValue() {
        return mSharedPreferences.getString(CLICKABLE_AREA_TRIGGER_ACTION_VALUE, "");
    }

    public static void removeValue() {
        mPrefsEditor.remove(CLICKABLE_AREA_TRIGGER_ACTION_VALUE);
        mPrefsEditor.commit();
    }

    public static void saveReadValue(int value) {
        mPrefsEditor.putInt(CLICKABLE_AREA_TRIGGER_ACTION_READ, value);
        mPrefsEditor.commit();
    }

    public static int getReadValue() {
        return mSharedPreferences.getInt(CLICKABLE_AREA_TRIGGER_ACTION_READ, 0);
    }

    public static void removeReadValue() {
        mPrefsEditor.remove(CLICKABLE_AREA_TRIGGER_ACTION_READ);
        mPrefsEditor.commit();
    }


    public static void clearAll() {
        // Removes every key in this preferences file, then commits.
        mPrefsEditor.clear();
        mPrefsEditor.commit();
    }

}
