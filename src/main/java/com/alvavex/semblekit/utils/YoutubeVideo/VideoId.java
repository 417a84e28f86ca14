/*
 * Tags an id as a video id. It adds nothing to YouTubeId.
 */
package com.alvavex.semblekit.utils.YoutubeVideo;

public class VideoId extends YouTubeId {
    public VideoId(String id) {
        super(id);
    }
}
