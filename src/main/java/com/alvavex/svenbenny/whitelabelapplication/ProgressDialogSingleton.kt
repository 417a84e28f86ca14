/*
 * Keeps one lazily created holder for a non-cancellable progress dialog that shows the
 * library-check message; callers take it from getInstance, then pair show with dismiss.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.ProgressDialog

class ProgressDialogSingleton {
    private var dialog: ProgressDialog? = null
    fun show(activity: Activity) {
        // A dialog already on screen is kept, so repeated show calls never stack dialogs.
        if (dialog != null) {
            if (dialog!!.isShowing) {
                return
            }
        }
        dialog = ProgressDialog(activity)
        // Back presses and outside taps can't close it, so the caller must call dismiss.
        dialog!!.setCancelable(false)
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.setMessage(
            activity.resources.getString(
                R.string.library_check_revoke_dialog
            )
        )
        dialog!!.show()
    }

    fun dismiss() {
        if (dialog != null) {
            if (dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        }
    }

    companion object {
        private var mInstance: ProgressDialogSingleton? = null
        @Synchronized
        fun getInstance(): ProgressDialogSingleton {
                if (mInstance == null) {
                    mInstance = ProgressDialogSingleton()
                }
                return mInstance!!
            }
    }
}
