/*
 * Contract for scheduling, running and cancelling a periodic location-update check.
 */
package com.calravik.retail.android.internal.service2;

import com.calravik.retail.android.internal.util.ChangeListener;

public interface Watchdog {
    void schedule();
    void checkLocationUpdates(ChangeListener listener);
    void cancel();
}
