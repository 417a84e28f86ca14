package com.calravik.retail.android.internal.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.calravik.retail.android.PlotBackgroundService;

public final class DebugLogSupport {
    public static boolean isDebugEnabled(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getServiceInfo(
                    new ComponentName(context, PlotBackgroundService.class), PackageManager.GET_META_DATA).metaData;
            return metaData != null && metaData.getBoolean("debug");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getProviderAuthority(Context context) {
        return context.getPackageName() + ".plot.debuglog";
    }

    public static boolean hasProvider(Context context) {
        return context.getPackageManager().resolveContentProvider(getProviderAuthority(context), 0) != null;
    }
}
