package com.calravik.retail.android.internal.service.beacon;

import java.util.List;

/**
 * Callback for beacon ranging.
 */
public interface BeaconRangeCallback {
  /**
   * Called when beacons have been found.
   * @param beacons the beacons that were found.
   */
  void onBeaconsRanged(List<BeaconIdentifier> beacons);
}
