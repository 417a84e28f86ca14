/*
 * Carries one int value set at construction. The field is also public, so it can be reassigned
 * later.
 */
package com.alvavex.svenbenny.mibkit.events;

public class MediaVideoEvent {
    public int mVideoEnable;

    public MediaVideoEvent(int videoEnable) {
        mVideoEnable = videoEnable;
    }

    public int getVideoEnable() {
        return mVideoEnable;
    }
}
