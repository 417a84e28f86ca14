/*
 * Click listener that closes the AlertDialog it was given, whatever view was clicked.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import android.app.AlertDialog
import android.view.View

internal class DismissClickListener(private val dialog: AlertDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
