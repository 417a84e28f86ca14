/*
 * Plays one video URI in a dialog-like activity, using extras built by one of two createBundle
 * overloads: one from a MediaBlock with issue and vertical ids, and one from a bare stream URI
 * with zero size, fullscreen on and "0" ids. onCreate configures an AlvaVexVideoView from those
 * extras and wires completion handling: analytics, an optional finish, and stopping a foreground
 * service. It then either auto-plays or resumes from saved state. Playback state crosses
 * recreation through the "currentPosition" and "isPlaying" keys and crosses pauses through
 * mWasPlaying. When the play_background_video resource is true, onPause leaves the video playing.
 */
package com.alvavex.svenbenny.mibkit.activities;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.notificationVideoView.VideoViewServiceHandler;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

public class MediaActivity extends FragmentActivity {
    static final String URI = "uri";
    static final String WIDTH = "width";
    static final String HEIGHT = "height";
    static final String MEDIATYPE = "mediatype";

    static final String HIDE_MEDIA_AT_END = "hide-media-at-end";
    static final String REPEAT_AT_END = "repeat-media-at-end";

    static final String IS_FULLSCREEN = "fullscreen";
    static final String MEDIA_BLOCK_ID = "media_block_id";
    static final String ISSUE_GUID = "issue_guid";
    static final String VERTICAL_ID = "vertical_id";

    private GestureDetector mSingleTapDetector;

    private AlvaVexVideoView mVideoView;

    private boolean mWasPlaying;

    /**
     * Media type 2 is stored as fullscreen; type 1 makes onCreate size the view and close on taps
     * outside it.
     */
    public static Bundle createBundle(MediaBlock mediaBlock, String issueGuid, String verticalId) {
        Bundle bundle = new Bundle();
        bundle.putInt(HEIGHT, mediaBlock.getHeight());
        bundle.putInt(WIDTH, mediaBlock.getWidth());
        bundle.putString(URI, mediaBlock.getUri().toString());
        bundle.putInt(MEDIATYPE, mediaBlock.getMediaType());

        bundle.putBoolean(HIDE_MEDIA_AT_END, mediaBlock.isHideMediaAtEnd());
        bundle.putBoolean(REPEAT_AT_END, mediaBlock.isRepeatMediaAtEnd());

        bundle.putBoolean(IS_FULLSCREEN, mediaBlock.getMediaType() == 2);
        bundle.putString(MEDIA_BLOCK_ID, mediaBlock.getId());
        bundle.putString(ISSUE_GUID, issueGuid);
        bundle.putString(VERTICAL_ID, verticalId);

        return bundle;
    }

