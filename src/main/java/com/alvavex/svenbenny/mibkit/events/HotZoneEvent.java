/*
 * Carries an int zone number, which stays 0 unless the sender sets one.
 */
package com.alvavex.svenbenny.mibkit.events;

public class HotZoneEvent {
    public int       mZone = 0;
}
