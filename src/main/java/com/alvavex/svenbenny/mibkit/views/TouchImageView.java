package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;

/**
 * An ImageView that zooms with a pinch or a double tap and pans a zoomed image with a drag.
 * The zoom is relative to the image fitted by its scale type; the focus is the image point
 * (0..1 of its width and height) shown at the view's centre.
 */
public class TouchImageView extends ImageView {

    public enum State { NONE, DRAG, ZOOM, FLING, ANIMATE_ZOOM }

    private final Matrix mMatrix = new Matrix();
    private State mState = State.NONE;
    private ScaleType mFitType = ScaleType.FIT_CENTER;
    private float mMinScale = 1f;
    private float mMaxScale = 3f;
    private float mScale = 1f;
    private float mFocusX = 0.5f;
    private float mFocusY = 0.5f;
    private boolean mDisableTouch;
    private float mLastX;
    private float mLastY;
    private ClickableAreaBlock mAreaBlock;
    private View mAreaView;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mState = State.ZOOM;
                zoomAround(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomAround(mScale > mMinScale ? mMinScale : mMaxScale, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mAreaBlock != null) {
                    float[] values = new float[9];
                    mMatrix.getValues(values);
                    float x = (e.getX() - values[Matrix.MTRANS_X]) / mScale;
                    float y = (e.getY() - values[Matrix.MTRANS_Y]) / mScale;
                    if (x >= mAreaBlock.getX() && x < mAreaBlock.getX() + mAreaBlock.getWidth()
                            && y >= mAreaBlock.getY() && y < mAreaBlock.getY() + mAreaBlock.getHeight()) {
                        return mAreaView.callOnClick();
                    }
                }
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }
        });
    }

    @Override
    public void setScaleType(ScaleType type) {
        if (mMatrix == null || type == ScaleType.MATRIX) {
            super.setScaleType(type);
            return;
        }
        mFitType = type;
        update();
    }

    public void setMaxZoom(float max) {
        mMaxScale = max;
    }

    public void setMinZoom(float min) {
        mMinScale = min;
    }

    public void setZoom(float scale, float focusX, float focusY) {
        mScale = scale;
        mFocusX = focusX;
        mFocusY = focusY;
        update();
    }

    public void setZoom(float scale, float focusX, float focusY, ScaleType scaleType) {
        mFitType = scaleType;
        setZoom(scale, focusX, focusY);
    }

    public State getState() {
        return mState;
    }

    public void setDisableTouch(boolean disableTouch) {
        mDisableTouch = disableTouch;
    }

    public boolean disableTouch() {
        return mDisableTouch;
    }

    public void setClickableAreaBlock(ClickableAreaBlock block, View view) {
        mAreaBlock = block;
        mAreaView = view;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        update();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        update();
    }

    private float fitScale() {
        Drawable d = getDrawable();
        float sx = getWidth() / (float) d.getIntrinsicWidth();
        float sy = getHeight() / (float) d.getIntrinsicHeight();
        return mFitType == ScaleType.CENTER_CROP ? Math.max(sx, sy) : Math.min(sx, sy);
    }

    private boolean ready() {
        Drawable d = getDrawable();
        return mMatrix != null && d != null && d.getIntrinsicWidth() > 0 && getWidth() > 0;
    }

    /** Places the image for the current zoom and focus, keeping its edges inside the view. */
    private void update() {
        if (!ready()) return;
        mScale = Math.max(mMinScale, Math.min(mMaxScale, mScale));
        float total = fitScale() * mScale;
        float w = getDrawable().getIntrinsicWidth() * total;
        float h = getDrawable().getIntrinsicHeight() * total;
        float tx = clamp(getWidth() / 2f - mFocusX * w, getWidth(), w);
        float ty = clamp(getHeight() / 2f - mFocusY * h, getHeight(), h);
        mFocusX = (getWidth() / 2f - tx) / w;
        mFocusY = (getHeight() / 2f - ty) / h;
        mMatrix.setScale(total, total);
        mMatrix.postTranslate(tx, ty);
        setImageMatrix(mMatrix);
    }

    private static float clamp(float t, float view, float content) {
        return content <= view ? (view - content) / 2f : Math.max(view - content, Math.min(0f, t));
    }

    private void zoomAround(float scale, float x, float y) {
        if (!ready()) return;
        float fit = fitScale();
        float w = getDrawable().getIntrinsicWidth() * fit;
        float h = getDrawable().getIntrinsicHeight() * fit;
        float[] values = new float[9];
        mMatrix.getValues(values);
        float ix = (x - values[Matrix.MTRANS_X]) / (w * mScale);
        float iy = (y - values[Matrix.MTRANS_Y]) / (h * mScale);
        float newScale = Math.max(mMinScale, Math.min(mMaxScale, scale));
        mFocusX = ix + (getWidth() / 2f - x) / (w * newScale);
        mFocusY = iy + (getHeight() / 2f - y) / (h * newScale);
        mScale = newScale;
        update();
    }

    private boolean canPan(float[] values, boolean horizontal, int direction) {
        if (!ready()) return false;
        float content = (horizontal ? getDrawable().getIntrinsicWidth() : getDrawable().getIntrinsicHeight()) * fitScale() * mScale;
        float view = horizontal ? getWidth() : getHeight();
        float t = values[horizontal ? Matrix.MTRANS_X : Matrix.MTRANS_Y];
        return direction < 0 ? t < -1f : t > view - content + 1f;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        float[] values = new float[9];
        mMatrix.getValues(values);
        return canPan(values, true, direction);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        float[] values = new float[9];
        mMatrix.getValues(values);
        return canPan(values, false, direction);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDisableTouch) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                mState = State.DRAG;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mState == State.DRAG && ready()) {
                    float total = fitScale() * mScale;
                    mFocusX -= (event.getX() - mLastX) / (getDrawable().getIntrinsicWidth() * total);
                    mFocusY -= (event.getY() - mLastY) / (getDrawable().getIntrinsicHeight() * total);
                    update();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mState = State.NONE;
                break;
        }
        return true;
    }
}
