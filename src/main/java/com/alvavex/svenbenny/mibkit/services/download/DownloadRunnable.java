package com.alvavex.svenbenny.mibkit.services.download;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Base runnable for downloads.
 */
abstract class DownloadRunnable implements Runnable {

    protected String url;
    protected String userAgent;
    protected String downloadDirectory;
    protected String cacheDirectory;
    /**
     * Volatile so that getProgress and getTotalSize on other threads see the values the
     * downloading thread writes.
     */
    protected volatile long progress;
    protected volatile long totalSize;
    protected long lastProgressUpdate;
    protected final MIBDownloadService service;
    protected boolean previewEnabled;
    protected boolean productPreviewEnabled;
    protected boolean isProductEntitled;
    protected int productPreviewIndex;


    /**
     * @param url               asset URL
     * @param downloadDirectory path where the asset should eventually end up
                                once download is complete
     * @param cacheDirectory    path to the temporary cache directory where asset
                                is downloaded
     */
    protected DownloadRunnable(MIBDownloadService service, String url, String userAgent, String downloadDirectory,
                               String cacheDirectory, boolean previewEnabled, boolean productPreviewEnabled,
                               boolean isProductEntitled, int productPreviewIndex) {
        this.service = service;
        this.url = url;
        this.userAgent = userAgent;
        this.downloadDirectory = downloadDirectory;
        this.cacheDirectory = cacheDirectory;
        // -1 marks progress and size as not yet known. Subclasses set them before bytes are
        // counted.
        progress = -1;
        totalSize = -1;
        lastProgressUpdate = 0;
        this.previewEnabled = previewEnabled;
        this.productPreviewEnabled = productPreviewEnabled;
        this.isProductEntitled = isProductEntitled;
        this.productPreviewIndex = productPreviewIndex;
    }

    /** @return number of bytes downloaded */
    public final long getProgress() { return progress; }

    /** @return total number of bytes to download */
    public final long getTotalSize() { return totalSize; }

    /**
     * Two runnables are considered equal if all their download parameters match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadRunnable that = (DownloadRunnable) o;

        // Compares only the download parameters. Progress, total size and lastProgressUpdate are
        // ignored, so a running and a fresh runnable for the same job are equal. Every string
        // field must be non-null, or this throws.
        if (!cacheDirectory.equals(that.cacheDirectory)) return false;
        if (!downloadDirectory.equals(that.downloadDirectory)) return false;
        if (!url.equals(that.url)) return false;
        if (!userAgent.equals(that.userAgent)) return false;
        if (previewEnabled != that.previewEnabled) return false;
        if (productPreviewEnabled != that.productPreviewEnabled) return false;
        if (isProductEntitled != that.isProductEntitled) return false;
        if (productPreviewIndex != that.productPreviewIndex) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields compared in equals. Keep the two in step when adding a
        // parameter.
        int result = url.hashCode();
        result = 31 * result + userAgent.hashCode();
        result = 31 * result + downloadDirectory.hashCode();
        result = 31 * result + cacheDirectory.hashCode();
        result = 31 * result + (previewEnabled ? 1 : 0);
        result = 31 * result + (productPreviewEnabled ? 1 : 0);
        result = 31 * result + (isProductEntitled ? 1 : 0);
        result = 31 * result + (productPreviewIndex);
        return result;
    }

    @Override
    public String toString() {
        return "DownloadRunnable{" +
                "mUrl='" + url + '\'' +
                ", mUserAgent='" + userAgent + '\'' +
                ", mDownloadDirectory='" + downloadDirectory + '\'' +
                ", mCacheDirectory='" + cacheDirectory + '\'' +
                ", mProgress=" + progress +
                ", mTotalSize=" + totalSize +
                ", mLastProgressUpdate=" + lastProgressUpdate +
                ", mPreviewEnabled=" + previewEnabled +
                ", mProductPreviewEnabled=" + productPreviewEnabled +
                ", mIsProductEntitled=" + isProductEntitled +
                ", mProductPreviewIndex=" + productPreviewIndex +
                '}';
    }

    /** @return URL for download job */
    public final String getUrl() {
        return url;
    }

    /**
     * Examines the {@link IOException} to determine whether it is a network error or not.
     *
     * @param e error thrown while trying to download the asset
     * @return true if the provided error is a network error
     */
    protected static boolean isNetworkError(IOException e) { return SocketException.class.isInstance(e) || UnknownHostException.class.isInstance(e); }
}
