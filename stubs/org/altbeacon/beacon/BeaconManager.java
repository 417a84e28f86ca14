// Stands in for the AltBeacon library's BeaconManager, as a device with no Bluetooth radio: ranging reports the beacons a test placed with placeBeacon.
package org.altbeacon.beacon;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BeaconManager {
    private static BeaconManager instance;
    private final List<BeaconParser> parsers = new ArrayList<>();
    private final List<Beacon> placed = new ArrayList<>();
    final Set<BeaconConsumer> consumers = new HashSet<>();
    RangeNotifier rangeNotifier;

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) instance = new BeaconManager();
        return instance;
    }

    public List<BeaconParser> getBeaconParsers() {
        return parsers;
    }

    public void bind(BeaconConsumer consumer) {
        consumers.add(consumer);
        consumer.onBeaconServiceConnect();
    }

    public void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    /** Puts a beacon in range of this device. */
    public synchronized void placeBeacon(Beacon beacon) {
        placed.add(beacon);
    }

    public synchronized void startRangingBeaconsInRegion(Region region) throws RemoteException {
        List<Beacon> inRegion = new ArrayList<>();
        for (Beacon b : placed) {
            if (region.id1 == null || region.id1.toString().equals(b.id1.toString())) inRegion.add(b);
        }
        if (rangeNotifier != null) rangeNotifier.didRangeBeaconsInRegion(inRegion, region);
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
    }
}
