package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.events.ImageSequenceDelayStartEvent;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;

import de.greenrobot.event.EventBus;

/**
 * Plays the frames of an image sequence block: started by its ImageSequenceDelayStartEvent (which may come
 * before the view is attached) or a tap, scrubbed by a horizontal swipe.
 */
public class ImageSequenceView extends ImageView {
    private final String[] mImagePaths;
    private final int mFrameDelay;
    private final boolean mAutoplayStopAtLast;
    private final boolean mSwipeStopAtFirstLast;
    private final boolean mSwipeEnabled;
    private final int mLoopCount;
    private final boolean mTapEnabled;
    private final boolean mLoopEnabled;
    private int mFrame = -1;
    private int mLoops;
    private boolean mPlaying;
    private float mSwipeX;
    private boolean mSwiped;

    private final Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            int next = mFrame + 1;
            if (next >= mImagePaths.length) {
                mLoops++;
                if (mLoopEnabled && (mLoopCount <= 0 || mLoops < mLoopCount)) {
                    next = 0;
                } else {
                    mPlaying = false;
                    if (!mAutoplayStopAtLast) showFrame(0);
                    return;
                }
            }
            showFrame(next);
            postDelayed(this, mFrameDelay);
        }
    };

    public ImageSequenceView(String[] imagePaths, int fps, Context context, boolean autoplayStopAtLast,
                             boolean swipeStopAtFirstLast, boolean swipeEnabled, int loopCount,
                             boolean tapEnabled, boolean loopEnabled) {
        super(context);
        mImagePaths = imagePaths;
        mFrameDelay = 1000 / Math.max(1, fps);
        mAutoplayStopAtLast = autoplayStopAtLast;
        mSwipeStopAtFirstLast = swipeStopAtFirstLast;
        mSwipeEnabled = swipeEnabled;
        mLoopCount = loopCount;
        mTapEnabled = tapEnabled;
        mLoopEnabled = loopEnabled;
        showFrame(0);
        EventBus.getDefault().register(this);
    }

    private void showFrame(int frame) {
        if (frame == mFrame || mImagePaths.length == 0) return;
        mFrame = frame;
        setImageBitmap(BitmapFactory.decodeFile(Uri.parse(mImagePaths[frame]).getPath()));
    }

    public void play() {
        if (mPlaying) return;
        mPlaying = true;
        mLoops = 0;
        if (mFrame == mImagePaths.length - 1) showFrame(0);
        postDelayed(mNextFrame, mFrameDelay);
    }

    public void stop() {
        mPlaying = false;
        removeCallbacks(mNextFrame);
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void onEventMainThread(ImageSequenceDelayStartEvent event) {
        ImageSequenceBlock block = event.getImageSequenceBlock();
        if (block != null && block.isAutoplay() && mImagePaths.length > 0
                && block.getImagePaths().contains(mImagePaths[0])) {
            postDelayed(this::play, block.getAutoplayDelay());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mSwipeX = event.getX();
                mSwiped = false;
                return mTapEnabled || mSwipeEnabled;
            case MotionEvent.ACTION_MOVE:
                int step = Math.max(1, getWidth() / Math.max(1, mImagePaths.length));
                int frames = (int) ((event.getX() - mSwipeX) / step);
                if (mSwipeEnabled && frames != 0) {
                    stop();
                    mSwiped = true;
                    mSwipeX += frames * step;
                    int frame = mFrame + frames;
                    int n = mImagePaths.length;
                    showFrame(mSwipeStopAtFirstLast || n == 0 ? Math.max(0, Math.min(n - 1, frame)) : ((frame % n) + n) % n);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mTapEnabled && !mSwiped) {
                    if (mPlaying) stop();
                    else play();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
