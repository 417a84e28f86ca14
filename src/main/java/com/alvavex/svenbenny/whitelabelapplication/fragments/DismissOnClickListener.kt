/*
 * Dialog button listener that dismisses its own dialog; the private constructor leaves the
 * companion's dismissListener as the only instance.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.content.DialogInterface

/**
 * onclick listener for ok button on dismissing dialogs
 */
internal class DismissOnClickListener private constructor() : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    companion object {

        val dismissListener = DismissOnClickListener()
    }
}
