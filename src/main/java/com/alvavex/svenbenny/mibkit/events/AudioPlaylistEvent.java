/*
 * Carries a playlist command: an action string taken from the five constants, a media URI that may
 * be null, and a loop flag that defaults to false.
 */
package com.alvavex.svenbenny.mibkit.events;

import android.net.Uri;

public class AudioPlaylistEvent {
    public static final String ADD = "add";
    public static final String REMOVE = "remove";
    public static final String PLAY = "play";
    public static final String PAUSE = "pause";
    public static final String STOP = "stop";

    public Uri           mUri = null;
    public String        mAction = null;
    public boolean       mLoop = false;
}
