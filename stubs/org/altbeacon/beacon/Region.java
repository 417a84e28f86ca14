// Stands in for the AltBeacon library's Region (a unique id and up to three identifiers).
package org.altbeacon.beacon;

public class Region {
    final String uniqueId;
    final Identifier id1;
    final Identifier id2;
    final Identifier id3;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        this.uniqueId = uniqueId;
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
    }
}
