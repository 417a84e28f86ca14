/*
 * Gives callers a cache directory as a java.io.File.
 */
package com.calravik.retail.android.internal.service;

import java.io.File;

public interface CacheDirectory {
    File getCacheDir();
}
