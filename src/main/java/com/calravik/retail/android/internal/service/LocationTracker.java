/*
 * Tracked location state: fix and tracking flags, accuracy, and location updates.
 */
package com.calravik.retail.android.internal.service;

import android.location.Location;

public interface LocationTracker {
    boolean hasFix();
    boolean isTracking();

    double getAccuracy();

    void updateLocation(Location location);
}