    public static Bundle createBundle(String videoStream) {
        Bundle bundle = new Bundle();
        bundle.putInt(HEIGHT, 0);
        bundle.putInt(WIDTH, 0);
        bundle.putString(URI, videoStream);
        bundle.putInt(MEDIATYPE, 2);

        bundle.putBoolean(HIDE_MEDIA_AT_END, false);
        bundle.putBoolean(REPEAT_AT_END, false);

        bundle.putBoolean(IS_FULLSCREEN, true);
        // Both "0" ids act as markers that make the completion listener skip analytics.
        bundle.putString(MEDIA_BLOCK_ID, "0");
        bundle.putString(ISSUE_GUID, "0");
        bundle.putString(VERTICAL_ID, "0");

        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ViewGroup container = (ViewGroup) getLayoutInflater().inflate(R.layout.media_activity_fragment, null);
        if (container == null) {
            return;
        }
        setContentView(container);
        // Defaults to playing; only a saved "isPlaying" of false turns this off.
        boolean autoPlay = true;
        setFinishOnTouchOutside(true);
        final Bundle extras = getIntent().getExtras();
        final int mediaType = extras.getInt(MEDIATYPE);
        final int height = extras.getInt(HEIGHT);
        final int width = extras.getInt(WIDTH);
        final String uri = extras.getString(URI);
        final boolean hideAtEnd = extras.getBoolean(HIDE_MEDIA_AT_END);
        final boolean repeatVideoAtEnd = extras.getBoolean(REPEAT_AT_END);
        boolean isFullscreen = extras.getBoolean(IS_FULLSCREEN);
        if (isFullscreen) {
            container.setBackgroundColor(Color.BLACK);
        }

        mVideoView = (AlvaVexVideoView) container.findViewById(R.id.mediaVideoView);
        mVideoView.setSource(Uri.parse(uri));
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setLooping(repeatVideoAtEnd);
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Analytics are sent only when both the issue guid and the vertical id differ from
                // "0", which the stream overload never sets.
                if (!extras.getString(ISSUE_GUID).equals("0") && !extras.getString(VERTICAL_ID).equals("0")) {
                    VerticalActionHandler.sendVideoAnalytics(extras.getString(ISSUE_GUID), extras.getString(VERTICAL_ID), extras.getString(MEDIA_BLOCK_ID), 2);
                }

                if (hideAtEnd) {
                    MediaActivity.this.finish();
                }

                if(getResources().getBoolean(R.bool.play_background_video)) {
                    VideoViewServiceHandler.handle(getApplicationContext(), "stop_foreground_action");
                }
            }
        });

        // For media type 1, the view takes the block's width and height as layout sizes.
        if (mediaType == 1) {
            final android.view.ViewGroup.LayoutParams layoutParams = mVideoView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            mVideoView.setLayoutParams(layoutParams);

            mSingleTapDetector = new GestureDetector(this, new SingleTapListener());

            container.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A touch that lands on the video view returns false so the view gets it. Any
                    // other touch goes to the tap detector, and a detected tap closes the
                    // activity.
                    final View touchedView = MIBUtils.checkTouchArea(container, event, AlvaVexVideoView.class, 0);
                    if (touchedView != null) {
                        return false;
                    }

                    if (mSingleTapDetector.onTouchEvent(event)) {
                        MediaActivity.this.finish();
                    }
                    return true;
                }
            });
        }

        if (savedInstanceState != null) {
            // A missing key gives 0, so playback starts from the beginning.
            final int currentPosition = savedInstanceState.getInt("currentPosition", 0);
            mVideoView.seekTo(currentPosition);
            autoPlay = (savedInstanceState.getBoolean("isPlaying", false));

            if (!autoPlay) {
                if (currentPosition == 0) {
                    mVideoView.seekTo(1);
                }
            }
        }

        if (autoPlay) {
            mVideoView.start();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mVideoView != null) {
            outState.putInt("currentPosition", mVideoView.getCurrentPosition());
            // onPause may already have paused the view, so mWasPlaying keeps the "was playing"
            // state for the save.
            outState.putBoolean("isPlaying", mVideoView.isPlaying() || mWasPlaying);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        final int currentPosition = savedInstanceState.getInt("currentPosition");
        final boolean isPlaying = savedInstanceState.getBoolean("isPlaying");
        // onCreate has already applied the seek from this bundle; here only a playing state
        // restarts the video.
        if (isPlaying && mVideoView != null) {
            mVideoView.seekTo(currentPosition);
            mVideoView.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared so that a later resume does not restart a video the user paused.
        if (mVideoView != null && mWasPlaying) {
            mWasPlaying = false;
            mVideoView.start();
        }
    }

    @Override
    protected void onPause() {
        // When finishing or recreating for a configuration change, nothing is paused and
        // mWasPlaying keeps its value.
        if (isFinishing() || isChangingConfigurations()) {
            // nothing to do here
        } else if (mVideoView != null) {
            mWasPlaying = mVideoView.isPlaying();
            // With background playback on, the video keeps running; mWasPlaying is still recorded.
            if (mWasPlaying && !getResources().getBoolean(R.bool.play_background_video)) {
                mVideoView.pause();
            }
        } else {
            mWasPlaying = false;
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the completion listener, so the service is told to stop either way.
        if(getResources().getBoolean(R.bool.play_background_video)) {
            VideoViewServiceHandler.handle(getApplicationContext(), "stop_foreground_action");
        }
    }

    /**
     * Both callbacks return true, so the detector reports a tap from onSingleTapUp on the
     * finger-up event, which is when the touch listener finishes the activity.
     */
    private final class SingleTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }
}
