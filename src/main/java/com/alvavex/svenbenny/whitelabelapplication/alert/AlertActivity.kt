/*
 * Shows a two-button alert dialog built from an AlertActivityInfo passed in the launching intent,
 * and keeps the activity alive only while that dialog is up. Subclasses supply onClick for both
 * buttons and call close() after handling a positive click. The activity finishes through the
 * dismiss listener on API 17 and above, or through the cancel listener and close() on older
 * versions.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import com.alvavex.svenbenny.mibkit.utils.LogUtils

abstract class AlertActivity : AppCompatActivity(), DialogInterface.OnClickListener {
    protected var mMessage: AlertActivityInfo? = null
    private var mDialog: AlertDialog? = null

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read under MESSAGE_NAME, the same key AlertActivityInfo.Builder.show uses; a launch
        // without it finishes at once.
        mMessage = intent.getParcelableExtra(MESSAGE_NAME)
        if (mMessage == null) {
            LogUtils.w(LOG_TAG, "Started with no message")
            finish()
            return
        }
        val builder = AlertDialog.Builder(this).setTitle(mMessage!!.title).setMessage(mMessage!!.message).setPositiveButton(mMessage!!.positiveButton, this).setNegativeButton(mMessage!!.negativeButton, this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setOnDismissListener { if (mDialog != null) finish() }
        } else {
            builder.setOnCancelListener { finish() }
        }
        mDialog = builder.show()
    }

    protected override fun onDestroy() {
        if (mDialog != null && mDialog!!.isShowing) {
            // Cleared before dismissing so the dismiss listener does not call finish()
            val tempdialog = mDialog
            mDialog = null
            tempdialog!!.dismiss()
        }
        super.onDestroy()
    }

    protected fun close() {
        // On API 17 and above, the dialog dismisses itself after a button click, and its dismiss
        // listener already finishes the activity, so only older versions need this explicit
        // finish.
        if (!isFinishing && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 && mDialog != null) {
            finish()
        }
    }

    companion object {
        private val LOG_TAG = "AlertActivity"
        var MESSAGE_NAME = "message"
    }
}
