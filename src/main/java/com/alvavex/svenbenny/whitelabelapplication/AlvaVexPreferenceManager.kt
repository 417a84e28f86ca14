/*
 * Stores one integer under a fixed key in a private SharedPreferences file. getProcessId returns 0
 * when the key was never written, and saveProcessId writes the value and commits it synchronously.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.content.SharedPreferences

class AlvaVexPreferenceManager (context: Context?) {

    private var mContext: Context? = null
    private var mSharedPreferences: SharedPreferences? = null
    private var mEditor: SharedPreferences.Editor? = null

    /**
     * With a null context, the preferences and the editor both stay null. The single editor made
     * here is reused for every save.
     */
    init {
        mContext = context
        mSharedPreferences = mContext?.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        mEditor = mSharedPreferences?.edit()
    }

    fun getProcessId(): Int? {
        // The contains check returns 0 for a missing key, the same value the getInt default would
        // give.
        if (!mSharedPreferences!!.contains(PREFS_PROCESS_ID)) {
            return 0
        }
        return mSharedPreferences?.getInt(PREFS_PROCESS_ID, 0)
    }

    fun saveProcessId(processId: Int?) {
        // processId must be non-null; the !! throws on null before anything is written.
        mEditor?.putInt(PREFS_PROCESS_ID, processId!!)
        mEditor?.commit()
    }

    companion object {
        private val PREFS_FILE = "AlvaVexPreferenceManager";
        private const val PREFS_PROCESS_ID = "process_id";
    }
}
