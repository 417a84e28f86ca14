/*
 * Keeps the activity's view of the fulfillment service current. On connect it stores the binder
 * and bound flag, and on disconnect it clears them. If the service already has its app config,
 * only the options menu is rebuilt. Otherwise a one-shot listener waits for the config, copies the
 * ad identifiers and the interstitial frequency into the activity's static fields for each enabled
 * ad network, and then rebuilds the menu. A null config only shows a toast.
 */
package com.alvavex.svenbenny.applib

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.widget.Toast

import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig

/**
 * Callback when the fulfillment service is connected or disconnected.
 *
 * Handles state variables and GUI changes.
 */
class AlvaVexActivityMFulfillmentServiceConnectionClosure(private val activity: AlvaVexActivity) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        activity.mFulfillmentBinder = service as FulfillmentService.FulfillmentBinder
        activity.isFulfillmentServiceBound = true

        // When the config is already present, only the menu needs rebuilding, so no listener is
        // registered.
        if (activity.mFulfillmentBinder!!.service.isAppConfigReceived) {
            activity.invalidateOptionsMenu()
            return
        }

        activity.mFulfillmentBinder!!.service.addAppConfigRequestListener(object : Listeners.AppConfigRequestListener {
            override fun onResult(appConfig: AppConfig?) {
                // The listener unregisters itself before the null check, so it handles exactly one
                // result, including a failed fetch.
                activity.mFulfillmentBinder!!.service.removeAppConfigRequestListener(this)

                if (appConfig == null) {
                    Toast.makeText(
                            activity.applicationContext,
                            R.string.unable_to_fetch_appconfig,
                            Toast.LENGTH_LONG
                    ).show()

                    return
                }

                // Each network's settings are applied only if it is enabled and both of its
                // identifiers are non-null. Otherwise the static fields keep their earlier values.
                if (activity.mAdColonyEnabled) {
                    if ((appConfig.adColonyAppId != null && appConfig.adColonyZoneId != null)) {
                        activity.initAdColonyInterstitialAd(
                                appConfig.adColonyAppId,
                                appConfig.adColonyZoneId
                        )

                        AlvaVexActivity.mAdColonyAppId = appConfig.adColonyAppId
                        AlvaVexActivity.mAdColonyZoneId = appConfig.adColonyZoneId
                    }
                }

                if (activity.mAdMarvelEnabled) {
                    if ((appConfig.adMarvelPartnerId != null && appConfig.adMarvelInterstitialSiteId != null)) {
                        activity.initAdMarvelInterstitialAd()

                        AlvaVexActivity.mAdMarvelPartnerId = appConfig.adMarvelPartnerId
                        AlvaVexActivity.mAdMarvelInterstitialSiteID = appConfig.adMarvelInterstitialSiteId
                    }
                }

                // Frequency is stored whenever either network is enabled, even if that network's
                // identifiers were missing above.
                if ((activity.mAdColonyEnabled || activity.mAdMarvelEnabled) && appConfig.interstitialFrequency != null) {
                    AlvaVexActivity.mInterstitialFrequency = appConfig.interstitialFrequency!!.toInt()
                }

                activity.invalidateOptionsMenu()
            }
        })
    }

    override fun onServiceDisconnected(name: ComponentName) {
        // Undoes what onServiceConnected set.
        activity.mFulfillmentBinder = null
        activity.isFulfillmentServiceBound = false
    }
}
