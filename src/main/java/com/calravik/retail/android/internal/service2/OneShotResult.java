package com.calravik.retail.android.internal.service2;

import android.location.Location;

import com.calravik.retail.android.internal.service.beacon.BeaconIdentifier;
import com.calravik.retail.android.internal.util.Optional;

import java.util.List;

/**
 * A one-shot result that notifies its listener once both the location and the geofences have been set.
 */
final class OneShotResult {

    /**
     * Package-visible so code setting location can synchronize on the same lock.
     */
    final Object lock = new Object();

    /**
     * Null means not yet set. An empty Optional counts as set without a location.
     */
    Optional<Location> location;
    private List<BeaconIdentifier> geofences;
    private final ResultListener listener;
    private boolean called = false;

    public OneShotResult(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Callers must hold lock. Any further call after the listener fired throws.
     */
    void notifyIfReady() {
        if (called) {
            throw new IllegalStateException("Callback already called");
        }

        // Fires only once both parts are non-null. An empty geofence list still counts.
        if (location != null && geofences != null) {
            called = true;
            listener.onResult(location, geofences);
        }
    }

    /**
     * Stores the reported geofences and notifies the listener when the location is set as well.
     *
     * @param geofences_ Reported geofences.
     */
    public final void setResults(List<BeaconIdentifier> geofences_) {
        synchronized (lock) {
            this.geofences = geofences_;
            notifyIfReady();
        }
    }

    interface ResultListener {
        void onResult(Optional<Location> location, List<BeaconIdentifier> geofences);
    }
}
