// Stand-in for the Play APK expansion downloader library's helpers (not served here); its state strings are the app's.
package com.google.android.vending.expansion.downloader;

import java.util.Locale;

public class Helpers {
    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_DOWNLOADING:
                return com.alvavex.svenbenny.whitelabelapplication.R.string.state_downloading;
            case IDownloaderClient.STATE_COMPLETED:
                return com.alvavex.svenbenny.whitelabelapplication.R.string.state_completed;
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                return com.alvavex.svenbenny.whitelabelapplication.R.string.state_paused;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                return com.alvavex.svenbenny.whitelabelapplication.R.string.state_failed_unlicensed;
            default:
                return com.alvavex.svenbenny.whitelabelapplication.R.string.state_failed;
        }
    }

    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
    }

    public static String getTimeRemaining(long durationInMilliSeconds) {
        long minutes = durationInMilliSeconds / 60000;
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }

    public static String getSpeedString(float bytesPerMillisecond) {
        return String.format(Locale.US, "%.2f", bytesPerMillisecond * 1000 / 1024);
    }
}
