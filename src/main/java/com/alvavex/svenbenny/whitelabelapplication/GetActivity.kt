/*
 * Finds the Activity behind a Context by following each ContextWrapper's base context, and returns
 * null once a context is not a ContextWrapper.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

class GetActivity() {
    companion object {
        fun getActivity(context: Context): Activity? {
            var mContext = context
            while (mContext is ContextWrapper) {
                if (mContext is Activity) {
                    return mContext
                }
                mContext = mContext.baseContext
            }
            return null
        }
    }
}
