// Stands in for the AltBeacon library's Beacon: an iBeacon's UUID, major and minor.
package org.altbeacon.beacon;

public class Beacon {
    final Identifier id1;
    private final Identifier id2;
    private final Identifier id3;

    public Beacon(Identifier id1, Identifier id2, Identifier id3) {
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
    }

    public Identifier getId2() {
        return id2;
    }

    public Identifier getId3() {
        return id3;
    }
}
