/*
 * Handles the rating dialog's negative button: clears AppRater's showing flag, then closes the
 * dialog.
 */
package com.alvavex.svenbenny.applib.apprater

import android.content.DialogInterface

/**
 * Dismiss listener for the popup.
 */
object PopUpDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        AppRater.isPopUpShowing = false
        dialog.dismiss()
    }
}
