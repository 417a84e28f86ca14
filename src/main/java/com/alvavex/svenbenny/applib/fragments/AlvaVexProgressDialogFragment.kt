/*
 * Wraps an AlvavexProgressDialog in a fragment that shows a horizontal, determinate progress bar
 * which the user cannot dismiss. The bar's maximum comes from the arguments bundle under MAX_KEY.
 * The caller then pushes updates through setProgress.
 */
package com.alvavex.svenbenny.applib.fragments

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import com.alvavex.svenbenny.applib.views.AlvavexProgressDialog

open class AlvaVexProgressDialogFragment :
    /**
     * Constructs a new empty dialog fragment.
     */
    DialogFragment() {
    init {
        // Set at construction so the fragment is non-cancelable before it is ever shown, which
        // blocks dismissal by the back key.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = activity as Context?
        val alvavexProgressDialog = AlvavexProgressDialog(context!!)
        val bundle = arguments
        if (bundle != null) {
            // Bundle.getInt returns 0 when MAX_KEY is absent. Without arguments the default
            // maximum of the dialog is kept.
            alvavexProgressDialog.max = bundle.getInt(MAX_KEY)
        }
        alvavexProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        alvavexProgressDialog.isIndeterminate = false
        alvavexProgressDialog.setCancelable(false)
        alvavexProgressDialog.setCanceledOnTouchOutside(false)
        return alvavexProgressDialog
    }

    fun setProgress(progress: Int) {
        // The cast needs onCreateDialog to have run already, so call this only once the fragment
        // has been shown.
        val selectionDialog = dialog as AlvavexProgressDialog
        selectionDialog.progress = progress
    }

    companion object {
        val MAX_KEY = "max"
    }
}
