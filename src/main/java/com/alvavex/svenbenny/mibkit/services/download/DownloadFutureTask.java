/*
 * Wraps a DownloadRunnable as a FutureTask ordered by priority, so higher values sort first in any
 * ascending ordering. Equality and hashing use only the runnable, so tasks for identical downloads
 * match whatever their priority.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import java.util.concurrent.FutureTask;

@SuppressWarnings("unchecked")
class DownloadFutureTask extends FutureTask<Void> implements Comparable {
  long priority;
  DownloadRunnable runnable;
  private int compareTo(DownloadFutureTask other) {
    if (priority < other.priority) {
      return 1;
    } else if (priority > other.priority) {
      return -1;
    }
    return 0;
  }

  public DownloadFutureTask(DownloadRunnable runnable, long priority) {
    super(runnable, null);
    this.runnable = runnable;
    this.priority = priority;
  }

  /**
   * Update the priority of the future asset download.
   *
   * @param priority relative priority of asset
   */
  public final void setPriority(int priority) {
    // Only the upper 32 bits are replaced and the lower 32 bits are kept. For example,
    // setPriority(2) on a stored value of 7 yields (2 << 32) | 7, and getPriority then returns 2.
    this.priority = (((long) priority) << 32) | (this.priority & 0xFFFFFFFFL);
  }

  public final int getPriority() { return (int) (priority >> 32 & 0xFFFFFFFFL); }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    DownloadFutureTask that = (DownloadFutureTask) o;

    if (!runnable.equals(that.runnable)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return runnable.hashCode();
  }

  @Override
  public String toString() {
    return "DownloadFutureTask{" +
            "mRunnable=" + runnable +
            ", mPriority=" + priority +
            '}';
  }

  @Override
  public int compareTo(Object o) {
    return compareTo((DownloadFutureTask) o);
  }
}
