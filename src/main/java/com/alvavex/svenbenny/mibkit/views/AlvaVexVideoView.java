package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView of the media blocks; it loops when asked to once the video is prepared.
 */
public class AlvaVexVideoView extends VideoView {
    private boolean mLooping;

    public AlvaVexVideoView(Context context) {
        this(context, null);
    }

    public AlvaVexVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreparedListener(mp -> mp.setLooping(mLooping));
    }

    public void setSource(Uri uri) {
        setVideoURI(uri);
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
    }
}
