/*
 * Storage of Beacon objects keyed by string: read all or one, save a list, set the active flag,
 * remove, clear and flush.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.b.Beacon;
import com.calravik.retail.android.internal.util.Optional;

import java.util.List;
import java.util.Set;

public interface BeaconStore {
    Set<Beacon> getAllBeacons();
    Optional<Beacon> getBeacons(String key);
    void clearBeacons();
    void setBeaconActive(String key, boolean active);
    void saveBeacons(List<Beacon> beacons);
    void flush();
    void removeBeacon(String key);
}
