/*
 * Contract for measuring distance from an optional location and reporting accuracy.
 */
package com.calravik.retail.android.internal.service2;

import android.location.Location;

import com.calravik.retail.android.internal.util.Optional;

public interface LocationSource {

    double getDistanceFrom(Optional<Location> location);

    double getAccuracy();
}
