// Stands in for GCM Network Manager: runs a scheduled task by starting its service with the task's tag and extras.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GcmNetworkManager {
    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context.getApplicationContext());
    }

    public void schedule(Task task) {
        Intent intent = new Intent("com.google.android.gms.gcm.ACTION_TASK_READY").setClass(context, task.service).putExtra("tag", task.tag);
        if (task.extras != null) intent.putExtras(task.extras);
        context.startService(intent);
    }

    public void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        context.stopService(new Intent(context, service));
    }
}
