/*
 * Shows video in a FrameLayout that holds a centred SurfaceView and a VideoController, which is
 * created the first time it is requested. Callers pass the video's pixel size to setVideoSize. The
 * surface is then sized to fit inside this view while keeping the aspect ratio, and it is sized
 * again whenever the layout changes. Touches show or hide the controller.
 */
package com.alvavex.semblekit.utils.YoutubeVideo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class VideoHolder extends FrameLayout {
    private SurfaceView mSurfaceView;
    private VideoController mVideoController;

    /**
     * Both values stay zero until setVideoSize is called, and while either is zero no resizing
     * happens.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    public VideoHolder(Context context) {
        this(context, null);
    }

    public VideoHolder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoHolder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Adjust surface size when layout changed.
        if (changed) {
            resizeSurfaceView();
        }
    }

    private void initView() {
        mSurfaceView = new SurfaceView(getContext());
        // -1 is MATCH_PARENT, so the surface fills the view until a video size is known.
        LayoutParams surfaceParam = new LayoutParams(-1, -1);
        surfaceParam.gravity = Gravity.CENTER;
        mSurfaceView.setLayoutParams(surfaceParam);
        addView(mSurfaceView);
    }

    /**
     * Return the {@link SurfaceView} that displays the video
     */
    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    /**
     * Return the {@link VideoController}, created and anchored to this view on first use
     */
    public VideoController getVideoController() {
        if (mVideoController == null) {
            mVideoController = new VideoController(getContext());
            // Anchoring to this view places the controller relative to it.
            mVideoController.setAnchorView(VideoHolder.this);
        }
        return mVideoController;
    }

    /**
     * Stores the size of the video and resizes the surface to fit it
     *
     * @param videoWidth  of video
     * @param videoHeight of video
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        // If this runs before layout, getWidth and getHeight are still zero. The onLayout call to
        // resizeSurfaceView fixes the size later.
        resizeSurfaceView();
    }

    private void resizeSurfaceView() {
        if (mVideoHeight != 0 && mVideoWidth != 0) {
            LayoutParams videoLayoutParam = calculateVideoLayout(
                    getWidth(), getHeight(), mVideoWidth, mVideoHeight);
            LayoutParams surfaceLayoutParam = (LayoutParams) mSurfaceView.getLayoutParams();
            surfaceLayoutParam.width = videoLayoutParam.width;
            surfaceLayoutParam.height = videoLayoutParam.height;
            mSurfaceView.setLayoutParams(surfaceLayoutParam);
        }
    }

    private LayoutParams calculateVideoLayout(int parentWidth, int parentHeight,
                                              int videoWidth, int videoHeight) {
        LayoutParams videoLayoutParam = new LayoutParams(parentWidth, parentHeight);
        videoLayoutParam.gravity = Gravity.CENTER;

        float videoRatio = videoWidth / (float) videoHeight;

        // Whichever scale is smaller decides the fit. For a 1000x500 view and a 1920x1080 video,
        // 0.52 > 0.46, so the height is kept and width = 500 × 1.78 ≈ 888.
        if (parentWidth / (float) videoWidth > parentHeight / (float) videoHeight) {
            videoLayoutParam.width = (int) (parentHeight * videoRatio);
        } else {
            // The width stays at the parent width, and the height follows from the aspect ratio.
            videoLayoutParam.height = (int) (parentWidth / videoRatio);
        }
        return videoLayoutParam;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When click on surface show or hide controller
        if (getVideoController().isShowing()) {
            mVideoController.hide();
        } else {
            mVideoController.show();
        }
        // The event is left unconsumed, so parent views can still handle it.
        return false;
    }
}
