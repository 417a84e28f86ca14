package com.calravik.retail.android.internal.service.http.json;

import com.calravik.retail.android.internal.b.a.Action;
import com.calravik.retail.android.internal.b.a.Event;
import com.calravik.retail.android.internal.b.a.Rule;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonSerializer {
    public static String toJson(Rule rule) {
        try {
            JSONObject json = new JSONObject()
                    .put("identifier", rule.getToken())
                    .put("events", events(rule.getNotifications()))
                    .put("latitude", rule.getLocation().getLatitude())
                    .put("longitude", rule.getLocation().getLongitude())
                    .put("accuracy", (double) rule.getRadius())
                    .put("segmentationProperties", new JSONObject(rule.getExtras()))
                    .put("supported", new JSONArray(rule.getTags()));
            putOptional(json, "timestamp", rule.getTimestamp());
            putOptional(json, "language", rule.getTitle());
            putOptional(json, "userInitiated", rule.getEnabled());
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String toJson(Action action) {
        try {
            JSONObject json = new JSONObject()
                    .put("identifier", action.getId())
                    .put("events", events(action.getEvents()))
                    .put("extras", new JSONObject(action.getExtras()));
            putOptional(json, "quickSyncRegion", action.getTitle());
            putOptional(json, "saving", action.getEnabled());
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONArray events(Collection<Event> events) throws JSONException {
        JSONArray array = new JSONArray();
        for (Event event : events) {
            Map<String, String> params = event.getParams();
            array.put(new JSONObject().put("id", event.getId()).put("type", event.getType())
                    .put("age", event.getPriority()).put("extra", new JSONObject(params)));
        }
        return array;
    }

    private static void putOptional(JSONObject json, String key, Optional<?> value) throws JSONException {
        if (value.isPresent()) json.put(key, value.get());
    }
}
