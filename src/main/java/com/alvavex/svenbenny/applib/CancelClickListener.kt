package com.alvavex.svenbenny.applib

import android.content.DialogInterface

/**
 * Cancels the dialog when the button is clicked.
 */
internal object CancelClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // cancel() is used rather than dismiss(), so any cancel listener on the dialog also runs.
        dialog.cancel()
    }
}
