/*
 * Starts a re-download of a product when a dialog button is clicked, then shows an interstitial ad
 * if either ad flag in the boolean resources is true.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.DialogInterface

import com.alvavex.svenbenny.applib.AlvaVexActivity

internal class ReDownloadClickListener(private val productInfo: ProductInfo?) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // A null product makes the click do nothing at all, including skipping the ad.
        if (productInfo != null) {
            IssueManager.instance!!.reDownload(productInfo)
            // Show an interstitial ad when either ad network is enabled
            if (ItemViewHelper.mContext!!.resources.getBoolean(R.bool.adcolony_enabled)
                    || ItemViewHelper.mContext!!.resources.getBoolean(R.bool.admarvel_enabled)) {
                AlvaVexActivity.showAdsInterstitialAd()
            }
        }
    }
}
