package com.calravik.retail.android.internal.service.data.json.push;

import com.calravik.retail.android.internal.b.b.PushEvent;
import com.calravik.retail.android.internal.service.http.json.ResponseParser;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import org.json.JSONException;
import org.json.JSONObject;

public final class PayloadDecoder {
    public static PushEvent decode(JSONObject json) throws JSONException {
        return new PushEvent(json.getString("publicToken"),
                json.has("geofenceNotifications") ? new Present<>(ResponseParser.parseGeofences(json.getJSONArray("geofenceNotifications"))) : Optionals.empty(),
                json.has("beaconNotifications") ? new Present<>(ResponseParser.parseBeacons(json.getJSONArray("beaconNotifications"))) : Optionals.empty(),
                json.has("deletedGeofenceNotifications") ? new Present<>(ResponseParser.strings(json.getJSONArray("deletedGeofenceNotifications"))) : Optionals.empty(),
                json.has("deletedBeaconNotifications") ? new Present<>(ResponseParser.strings(json.getJSONArray("deletedBeaconNotifications"))) : Optionals.empty());
    }
}
