package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.b.Beacon;
import com.calravik.retail.android.internal.b.Geofence2;
import com.calravik.retail.android.internal.b.LatLng;
import com.calravik.retail.android.internal.b.StoredEvent;
import com.calravik.retail.android.internal.util.Optional;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface EventUploader {
    void upload(Set<StoredEvent> events, LatLng latLng, float accuracy, Optional<Long> time, Optional<String> sessionToken, Optional<Boolean> isManual, Map<String, String> metadata, UploadCallback callback, Optional<String> context, boolean trackId);

    void uploadWithListener(Set<StoredEvent> events, Optional<String> sessionToken, Optional<Boolean> isManual, Map<String, String> metadata, UploadListener listener, Optional<String> context);

    interface UploadCallback {
        void onUploadSuccess(Set<StoredEvent> events, List<Geofence2> geofences, Optional<Integer> batteryState, Optional<List<Beacon>> beacons, Optional<Long> duration, Optional<String> context, Optional<Integer> sendAttempts, Optional<Integer> sendRetries, Optional<Boolean> isLowPower, Optional<String> deviceId);

        void onUploadError(Exception error);
    }

    interface UploadListener {
        void onUploaded(Set<StoredEvent> events);

        void onUploadFailed(Exception error);
    }
}
