/*
 * Detects, once at class load, which optional Google libraries are present: GCM, Firebase instance
 * id, location and advertising id. It then schedules or cancels one-off background tasks through
 * GcmNetworkManager. Both scheduling and cancelling first require GCM on the classpath, Play
 * services reporting SUCCESS on the device, and the task service declared in the manifest directly
 * or through a subclass. Otherwise scheduling logs why and returns, and cancelling returns
 * silently.
 */
package com.localytics.android;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;

class PlayServicesUtils {

    private static final boolean GCM_IN_CLASSPATH;
    private static final boolean FCM_IN_CLASSPATH;
    private static final boolean LOCATION_IN_CLASSPATH;
    private static final boolean ADVERTISING_IN_CLASSPATH;

    private static final String FORMAT_STRING_UNABLE_TO_SCHEDULE = "Unable to schedule task %s. Task failed due to %s";

    // Each optional Google library is detected by trying to load one of its classes
    static {
        boolean gcmFound = false;
        try {
            Class.forName("com.google.android.gms.gcm.GcmNetworkManager");
            gcmFound = true;
        } catch (Throwable e) {
        }
        GCM_IN_CLASSPATH = gcmFound;

        boolean fcmFound = false;
        try {
            Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            fcmFound = true;
        } catch (Throwable e) {
        }
        FCM_IN_CLASSPATH = fcmFound;

        boolean locationFound = false;
        try {
            Class.forName("com.google.android.gms.location.LocationServices");
            locationFound = true;
        } catch (Throwable e) {
        }
        LOCATION_IN_CLASSPATH = locationFound;

        boolean advertisingFound = false;
        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            advertisingFound = true;
        } catch (Throwable e) {
        }
        ADVERTISING_IN_CLASSPATH = advertisingFound;
    }

    static boolean isLocationAvailable() {
        return LOCATION_IN_CLASSPATH;
    }

    static boolean isGCMAvailable() {
        return GCM_IN_CLASSPATH;
    }

    static boolean isFCMAvailable() {
        return FCM_IN_CLASSPATH;
    }

    static boolean isAdvertisingAvailable() {
        return ADVERTISING_IN_CLASSPATH;
    }

    static void scheduleBackgroundTask(final Context context, final Class<? extends GcmTaskService> taskService,
            final String tag, final int networkType, final Bundle bundle) {

        // Runs before any availability check, so it happens even when scheduling is then
        // abandoned.
        ManifestUtil.enableClassInManifest(context, taskService);

        final boolean canUseGcm = canUseGCMNetworkManager(context);
        if (!canUseGcm || !isServiceInManifest(context, taskService)) {
            // When GCM is usable, the only remaining failure is the manifest check, which chooses
            // the message. For example, Play services missing on the device logs the GCM reason.
            final String formatString = canUseGcm ? "Service not found in manifest" : "GCM not imported or unavailable on this device.";
            Localytics.Log.e(String.format(FORMAT_STRING_UNABLE_TO_SCHEDULE, tag, formatString));
            return;
        }

        // The window lets the task run between 0 and 30 seconds after scheduling. updateCurrent
        // replaces a pending task with the same tag instead of adding a second one.
        final OneoffTask oneoffTask = new OneoffTask.Builder()
                .setService(taskService)
                .setExecutionWindow(0, 30)
                .setTag(tag)
                .setUpdateCurrent(true)
                .setRequiredNetwork(networkType)
                .setRequiresCharging(false)
                .setExtras(bundle)
                .build();

        GcmNetworkManager.getInstance(context).schedule(oneoffTask);
    }

    static void cancelBackgroundTask(final Context context, final String tag, final Class<? extends GcmTaskService> taskService) {
        // Uses the same checks as scheduling, so a task is only cancelled where one could have
        // been scheduled.
        if (!canUseGCMNetworkManager(context) || !isServiceInManifest(context, taskService)) {
            return;
        }

        GcmNetworkManager.getInstance(context).cancelTask(tag, taskService);
    }

    private static boolean canUseGCMNetworkManager(final Context context) {
        return GCM_IN_CLASSPATH && isPlayServicesAvailableOnDevice(context);
    }

    private static boolean isPlayServicesAvailableOnDevice(final Context context) {
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS counts as unavailable, including Play services that are
        // present but need an update.
        return googleApiAvailability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    private static boolean isServiceInManifest(final Context context, final Class taskService) {
        final String className = taskService.getCanonicalName();
        // Matches by canonical class name. A manifest entry for a subclass of the service also
        // passes.
        return ManifestUtil.isServiceInManifest(context, className)
                || ManifestUtil.isServiceSubclassedInManifest(context, className);
    }
}
