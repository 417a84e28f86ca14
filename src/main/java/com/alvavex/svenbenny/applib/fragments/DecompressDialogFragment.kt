/*
 * Shows decompression progress in a ProgressDialog with a horizontal bar and the decompress title.
 * The dialog ignores the back key and outside touches. Its maximum comes from MAX_KEY in the
 * arguments, and progress is pushed in later through setProgress.
 */
package com.alvavex.svenbenny.applib.fragments

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import com.alvavex.svenbenny.applib.R

class DecompressDialogFragment :
/**
 * Constructs a new empty dialog fragment.
 */
    DialogFragment() {
    init {
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val selectionDialog = ProgressDialog(activity)
        val bundle = arguments
        if (bundle != null) {
            // Without MAX_KEY, getInt yields 0.
            selectionDialog.max = bundle.getInt(MAX_KEY)
        }
        selectionDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        selectionDialog.setTitle(R.string.decompressProgressBarTitle)
        selectionDialog.isIndeterminate = false
        selectionDialog.setCancelable(false)
        selectionDialog.setCanceledOnTouchOutside(false)
        return selectionDialog
    }

    fun setProgress(progress: Int) {
        // Valid only after the dialog exists, that is, once the fragment has been shown.
        val selectionDialog = dialog as ProgressDialog
        selectionDialog.progress = progress
    }

    companion object {
        val MAX_KEY = "max"
    }
}
