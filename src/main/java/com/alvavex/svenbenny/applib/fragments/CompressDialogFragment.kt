/*
 * Shows the progress of a compression in a ProgressDialog that the user cannot dismiss and that
 * carries the compress title string. The maximum is read from the arguments under MAX_KEY when the
 * dialog is built. Callers then update the bar with setProgress while the fragment is showing.
 */
package com.alvavex.svenbenny.applib.fragments

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import com.alvavex.svenbenny.applib.R

/**
 * @ClassName: CompressDialogFragment
 * @Description: a popup to show compress progress
 */
class CompressDialogFragment : DialogFragment() {
    init {
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val compressDialog = ProgressDialog(activity)
        val bundle = arguments
        if (bundle != null) {
            // A bundle without MAX_KEY yields 0 from getInt.
            compressDialog.max = bundle.getInt(MAX_KEY)

        }
        compressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        compressDialog.setTitle(R.string.compressProgressBarTitle)
        compressDialog.isIndeterminate = false
        compressDialog.setCancelable(false)
        compressDialog.setCanceledOnTouchOutside(false)
        return compressDialog
    }

    fun setProgress(progress: Int) {
        // The cast fails if the dialog has not been created yet, so calling order matters: show
        // the fragment first, then update it.
        val compressDialog = dialog as ProgressDialog
        compressDialog.progress = progress
    }

    companion object {
        val MAX_KEY = "max"
    }
}
