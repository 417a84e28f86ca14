package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;
import java.io.IOException;

/**
 * Limited disc cache with a maximum age of cached files. Files which are older
 * than the maximum age are deleted when they are requested while a network
 * connection is available.
 * <p>
 * The prevention of an endless growing cache can not only be accomplished by
 * the MaxFileAge but also by defining the maximum cache size.
 * </p>
 *
 */
public class MIBKitLimitedDiscCache extends LruDiskCache {

    /**
     * Class tag used for logging purpose
     */
    private static final String LOG_TAG = "MIBKitLimitedDiscCache";

    /**
     * The maximum file age in milliseconds
     */
    private final long mMaxFileAge;

    private final Context mContext;

    /**
     * Constructor
     *
     * @param context
     * @param cacheDir           Directory for file caching
     * @param cacheMaxSize       The max size of the caching directory in bytes
     * @param maxFileAge         The maximum file age in milliseconds
     */
    public MIBKitLimitedDiscCache(Context context, File cacheDir, int cacheMaxSize, long maxFileAge) throws IOException {
        // Cache file names default to the MD5 hash of the image URI.
        this(context, cacheDir, new Md5FileNameGenerator(), cacheMaxSize, maxFileAge);
    }

    /**
     * Constructor
     *
     * @param context
     * @param cacheDir           Directory for file caching
     * @param fileNameGenerator  Name generator for cached files. Generated names must be
     *                           unique for different URIs of images.
     * @param cacheMaxSize       The max size of the caching directory in bytes
     * @param maxFileAge         The maximum file age in milliseconds
     */
    public MIBKitLimitedDiscCache(Context context, File cacheDir, FileNameGenerator fileNameGenerator, int cacheMaxSize, long maxFileAge) throws IOException {
        // cacheMaxSize is an int, so the cache can be limited to at most Integer.MAX_VALUE bytes,
        // about 2 GiB.
        super(cacheDir, fileNameGenerator, cacheMaxSize);
        mMaxFileAge = maxFileAge;
        mContext = context.getApplicationContext();
    }

    @Override
    public File get(String imageUri) {
        File file = super.get(imageUri);

        if (file != null && file.exists()) {
            long modified = file.lastModified();

            // Leave the file as long as no internet connection is available
            if (isConnectionAvailable()) {
                // Is old cache file so delete it
                if (System.currentTimeMillis() - modified > mMaxFileAge) {
                    if (!file.delete()) {
                        LogUtils.d(LOG_TAG, "Unable to delete old cache file: " + file.toString());
                    }
                }
            }
        }

        // The File is returned even after it was deleted, so callers must check exists() before
        // reading it.
        return file;
    }

    private boolean isConnectionAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        // A network that is still connecting already counts as available.
        return info != null && info.isConnectedOrConnecting();
    }

}
