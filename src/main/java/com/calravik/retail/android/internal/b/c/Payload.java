/*
 * Immutable bundle of a geofence list with optional beacons, version, expiry, name, priority,
 * limit and enabled flag. The geofence list is a plain List while every other field is wrapped in
 * Optional. The constructor stores all eight arguments unchanged and the getters return them.
 */
package com.calravik.retail.android.internal.b.c;

import com.calravik.retail.android.internal.b.Beacon;
import com.calravik.retail.android.internal.b.Geofence2;
import com.calravik.retail.android.internal.util.Optional;

import java.util.List;

public class Payload
{
    private final List<Geofence2> geofences;
    private final Optional<Integer> version;
    private final Optional<List<Beacon>> beacons;
    private final Optional<Long> expiry;
    private final Optional<String> name;
    private final Optional<Integer> priority;
    private final Optional<Integer> limit;
    private final Optional<Boolean> enabled;

    /**
     * Eight positional arguments, of which version, priority and limit share the type
     * Optional<Integer>; mixing those three up still compiles, so callers must follow this order.
     */
    public Payload(List<Geofence2> geofences, Optional<Integer> version,
                   Optional<List<Beacon>> beacons, Optional<Long> expiry, Optional<String> name,
                   Optional<Integer> priority, Optional<Integer> limit,
                   Optional<Boolean> enabled) {

        this.geofences = geofences;

        this.version = version;
        this.beacons = beacons;

        this.expiry = expiry;
        this.name = name;
        this.priority = priority;
        this.limit = limit;
        this.enabled = enabled;
    }

    /**
     * Returns the list itself, so changes made through it reach this Payload.
     */
    public final List<Geofence2> getGeofences()
    {
        return geofences;
    }

    public final Optional<Integer> getVersion()
    {
        return version;
    }

    public final Optional<List<Beacon>> getBeacons()
    {
        return beacons;
    }

    public final Optional<Long> getExpiry()
    {
        return expiry;
    }

    public final Optional<String> getName()
    {
        return name;
    }

    public final Optional<Integer> getPriority()
    {
        return priority;
    }

    public final Optional<Integer> getLimit()
    {
        return limit;
    }

    public final Optional<Boolean> getEnabled()
    {
        return enabled;
    }

}
