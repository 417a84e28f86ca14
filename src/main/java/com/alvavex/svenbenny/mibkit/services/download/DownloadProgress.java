/*
 * Pairs a progress count with its total in public mutable fields; toString prints them like 5/10.
 */
package com.alvavex.svenbenny.mibkit.services.download;

public class DownloadProgress {
    public long mProgress;
    public long mTotal;

    public DownloadProgress(long progress, long total) {
        mProgress = progress;
        mTotal = total;
    }

    @Override
    public String toString() {
        return mProgress + "/" + mTotal;
    }
}
