/*
 * Three report hooks, for start, stop and failure, each taking a domain, a message and an optional
 * throwable.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.util.Optional;

public interface Reporter {
    void reportStarted(String domain, String message, Optional<Throwable> error);
    void reportStopped(String domain, String message, Optional<Throwable> error);
    void reportFailed(String domain, String message, Optional<Throwable> error);
}
