/*
 * Carries a media id and an action string, both null until set.
 */
package com.alvavex.svenbenny.mibkit.events;

public class MediaEvent {
    public String        mMediaId = null;
    public String        mAction  = null;
}
