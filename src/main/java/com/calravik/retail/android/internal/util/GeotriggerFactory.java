package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.b.SegmentationResponse;

import java.util.UUID;

public class GeotriggerFactory {
    public Geotrigger create(SegmentationResponse match, String sessionId) {
        return new Geotrigger(match.getName(), UUID.randomUUID().toString(), match.getMessage(), match.getToken(), match.isSilent() ? "exit" : "enter");
    }

    public boolean shouldSkip(Geotrigger geotrigger) {
        return geotrigger.getId() == null || geotrigger.getId().isEmpty();
    }
}
