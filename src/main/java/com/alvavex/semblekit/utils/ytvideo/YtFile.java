package com.alvavex.semblekit.utils.ytvideo;

/**
 * One stream of a YouTube video.
 */
public class YtFile {
    private final String mUrl;

    YtFile(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
