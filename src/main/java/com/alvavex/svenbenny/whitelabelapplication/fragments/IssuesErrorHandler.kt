/*
 * Logs a failure to load categories under IssuesFragment's tag, as a shared Rx error callback
 * instance.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import com.alvavex.svenbenny.mibkit.utils.LogUtils
import rx.functions.Action1

internal class IssuesErrorHandler : Action1<Throwable> {

    override fun call(throwable: Throwable) {
        LogUtils.e(IssuesFragment.LOG_TAG, "Unable to get categories", throwable)
    }

    companion object {

        val ERROR_HANDLER = IssuesErrorHandler()
    }
}
