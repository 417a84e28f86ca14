/*
 * Carries a scrubber action string. The constants supply "on", "off" and "toggle" as values for
 * mAction.
 */
package com.alvavex.svenbenny.mibkit.events;

public class ScrubberEvent {
    public static final String OPEN   = "on";
    public static final String CLOSE  = "off";
    public static final String TOGGLE = "toggle";

    public String  mAction = null;
}
