/*
 * Logs any error raised while getting consent under the activity's log tag and swallows it, so the
 * consent stream's failure never reaches the user.
 */
package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.mibkit.utils.LogUtils
import rx.functions.Action1

object ConsentErrorHandler : Action1<Throwable> {
    override fun call(t: Throwable?) {
        LogUtils.e(WhiteLabelActivity.LOG_TAG, "Unable to get consent", t)
    }

}
