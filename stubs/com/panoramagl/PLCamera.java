// Stand-in for PanoramaGL's camera (not served here): where the panorama is looked at, within its limits.
package com.panoramagl;

public class PLCamera {
    float mFov = 90f;
    float mFovMin = 30f;
    float mFovMax = 90f;
    float mYawMin = -180f;
    float mYawMax = 180f;
    float mPitchMin = -90f;
    float mPitchMax = 90f;
    float mPitch;
    float mYaw;

    public void setFov(float fov) {
        mFov = fov;
    }

    public void setFovMax(float max) {
        mFovMax = max;
    }

    public void setFovMin(float min) {
        mFovMin = min;
    }

    public void setYawMax(float max) {
        mYawMax = max;
    }

    public void setYawMin(float min) {
        mYawMin = min;
    }

    public void setPitchMin(float min) {
        mPitchMin = min;
    }

    public void setPitchMax(float max) {
        mPitchMax = max;
    }

    public void setInitialLookAt(float pitch, float yaw) {
        lookAt(pitch, yaw);
    }

    public void lookAt(float pitch, float yaw) {
        mPitch = Math.max(mPitchMin, Math.min(mPitchMax, pitch));
        mYaw = mYawMin < mYawMax ? Math.max(mYawMin, Math.min(mYawMax, yaw)) : yaw;
    }
}
