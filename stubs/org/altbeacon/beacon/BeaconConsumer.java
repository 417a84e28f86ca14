// Stands in for the AltBeacon library's BeaconConsumer (a client bound to the BeaconManager).
package org.altbeacon.beacon;

public interface BeaconConsumer {
    void onBeaconServiceConnect();
}
