package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.FilterableNotification;

public interface NotificationHandler {
    void handleNotification(FilterableNotification notification,
                            boolean fromDetection,
                            boolean automatic);

    void clear();
}
