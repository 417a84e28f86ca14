package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.util.Optional;

public interface Reporter {
    void reportStarted(String name, String trackId, Optional<Throwable> error);
    void reportStopped(String name, String trackId, Optional<Throwable> error);
    void reportFailed(String reason, String trackId, Optional<Throwable> error);
}
