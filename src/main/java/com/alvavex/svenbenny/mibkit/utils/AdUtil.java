/*
 * Shows a rewarded video ad after a delay read from LoginPreferences, then again after the same
 * delay each time an ad is closed, so ads keep cycling until destroy cancels the timer. showAd
 * restarts the shared static Timer, whose task posts to the static Handler. The Handler's job
 * loads a rewarded ad and shows it once it has loaded, and closing the ad calls showAd again.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.os.Handler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.alvavex.svenbenny.mibkit.R;

import java.util.Timer;
import java.util.TimerTask;

public class AdUtil {

    private static RewardedVideoAd rewardedVideoAd;

    private static Timer timer = null;
    private static Handler handler = null;

    static {
        timer = new Timer();
        // new Handler() binds to the looper of the thread that first initialises this class, so
        // the ad loads run on that thread.
        handler = new Handler();
    }

    private static void ShowRewardedAds(final Activity activity) {

        // The instance is fetched afresh on every run and given a new listener before loadAd.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                // The ad is shown as soon as it finishes loading; a load failure is ignored, which
                // also ends the cycle because no close callback follows.
                if (rewardedVideoAd.isLoaded()) {
                    rewardedVideoAd.show();
                }
            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdClosed() {
                // Closing the ad schedules the next one.
                showAd(activity);
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {

            }


            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {

            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        });
        rewardedVideoAd.loadAd(activity.getResources().getString(R.string.rewarded_adMob_ad_unit_id), new AdRequest.Builder().build());
    }

    public static void destroy(Activity activity) {
        // Cancelling and nulling the timer stops any pending ad; a later showAd creates a new
        // timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(activity);
        }
    }

    public static void showAd(final Activity activity) {

        // Any earlier pending ad is cancelled, so calling showAd twice in a row still leaves only
        // one ad scheduled.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                //Show AdMobAds
                handler.post(() -> AdUtil.ShowRewardedAds(activity));
            }
        };

        LoginPreferences preferences =  new LoginPreferences(activity.getApplicationContext());
        // The delay is the preference value in seconds: a count of 30 schedules the ad 30000 ms
        // later.
        timer.schedule(timerTask,preferences.getAdFrequencyCount()* 1000);
    }




}
