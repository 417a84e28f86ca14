// Stand-in for the Play APK expansion downloader library (not served here): Play's licence check always refuses, so a
// download never starts and a connected client hears that it is unlicensed.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Messenger;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        File obb = new File(context.getObbDir(), "main." + version + "." + context.getPackageName() + ".obb");
        return obb.exists() ? NO_DOWNLOAD_REQUIRED : LVL_CHECK_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, Class<?> downloaderService) {
        return new IStub() {
            private final Messenger mMessenger = new Messenger(new Handler());

            public Messenger getMessenger() {
                return mMessenger;
            }

            public void connect(Context c) {
                client.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_UNLICENSED);
            }

            public void disconnect(Context c) {
            }
        };
    }
}
