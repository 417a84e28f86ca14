/*
 * Holds the state of one decompression run in public fields: entry count, progress, start, done
 * and result flags, the output and archive paths, and a source type.
 */
package com.alvavex.svenbenny.mibkit.events;

public class DecompressEvent {
    public int                  mNumOfEntries = 0;
    public int                  mProgress = 0;
    public boolean              isStarted = false;
    public boolean              isDone = false;
    public String               mDecompressPath = null;
    public String               mMIBPath = null;
    public boolean              result = false;

    public String               mSourceType = null;

    /**
     * In the output, only mMIBPath is wrapped in single quotes, and mSourceType is not printed.
     */
    @Override
    public String toString() {
        return "DecompressEvent{" +
                "mNumOfEntries=" + mNumOfEntries +
                ", mProgress=" + mProgress +
                ", isStarted=" + isStarted +
                ", isDone=" + isDone +
                ", mDecompressPath=" + mDecompressPath +
                ", mMIBPath='" + mMIBPath + '\'' +
                ", result=" + result +
                '}';
    }
}
