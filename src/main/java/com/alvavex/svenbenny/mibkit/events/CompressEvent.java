/*
 * Holds the state of one compression run in public flags and counters (started, done, result,
 * entry count, progress and processed bytes), plus the archive path and source directory.
 */
package com.alvavex.svenbenny.mibkit.events;

public class CompressEvent {
    public boolean              isStarted = false;
    public boolean              isDone = false;
    public boolean              result = false;
    public int                  mNumOfEntries = 0;
    public int                  mProgress = 0;
    public long                 mProcessedBytes;

    public String               mMIBPath = null;
    public String               mSourceDir = null;

}
