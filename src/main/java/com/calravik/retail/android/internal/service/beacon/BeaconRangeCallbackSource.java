package com.calravik.retail.android.internal.service.beacon;

/**
 * Interface to range for beacons.
 */
public interface BeaconRangeCallbackSource {
  /**
   * Ranges for beacons with the specified uuid.
   * @param uuid the uuid of the beacons to monitor for
   * @param callback this callback will contain the beacons found. Most likely it is run on a background thread.
   */
  void rangeBeacons(String uuid, BeaconRangeCallback callback);
}
