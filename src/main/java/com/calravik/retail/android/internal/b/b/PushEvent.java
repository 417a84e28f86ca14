/*
 * Value object for a push update that lists geofence and beacon notifications and the ids of
 * deleted ones, each list wrapped in Optional, plus a public token. The token takes part in equals
 * and toString but has no getter. equals compares all five fields; toString formats them with
 * String.format, so each Optional prints through its own toString.
 */
package com.calravik.retail.android.internal.b.b;

import com.calravik.retail.android.internal.b.Beacon;
import com.calravik.retail.android.internal.b.Geofence2;
import com.calravik.retail.android.internal.util.Optional;

import java.util.List;

public class PushEvent {

    private final String publicToken;
    private final Optional<List<Geofence2>> geofenceNotifications;
    private final Optional<List<Beacon>> beaconNotifications;
    private final Optional<List<String>> deletedGeofenceNotifications;
    private final Optional<List<String>> deletedBeaconNotifications;

    /**
     * Arguments are stored as given; nothing is checked or copied.
     */
    public PushEvent(String _publicToken, Optional<List<Geofence2>> _geofenceNotifications,
                     Optional<List<Beacon>> _beaconNotifications, Optional<List<String>> _deletedGeofenceNotifications,
                     Optional<List<String>> _deletedBeaconNotifications) {
        publicToken = _publicToken;
        geofenceNotifications = _geofenceNotifications;
        beaconNotifications = _beaconNotifications;
        deletedGeofenceNotifications = _deletedGeofenceNotifications;
        deletedBeaconNotifications = _deletedBeaconNotifications;
    }

    public final Optional<List<Geofence2>> getGeofenceNotifications() {
        return geofenceNotifications;
    }

    public final Optional<List<Beacon>> getBeaconNotifications() {
        return beaconNotifications;
    }

    public final Optional<List<String>> getDeletedGeofenceNotifications() {
        return deletedGeofenceNotifications;
    }

    public final Optional<List<String>> getDeletedBeaconNotifications() {
        return deletedBeaconNotifications;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PushEvent pushEvent = (PushEvent) o;

        // publicToken is dereferenced directly, so equals throws NullPointerException when this
        // object's token is null; the other fields are compared null-safely.
        if (!publicToken.equals(pushEvent.publicToken)) return false;
        // A null field matches only a null field; otherwise Optional.equals decides.
        if (geofenceNotifications != null ? !geofenceNotifications.equals(pushEvent.geofenceNotifications) : pushEvent.geofenceNotifications != null)
            return false;
        if (beaconNotifications != null ? !beaconNotifications.equals(pushEvent.beaconNotifications) : pushEvent.beaconNotifications != null)
            return false;
        if (deletedGeofenceNotifications != null ? !deletedGeofenceNotifications.equals(pushEvent.deletedGeofenceNotifications) : pushEvent.deletedGeofenceNotifications != null)
            return false;
        // The same null-tolerant test for the last field, negated so that a match yields true.
        return !(deletedBeaconNotifications != null ? !deletedBeaconNotifications.equals(pushEvent.deletedBeaconNotifications) : pushEvent.deletedBeaconNotifications != null);

    }

    @Override
    public String toString() {
        // The five %s slots are filled in argument order; any null field prints as null.
        String fmt = "PushEvent(publicToken = %s, geofenceNotifications = %s, beaconNotifications = %s, " +
                "deletedGeofenceNotifications = %s, deletedBeaconNotifications = %s";
        return String.format(fmt, publicToken, geofenceNotifications,
                beaconNotifications, deletedGeofenceNotifications, deletedBeaconNotifications);
    }

}
