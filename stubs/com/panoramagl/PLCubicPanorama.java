// Stand-in for PanoramaGL's PLCubicPanorama (not served here): six face images and a camera.
package com.panoramagl;

public class PLCubicPanorama {
    final PLImage[] mFaces = new PLImage[6];
    private final PLCamera mCamera = new PLCamera();

    public void setImage(PLImage image, int face) {
        mFaces[face] = image;
    }

    public PLCamera getCamera() {
        return mCamera;
    }
}
