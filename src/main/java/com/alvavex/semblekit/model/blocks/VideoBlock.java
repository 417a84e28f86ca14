/*
 * Video block model whose URL and type number come from JSON, or whose URL is replaced by passed
 * data before a view is made. Both getView overloads create a SembleVideoView, and
 * getYoutubeVideoId extracts an id only for YouTube-typed blocks.
 */
package com.alvavex.semblekit.model.blocks;

import android.content.Context;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.blockviews.SembleVideoView;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoBlock extends Block {
    static Pattern youtubePattern = Pattern.compile("(?:www\\.)?youtube\\.com");
    static Pattern youtubeShortPattern = Pattern.compile("(?:www\\.)?youtu\\.be");

    // region Private Properties (mapped)

    @SerializedName(value = "url")
    private String mVideoURL;

    @SerializedName(value = "type")
    private int mVideoType;

    // endregion

    @Retention(RetentionPolicy.SOURCE)
    public @interface VideoType {}

    /**
     * Values for the mapped type field; of these, only Youtube changes behaviour here.
     */
    public static final int Normal = 0;
    public static final int Youtube = 1;

    @Override
    public BlockView getView(Context context, File folder) {
        return new SembleVideoView(context, this);
    }

    @Override
    public BlockView getView(Context context, File folder, String data) {
        mVideoURL = data;
        return getView(context, folder);
    }

    public String getVideoURL() {
        return mVideoURL;
    }

    public int getVideoType() {
        return mVideoType;
    }

    /**
     * Returns null unless the type is Youtube and the host matches one of the two patterns. A
     * youtube.com host yields the v query parameter, so v=abc gives abc. A youtu.be host yields
     * the last path segment, so the path /abc gives abc. A URL with no host, such as a bare id,
     * gives null.
     */
    public String getYoutubeVideoId(){
        if (mVideoType != Youtube)
            return null;

        Uri videoUri = Uri.parse(mVideoURL);
        String domain = videoUri.getHost();
        if (domain == null)
            return null;

        Matcher matcher = youtubePattern.matcher(domain);
        Matcher shortMatcher = youtubeShortPattern.matcher(domain);
        if (matcher.matches()){
            return videoUri.getQueryParameter("v");
        }else if (shortMatcher.matches()){
            return videoUri.getLastPathSegment();
        }

        return null;
    }
}
