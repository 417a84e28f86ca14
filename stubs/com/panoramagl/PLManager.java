// Stand-in for PanoramaGL's PLManager (not served here): a plain renderer that shows the cube face the camera looks at; a drag turns it.
package com.panoramagl;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class PLManager {
    private static final int[] AROUND = {0, 3, 1, 2};
    private final Activity mActivity;
    private ViewGroup mView;
    private View mRenderer;
    private PLCubicPanorama mPanorama;
    private boolean mSensorialRotation;
    private float mLastX;
    private float mLastY;

    public PLManager(Activity activity) {
        mActivity = activity;
    }

    public void setContentView(int layoutResID) {
        mView = (ViewGroup) LayoutInflater.from(mActivity).inflate(layoutResID, null);
    }

    public void onCreate() {
        mRenderer = new View(mActivity) {
            @Override
            protected void onDraw(Canvas canvas) {
                PLImage face = mPanorama == null ? null : mPanorama.mFaces[currentFace()];
                if (face != null && face.mBitmap != null) {
                    canvas.drawBitmap(face.mBitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
                }
            }
        };
        mView.addView(mRenderer, new ViewGroup.LayoutParams(-1, -1));
    }

    int currentFace() {
        PLCamera camera = mPanorama.getCamera();
        if (camera.mPitch > 45f) return 4;
        if (camera.mPitch < -45f) return 5;
        int quarter = Math.round(camera.mYaw / 90f);
        return AROUND[((quarter % 4) + 4) % 4];
    }

    public void setPanorama(PLCubicPanorama panorama) {
        mPanorama = panorama;
        mRenderer.invalidate();
    }

    public View getView() {
        return mView;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (mPanorama == null) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && mRenderer.getWidth() > 0) {
            PLCamera camera = mPanorama.getCamera();
            float perPixel = camera.mFov / mRenderer.getWidth();
            camera.lookAt(camera.mPitch + (event.getY() - mLastY) * perPixel, camera.mYaw - (event.getX() - mLastX) * perPixel);
            mRenderer.invalidate();
        }
        mLastX = event.getX();
        mLastY = event.getY();
        return true;
    }

    public void startSensorialRotation() {
        mSensorialRotation = true;
    }

    public void stopSensorialRotation() {
        mSensorialRotation = false;
    }

    public boolean isValidForSensorialRotation() {
        return mSensorialRotation;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        mSensorialRotation = false;
    }
}
