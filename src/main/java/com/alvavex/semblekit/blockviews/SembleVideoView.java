package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvavex.semblekit.activities.FullscreenActivity;
import com.alvavex.semblekit.model.blocks.VideoBlock;

/**
 * A play button that plays the block's video in {@link FullscreenActivity}.
 */
public class SembleVideoView extends BlockView {

    public SembleVideoView(Context context, final VideoBlock block) {
        super(context, block);
        ImageView play = new ImageView(context);
        play.setImageResource(android.R.drawable.ic_media_play);
        play.setScaleType(ImageView.ScaleType.CENTER);
        play.setBackgroundColor(Color.BLACK);
        play.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        play.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = block.getVideoType() == VideoBlock.Youtube ? block.getYoutubeVideoId() : block.getVideoURL();
                Intent intent = new Intent(getContext(), FullscreenActivity.class);
                intent.putExtra("MYVIDEO_URL", block.getVideoType() + url);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });
        addView(play);
    }
}
