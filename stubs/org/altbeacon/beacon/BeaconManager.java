// Stands in for the AltBeacon library's BeaconManager: keeps parsers and bound consumers; no Bluetooth scan runs, so nothing is ranged.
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
    }

    public void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
    }
}
