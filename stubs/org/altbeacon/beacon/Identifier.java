// Stands in for the AltBeacon library's beacon identifier (a UUID or number, kept as its normalised text).
package org.altbeacon.beacon;

public class Identifier {
    private final String value;

    private Identifier(String value) {
        this.value = value;
    }

    public static Identifier parse(String value) {
        return new Identifier(value.toLowerCase(java.util.Locale.US));
    }

    public int toInt() {
        return Integer.parseInt(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
