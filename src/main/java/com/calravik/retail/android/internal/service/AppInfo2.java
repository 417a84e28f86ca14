package com.calravik.retail.android.internal.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.calravik.retail.android.GeotriggerHandler;
import com.calravik.retail.android.NotificationFilter;
import com.calravik.retail.android.Plot;
import com.calravik.retail.android.internal.util.IntentNames;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

public class AppInfo2 {
    private final Context context;

    public AppInfo2(Context context) {
        this.context = context;
    }

    public Optional<Class<?>> findImplementation(Class<?> base) {
        try {
            ServiceInfo[] services = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            for (int i = 0; services != null && i < services.length; i++) {
                Class<?> service = Class.forName(services[i].name);
                if (base.isAssignableFrom(service)) return new Present<Class<?>>(service);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException ignored) {
        }
        return Optionals.empty();
    }

    public String getAppName() {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }

    public String getPlatform() {
        return "android";
    }

    public String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getFramework() {
        return "native";
    }

    public String getFrameworkVersion() {
        return Plot.getVersion();
    }

    public String getHardwareManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getHardwareModel() {
        return Build.MODEL;
    }

    public boolean hasNotificationFilter() {
        return findImplementation(NotificationFilter.class).isPresent();
    }

    public boolean hasCustomNotificationHandler() {
        return IntentNames.countReceivers(context) > 0;
    }

    public boolean hasCustomGeotriggerHandler() {
        return findImplementation(GeotriggerHandler.class).isPresent();
    }
}
