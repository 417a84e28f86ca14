/*
 * Two ways to send a set of StoredEvent records, each reporting back through its own nested
 * callback type. The full form also carries a LatLng, its accuracy, an optional time, a session
 * token, a manual flag and a context. Its callback receives the sent events plus returned settings
 * such as geofences, beacons, cooldown and suspend values, and a token.
 */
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
        void onUploadSuccess(Set<StoredEvent> events, List<Geofence2> geofences, Optional<Integer> distanceTrigger, Optional<List<Beacon>> beacons, Optional<Long> beaconNotificationVersion, Optional<String> beaconUuid, Optional<Integer> cooldownOverride, Optional<Integer> suspendInterval, Optional<Boolean> storeEvents, Optional<String> token);

        void onUploadError(Exception error);
    }

    /**
     * Lighter callback that receives only the sent events on success, or the exception on failure.
     */
    interface UploadListener {
        void onUploaded(Set<StoredEvent> events);

        void onUploadFailed(Exception error);
    }
}
