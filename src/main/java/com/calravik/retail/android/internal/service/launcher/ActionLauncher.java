package com.calravik.retail.android.internal.service.launcher;

import android.content.Context;
import android.content.Intent;

public class ActionLauncher {
    private final Context context;

    public ActionLauncher(Context context) {
        this.context = context;
    }

    public void launch(String action) {
        context.startActivity(new Intent(action).setPackage(context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
