/*
 * Logs a failed consent request with its throwable under the activity's log tag, exactly like
 * ConsentErrorHandler; nothing is rethrown or shown.
 */
package com.alvavex.svenbenny.whitelabelapplication

import com.alvavex.svenbenny.mibkit.utils.LogUtils
import rx.functions.Action1

object ConsentErrorLogger : Action1<Throwable> {
    override fun call(throwable: Throwable?) {
        LogUtils.e(
            WhiteLabelActivity.LOG_TAG,
            "Unable to get consent",
            throwable
        )
    }
}
