/*
 * Wraps an id string that is set once at construction. Because the constructor is package-private,
 * subclasses must live in this package.
 */
package com.alvavex.semblekit.utils.YoutubeVideo;

public abstract class YouTubeId {
    private String mId;

    YouTubeId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
