/*
 * Holds one process-wide in-memory LRU cache of bitmaps keyed by File, created on the first
 * getInstance call and sized to one sixteenth of the maximum heap. Sizes are counted in KiB on
 * both sides, so a 256 MiB heap gives 16384 KiB, enough for about four 1000 x 1000 ARGB_8888
 * bitmaps of 3906 KiB each.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.io.File;

public class PdfFileLruCacheSingleton {

    private static final String LOG_TAG = PdfFileLruCacheSingleton.class.getSimpleName();
    private LruCache<File, Bitmap> mFileMemoryCache;

    private static PdfFileLruCacheSingleton pdfFileLruCacheSingleton;

    public static PdfFileLruCacheSingleton getInstance() {
        if (pdfFileLruCacheSingleton == null)
            pdfFileLruCacheSingleton = new PdfFileLruCacheSingleton();
        return pdfFileLruCacheSingleton;
    }

    public PdfFileLruCacheSingleton() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 16;

        mFileMemoryCache = new LruCache<File, Bitmap>(cacheSize) {
            @Override
            protected final int sizeOf(File key, Bitmap value) {
                // Must use the same KiB unit as cacheSize, otherwise the budget would be compared
                // against byte counts.
                return value.getByteCount() / 1024;
            }
        };
    }

    public Bitmap getBitmapFromFileMemCache(File data) {
        return mFileMemoryCache.get(data);
    }

    public void addBitmapToFileMemoryCache(File data, Bitmap bitmap) {
        // An existing entry is kept rather than replaced, and the lookup also marks it as recently
        // used.
        if (getBitmapFromFileMemCache(data) == null) {
            mFileMemoryCache.put(data, bitmap);
        }
    }
}
