/*
 * Holds one process-wide in-memory LRU cache of bitmaps keyed by String, created on the first
 * getInstance call. The budget is one sixteenth of the maximum heap in KiB and each bitmap counts
 * its byte size divided by 1024, so a 128 MiB heap allows 8192 KiB of bitmaps.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class PdfStringLruCacheSingleton {

    private static final String LOG_TAG = PdfStringLruCacheSingleton.class.getSimpleName();
    private LruCache<String, Bitmap> mStringMemoryCache;

    private static PdfStringLruCacheSingleton pdfStringLruCacheSingleton;

    public static PdfStringLruCacheSingleton getInstance() {
        if (pdfStringLruCacheSingleton == null)
            pdfStringLruCacheSingleton = new PdfStringLruCacheSingleton();
        return pdfStringLruCacheSingleton;
    }

    public PdfStringLruCacheSingleton() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 16;

        mStringMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected final int sizeOf(String key, Bitmap value) {
                // Kept in KiB to match the unit of cacheSize.
                return value.getByteCount() / 1024;
            }
        };
    }

    public Bitmap getBitmapFromStringMemCache(String data) {
        return mStringMemoryCache.get(data);
    }

    public void addBitmapToStringMemoryCache(String data, Bitmap bitmap) {
        // Adds only when the key is absent, so the first bitmap stored for a key stays until
        // evicted.
        if (getBitmapFromStringMemCache(data) == null) {
            mStringMemoryCache.put(data, bitmap);
        }
    }
}
