/*
 * Serves region-monitor requests by ranging beacons. Without beacon support it answers the
 * listener at once with an empty list; otherwise it ranges the given UUID through the shared
 * BeaconSupport instance and forwards the found identifiers unchanged.
 */
package com.calravik.retail.android.internal.service.beacon;

import android.content.Context;

import com.calravik.retail.android.internal.service.RegionMonitor;

import java.util.Collections;
import java.util.List;

public class BeaconRangingProvider implements RegionMonitor {
  private final Context context;

  public BeaconRangingProvider(Context context) {
    this.context = context;
  }

  @Override
  public final void register(String uuid, final RegionListener listener) {
    if (!isMonitoring()) {
      listener.onRegionsChanged(Collections.<BeaconIdentifier>emptyList());
      return;
    }
    // getInstance does not throw here because support was just confirmed by isMonitoring.
    BeaconSupport.getInstance(context).rangeBeacons(uuid, new BeaconRangeCallback() {
      @Override
      public final void onBeaconsRanged(List<BeaconIdentifier> beacons) {
        listener.onRegionsChanged(beacons);
      }
    });
  }

  @Override
  public final boolean isMonitoring() {
    return BeaconSupport.isSupported(context);
  }
}
