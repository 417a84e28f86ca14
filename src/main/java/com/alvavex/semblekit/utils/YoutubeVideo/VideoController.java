package com.alvavex.semblekit.utils.YoutubeVideo;

import android.content.Context;
import android.widget.MediaController;

public class VideoController extends MediaController {
    public VideoController(Context context) {
        super(context);
    }
}
