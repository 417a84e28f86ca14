/*
 * Forwards push messages from topic senders that carry a plot extra to PlotBackgroundService under
 * its gcm_service action. Every extra is copied, so the service reads the payload from plot. All
 * other messages are ignored.
 */
package com.calravik.retail.android;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.calravik.retail.android.internal.util.IntentNames;

public class SyncGcmListenerService extends GcmListenerService {
  @Override public void onMessageReceived(final String from, final Bundle data) {
    boolean isPlotNotification =
        from != null
            && from.startsWith("/topics/")
            && data != null
            && data.containsKey("plot");

    if (isPlotNotification) {
      final String plotMessageAction = IntentNames.qualify(this, "plot.internal.gcm_service");
      final Intent serviceIntent =
          new Intent(plotMessageAction, null, this, PlotBackgroundService.class);
      serviceIntent.setAction(plotMessageAction);
      serviceIntent.putExtras(data);

      startService(serviceIntent);
    }
  }
}
