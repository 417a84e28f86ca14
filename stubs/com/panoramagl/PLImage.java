// Stand-in for PanoramaGL's PLImage (not served here): one face image of a panorama.
package com.panoramagl;

import android.graphics.Bitmap;

public class PLImage {
    final Bitmap mBitmap;

    public PLImage(Bitmap bitmap, boolean copy) {
        mBitmap = copy && bitmap != null ? bitmap.copy(bitmap.getConfig(), false) : bitmap;
    }
}
