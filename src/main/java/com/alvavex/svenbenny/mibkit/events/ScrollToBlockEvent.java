/*
 * Carries a position, a block id and an action. The position defaults to -1 and the strings to
 * null.
 */
package com.alvavex.svenbenny.mibkit.events;

public class ScrollToBlockEvent {
    public int       mPosition = -1;
    public String    mBlockID  = null;

    public String    mAction  = null;
}
