/*
 * Handles the answer to a download alert. A positive click looks up the current product item in
 * IssueManager's list by the id and type of the ProductInfo in the alert's extras, starts its
 * download, and shows an interstitial ad when either ad flag is on. A negative click cancels the
 * dialog.
 */
package com.alvavex.svenbenny.whitelabelapplication.alert

import android.content.DialogInterface
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R

class DownloadAlertActivity : AlertActivity() {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            val product = mMessage!!.getParcelableExtra<ProductInfo>(PRODUCT_KEY, ProductInfo::class.java.classLoader)
            val info = IssueManager.getInstance()!!.productList.getProductItem(product!!.id, product.type)
            if (info != null) {

                IssueManager.getInstance()!!.startDownload(info)

                if (applicationContext.resources.getBoolean(R.bool.adcolony_enabled)) {
                    AlvaVexActivity.showAdsInterstitialAd()
                } else if (applicationContext.resources.getBoolean(R.bool.admarvel_enabled)) {
                    AlvaVexActivity.showAdsInterstitialAd()
                }
            }
            // Runs whether or not the item was found, so the activity still closes on older
            // Android versions.
            close()
        }
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.cancel()
        }
    }

    companion object {
        var PRODUCT_KEY = "product"
    }
}
