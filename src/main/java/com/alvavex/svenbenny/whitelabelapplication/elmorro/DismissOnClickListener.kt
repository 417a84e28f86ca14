/*
 * Dialog button listener that dismisses its dialog and logs, instead of propagating, any
 * IllegalArgumentException thrown by dismiss.
 */
package com.alvavex.svenbenny.whitelabelapplication.elmorro

import android.content.DialogInterface
import com.alvavex.svenbenny.mibkit.utils.LogUtils

internal class DismissOnClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        try {
            dialogInterface.dismiss()
        } catch (e: IllegalArgumentException) {
            LogUtils.e(ElMorroMigrator.LOG_TAG, "Unable to dismiss dialog", e)
        }

    }

    companion object {
        /**
         * One shared stateless instance, used as the OK button of the migration result dialog.
         */
        val instance = DismissOnClickListener()
    }
}
