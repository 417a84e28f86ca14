/*
 * Location request answered through a callback with an Optional Location, plus a flag for whether
 * locating is under way.
 */
package com.calravik.retail.android.internal.service;

import android.location.Location;

import com.calravik.retail.android.internal.util.Optional;

public interface LocationProvider {
    void requestLocationUpdate(LocationCallback callback);
    boolean isLocating();

    interface LocationCallback {
        void onLocationResult(Optional<Location> location);
    }
}
