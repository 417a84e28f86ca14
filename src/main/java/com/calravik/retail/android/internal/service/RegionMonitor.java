/*
 * Registers a listener under a string, to be told of BeaconIdentifier lists, plus a check for
 * monitoring.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.service.beacon.BeaconIdentifier;

import java.util.List;

public interface RegionMonitor {
    boolean isMonitoring();
    void register(String measurable, RegionListener listener);

    interface RegionListener {
        void onRegionsChanged(List<BeaconIdentifier> beacons);
    }
}
