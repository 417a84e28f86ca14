/*
 * Storage of Geofence2 places keyed by string. It lists all places or only active ones, looks one
 * up, and gives an Optional distance from a Location. It also saves, sets the active flag,
 * refreshes, removes and clears.
 */
package com.calravik.retail.android.internal.service;

import android.location.Location;

import com.calravik.retail.android.internal.b.Geofence2;
import com.calravik.retail.android.internal.util.Optional;

import java.util.List;
import java.util.Set;

public interface PlaceStore {
    Set<Geofence2> getPlaces(boolean activeOnly);
    Optional<Geofence2> getPlace(String key);
    Optional<Double> getDistance(Location loc);
    void clearPlaces();
    void setPlaceActive(String key, boolean active);
    void savePlaces(List<Geofence2> places);
    void refreshPlaces();
    void removePlace(String key);
}
