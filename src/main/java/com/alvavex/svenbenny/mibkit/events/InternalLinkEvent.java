/*
 * Carries a destination string for an internal link, null by default.
 */
package com.alvavex.svenbenny.mibkit.events;

public class InternalLinkEvent {

    public String  mDestination = null;
}
