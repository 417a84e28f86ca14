/*
 * Contract for requesting location updates, either for a ChangeListener with a delivery flag or
 * plainly.
 */
package com.calravik.retail.android.internal.service2;

import com.calravik.retail.android.internal.util.ChangeListener;

public interface LocationUpdater {
    void requestLocationUpdate(ChangeListener listener, boolean ensureDelivery);

    void requestUpdate();
}
