package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.content.Intent;

public final class IntentNames {
    public static String qualify(Context context, String name) {
        return context.getPackageName() + "." + name;
    }

    public static String getAction(Context context, String name) {
        return qualify(context, name);
    }

    public static int countReceivers(Context context) {
        Intent intent = new Intent(getAction(context, "plot.OpenNotification")).setPackage(context.getPackageName());
        return context.getPackageManager().queryBroadcastReceivers(intent, 0).size();
    }
}
