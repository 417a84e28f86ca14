/*
 * Relays an instance ID token refresh to PlotBackgroundService as gcm_refresh, which re-registers
 * the stored public key when both the key and a registrar exist.
 */
package com.calravik.retail.android;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.calravik.retail.android.internal.util.IntentNames;

public class SyncInstanceIDListenerService extends InstanceIDListenerService {
  @Override public void onTokenRefresh() {
    final String plotTokenRefreshAction = IntentNames.qualify(this, "plot.internal.gcm_refresh");
    final Intent serviceIntent = new Intent(this, PlotBackgroundService.class);
    serviceIntent.setAction(plotTokenRefreshAction);
    startService(serviceIntent);
  }
}
