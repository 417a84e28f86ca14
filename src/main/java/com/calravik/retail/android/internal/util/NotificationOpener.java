package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.FilterableNotification;

public final class NotificationOpener {
    public static void open(Context context, FilterableNotification notification) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) return;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("notification", notification);
        context.startActivity(intent);
    }
}
