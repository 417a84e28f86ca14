/*
 * Reacts to the fulfillment service delivering the app configuration. It hands the config to the
 * activity and unregisters itself. A missing config closes progress, shows a toast and may start
 * the single-issue flow. A present config is applied: rating prompt, folder-section flag, RSS feed
 * or social-login logout state, menu refresh, download checks, analytics, live windows, start-in
 * logic and logout preferences. Both paths close the progress dialog and unlock screen
 * orientation.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.widget.Toast
import com.alvavex.svenbenny.serviceplus.Listeners
import com.alvavex.svenbenny.serviceplus.pojos.AppConfig

class WhiteLabelActivityMFulfillmentServiceConnectionOnServiceConnectedAppConfigClosure(private val activity: WhiteLabelActivity) : Listeners.AppConfigRequestListener {

    override fun onResult(appConfig: AppConfig?) {
        activity.appConfigReceived(appConfig)
        // Unregistering right away means later config deliveries won't re-run this setup;
        // mFulfillmentBinder must be bound here or this throws.
        activity.mFulfillmentBinder!!.service.removeAppConfigRequestListener(this)
        if (appConfig == null) {
            if (activity.progressDialog != null) {
                if (activity.progressDialog!!.isShowing) {
                    activity.progressDialog!!.dismiss()
                    activity.unlockScreenOrientation()
                }
            }
            Toast.makeText(
                activity.applicationContext,
                R.string.unable_to_fetch_appconfig,
                Toast.LENGTH_LONG
            )
                .show()
            val context: Context = activity.applicationContext
            // Apps flagged to show at every launch skip the start-in check entirely when the fetch
            // fails; other apps still run the single-issue check without a config.
            if (!context.resources
                    .getBoolean(R.bool.should_show_at_every_launch)) {
                activity.checkSingleIssueForStartIn()
            }
            return
        }

        activity.checkRateReviewPop(appConfig)

        // Read from the service rather than the argument and asserted non-null, so the service
        // must already hold its own config at this point.
        val mAppConfig = activity.mFulfillmentBinder!!.service.mAppConfig!!

        activity.saveFolderSectionEnabledState(mAppConfig.isFolderSectionEnabled)

        WhiteLabelActivity.isRSSFeedEnabled = appConfig.isRssFeedEnabled
        // The static flag is set before the branch; with RSS on, the social-login logout check is
        // skipped.
        if (WhiteLabelActivity.isRSSFeedEnabled) {
            activity.showRSSFeed()
            activity.isRSSFeedURL = appConfig.rssFeedUrl
        } else {
            if (activity.resources.getBoolean(R.bool.fcm_json_enabled)) {
                if (activity.resources.getBoolean(R.bool.brand_enable_social_sign_in)) {
                    if (activity.resources.getBoolean(R.bool.enable_facebook_sign_in) ||
                        activity.resources.getBoolean(R.bool.enable_google_sign_in) ||
                        activity.resources.getBoolean(R.bool.enable_twitter_sign_in)
                    ) {
                        val fireBaseUser = activity.fireBaseAuth.currentUser
                        if (fireBaseUser != null) {
                            activity.showLogout()
                        }
                    }
                }
            }
        }
        activity.invalidateOptionsMenu()

        activity.checkPendingDownloadComplete()
        activity.checkForDownloadedMibs()

        activity.initAnalytics()
        activity.showLiveWindows()

        val context: Context = activity.applicationContext
        // Every-launch apps run checkStartIn unless they are single-issue Amazon or Google builds,
        // which skip it here; other apps use the single-issue check instead.
        if (context.resources
                .getBoolean(R.bool.should_show_at_every_launch)) {
            if (!WhiteLabelActivity.isSingleIssueAppAmazon && !WhiteLabelActivity.isSingleIssueAppGoogle) {
                activity.checkStartIn()
            }
        } else {
            activity.checkSingleIssueForStartIn()
        }

        if (activity.mFulfillmentBinder!!.service.mAppConfig != null) {
            activity.mLogoutPreferences!!
                .saveLogoutEnabled(activity.mFulfillmentBinder!!
                    .service.mAppConfig!!
                    .isLogoutEnabled)
            activity.mLogoutPreferences!!
                .saveLogoutType(activity.mFulfillmentBinder!!
                    .service.mAppConfig!!
                    .logoutType)
        }

        if (activity.progressDialog != null) {
            if (activity.progressDialog!!.isShowing) {
                activity.progressDialog!!.dismiss()
                activity.unlockScreenOrientation()
            }
        }
    }
}
