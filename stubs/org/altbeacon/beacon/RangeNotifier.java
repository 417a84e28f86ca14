// Stands in for the AltBeacon library's RangeNotifier.
package org.altbeacon.beacon;

public interface RangeNotifier {
}
