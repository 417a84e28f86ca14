/*
 * Carries a single pause flag, false by default.
 */
package com.alvavex.svenbenny.mibkit.events;

public class InlineVideoEvent {
    public boolean       mPause = false;
}
