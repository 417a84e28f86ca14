/*
 * Keeps one referrer string in a private SharedPreferences file, behind a shared object.
 * getInstance must run first: it loads the preferences and one editor, which every writer reuses
 * and commits synchronously.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.content.SharedPreferences

object CampaignMeasurementPreferences {

    private var mPrefsEditor: SharedPreferences.Editor? = null

    val PREFERENCE_FILE = "CampaignMeasurementPreferences"
    val REFERRER_NAME = "referrer_name"

    //Make sure that getInstance() method is called at least once per session to avoid NullPointerExeptions
    private var mSharedPreferences: SharedPreferences? = null

    val referrer: String
        get() {
            // Gives an empty string when no referrer was saved, and throws if getInstance has not
            // run.
            return mSharedPreferences!!.getString(REFERRER_NAME, "")
        }

    fun getInstance(context: Context) {
        // Only the first call takes effect; later calls keep the existing preferences and editor.
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
            mPrefsEditor = mSharedPreferences!!.edit()
        }
    }

    fun saveReferrer(referrer: String) {
        mPrefsEditor!!.putString(REFERRER_NAME, referrer)
        mPrefsEditor!!.commit()
    }

    fun removeReferrer() {
        mPrefsEditor!!.remove(REFERRER_NAME)
        mPrefsEditor!!.commit()
    }

    fun clearAll() {
        mPrefsEditor!!.clear()
        mPrefsEditor!!.commit()
    }
}
