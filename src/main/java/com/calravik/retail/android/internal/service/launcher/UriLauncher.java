package com.calravik.retail.android.internal.service.launcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UriLauncher {
    private final Context context;

    public UriLauncher(Context context) {
        this.context = context;
    }

    public void launch(Uri uri) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
