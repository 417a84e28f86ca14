// Stands in for the AltBeacon library's BeaconParser: keeps the layout it was given.
package org.altbeacon.beacon;

public class BeaconParser {
    String layout;

    public BeaconParser setBeaconLayout(String layout) {
        this.layout = layout;
        return this;
    }
}
