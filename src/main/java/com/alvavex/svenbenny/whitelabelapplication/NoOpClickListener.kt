/*
 * Shared dialog button listener whose click handler ignores every click it receives.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.DialogInterface

internal object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        // Does nothing intentionally
    }
}
