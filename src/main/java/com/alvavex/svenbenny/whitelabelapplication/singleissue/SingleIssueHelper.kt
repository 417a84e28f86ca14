package com.alvavex.svenbenny.whitelabelapplication.singleissue

import android.app.Activity
import android.content.Context
import com.alvavex.svenbenny.whitelabelapplication.R
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback
import com.google.android.vending.licensing.StrictPolicy
import java.io.File

object SingleIssueHelper {
    private const val SINGLE_ISSUE_ASSET_PATH = "singleissue"

    fun checkGooglePlayLicense(activity: Activity, listener: LicenseCheckListener) {
        val checker = LicenseChecker(activity, StrictPolicy(), activity.getString(R.string.single_issue_public_key))
        checker.checkAccess(object : LicenseCheckerCallback {
            override fun allow(reason: Int) = listener.licenseCheckCompleted(reason)

            override fun dontAllow(reason: Int) = listener.licenseCheckCompleted(LicenseCheckListener.LICENCE_CHECK_APP_ERROR)

            override fun applicationError(errorCode: Int) = listener.licenseCheckCompleted(LicenseCheckListener.LICENCE_CHECK_APP_ERROR)
        })
    }

    fun getExpansionFilePath(context: Context): String? {
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        return File(context.obbDir, "main.$version.${context.packageName}.obb").path
    }

    fun isExpansionFilesDelivered(context: Context): Boolean = File(getExpansionFilePath(context)!!).exists()

    fun getExpansionFileSize(context: Context): Long = File(getExpansionFilePath(context)!!).length()

    fun getAmazonSingleIssueMibFromAssets(activity: Activity): String = activity.assets.list(SINGLE_ISSUE_ASSET_PATH)!!.first()

    interface LicenseCheckListener {
        fun licenseCheckCompleted(resultCode: Int)

        companion object {
            const val LICENCE_CHECK_APP_ERROR = -1
        }
    }
}
