// Stand-in for PanoramaGL's PLUtils (not served here): decodes a face image from a file path or file:// URL.
package com.panoramagl.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

public class PLUtils {
    public static Bitmap getBitmap(Context context, String url) {
        return BitmapFactory.decodeFile(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
    }
}
