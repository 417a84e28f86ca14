/*
 * Carries a double-tap position, which stays -1 unless the sender sets it.
 */
package com.alvavex.svenbenny.mibkit.events;

public class DoubleTapEvent {
    public int       mPosition = -1;
}
