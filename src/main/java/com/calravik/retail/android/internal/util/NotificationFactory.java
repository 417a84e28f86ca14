package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.b.SegmentationResponse;

import java.util.UUID;

public class NotificationFactory {
    public FilterableNotification create(SegmentationResponse match, String sessionId, int smallIcon, int accentColor) {
        return new FilterableNotification(match.getName(), UUID.randomUUID().toString(), match.getMessage(), match.getToken(), match.isSilent() ? "exit" : "enter");
    }

    public boolean shouldSkip(FilterableNotification notification) {
        return notification.getMessage() == null || notification.getMessage().isEmpty();
    }
}
