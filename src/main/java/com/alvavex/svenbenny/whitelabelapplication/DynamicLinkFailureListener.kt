/*
 * Receives the failure of a dynamic-link lookup task and only logs the exception under the
 * activity's tag.
 */
package com.alvavex.svenbenny.whitelabelapplication

import com.google.android.gms.tasks.OnFailureListener
import com.alvavex.svenbenny.mibkit.utils.LogUtils

object DynamicLinkFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        LogUtils.e(WhiteLabelActivity.LOG_TAG, "getDynamicLink:onFailure", e)
    }
}
