package com.alvavex.semblekit.utils.ytvideo;

public class VideoMeta {
    private final String mVideoId;
    private final String mTitle;

    VideoMeta(String videoId, String title) {
        mVideoId = videoId;
        mTitle = title;
    }

    public String getVideoId() {
        return mVideoId;
    }

    public String getTitle() {
        return mTitle;
    }
}
