/*
 * Logs a failure to load categories for the preview dialog, as a shared Rx error callback
 * instance.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import com.alvavex.svenbenny.mibkit.utils.LogUtils
import rx.functions.Action1

internal class PreviewErrorHandler : Action1<Throwable> {

    override fun call(throwable: Throwable) {
        LogUtils.e(IssuePreviewFragment.LOG_TAG, "Unable to get categories", throwable)
    }

    companion object {

        val ERROR_HANDLER = PreviewErrorHandler()
    }
}
