// Stands in for the Localytics SDK's manifest helper, on the platform's PackageManager.
package com.localytics.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

final class ManifestUtil {
    static void enableClassInManifest(Context context, Class<?> component) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    static boolean isServiceInManifest(Context context, String className) {
        for (ServiceInfo service : services(context)) {
            if (service.name.equals(className)) return true;
        }
        return false;
    }

    static boolean isServiceSubclassedInManifest(Context context, String className) {
        for (ServiceInfo service : services(context)) {
            try {
                if (Class.forName(className).isAssignableFrom(Class.forName(service.name))) return true;
            } catch (ClassNotFoundException ignored) {
            }
        }
        return false;
    }

    private static ServiceInfo[] services(Context context) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            return services == null ? new ServiceInfo[0] : services;
        } catch (PackageManager.NameNotFoundException e) {
            return new ServiceInfo[0];
        }
    }
}
