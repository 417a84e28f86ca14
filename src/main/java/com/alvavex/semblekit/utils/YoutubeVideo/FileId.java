/*
 * Tags an id as a file id. It adds nothing to YouTubeId.
 */
package com.alvavex.semblekit.utils.YoutubeVideo;

public class FileId extends YouTubeId {
    public FileId(String id) {
        super(id);
    }
}
