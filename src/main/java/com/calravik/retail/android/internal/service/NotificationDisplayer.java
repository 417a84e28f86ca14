/*
 * Handles a FilterableNotification with two caller-supplied boolean flags, and clears what was
 * handled.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.FilterableNotification;

public interface NotificationDisplayer {
    void handleNotification(FilterableNotification notification,
                            boolean fromDetection,
                            boolean automatic);

    void clear();
}
