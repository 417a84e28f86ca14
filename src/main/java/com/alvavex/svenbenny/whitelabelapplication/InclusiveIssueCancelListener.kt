/*
 * Dialog button handler that cancels the dialog, whichever button was pressed.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.DialogInterface

object InclusiveIssueCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
