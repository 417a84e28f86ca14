/*
 * Click listener that cancels its dialog, with one shared instance for use as a negative button.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments.issues

import android.content.DialogInterface

internal class CancelButtonListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.cancel()
    }

    companion object {
        val cancelListener = CancelButtonListener()
    }
}
