package com.alvavex.svenbenny.applib.views

import android.app.ProgressDialog
import android.content.Context

/**
 * The progress dialog of the app's long-running steps.
 */
class AlvavexProgressDialog(context: Context) : ProgressDialog(context)
