package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.util.Optional;

import java.util.Collection;

public final class CompositeReporter implements Reporter {
    private final Collection<Reporter> reporters;

    public CompositeReporter(Collection<Reporter> reporters) {
        this.reporters = reporters;
    }

    @Override
    public final void reportStarted(String type, String content,
                                    Optional<Throwable> t) {
        for (Reporter r : this.reporters) {
            r.reportStarted(type, content, t);
        }
    }

    @Override
    public final void reportStopped(String type, String reason,
                                    Optional<Throwable> why) {
        for (Reporter r : this.reporters) {
            r.reportStopped(type, reason, why);
        }
    }

    @Override
    public final void reportFailed(String type, String reason,
                                   Optional<Throwable> why) {
        for (Reporter r : this.reporters) {
            r.reportFailed(type, reason, why);
        }
    }
}
