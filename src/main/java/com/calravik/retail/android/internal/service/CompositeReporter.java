/*
 * Fans each report out to a collection of Reporter instances, so callers can treat many reporters
 * as one. Each call passes its domain, message and optional throwable unchanged to every reporter,
 * in the collection's iteration order.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.util.Optional;

import java.util.Collection;

public final class CompositeReporter implements Reporter {
    private final Collection<Reporter> reporters;

    /**
     * The given collection is kept as is, not copied, so later changes to it change who receives
     * reports.
     */
    public CompositeReporter(Collection<Reporter> reporters) {
        this.reporters = reporters;
    }

    @Override
    public final void reportStarted(String domain, String message,
                                    Optional<Throwable> t) {
        // An exception from one reporter ends the loop, so reporters later in the collection miss
        // that report.
        for (Reporter r : this.reporters) {
            r.reportStarted(domain, message, t);
        }
    }

    @Override
    public final void reportStopped(String domain, String message,
                                    Optional<Throwable> why) {
        for (Reporter r : this.reporters) {
            r.reportStopped(domain, message, why);
        }
    }

    @Override
    public final void reportFailed(String domain, String message,
                                   Optional<Throwable> why) {
        for (Reporter r : this.reporters) {
            r.reportFailed(domain, message, why);
        }
    }
}
