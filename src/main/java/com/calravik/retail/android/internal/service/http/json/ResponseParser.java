package com.calravik.retail.android.internal.service.http.json;

import com.calravik.retail.android.internal.b.Beacon;
import com.calravik.retail.android.internal.b.CooldownGroup;
import com.calravik.retail.android.internal.b.Geofence;
import com.calravik.retail.android.internal.b.Geofence2;
import com.calravik.retail.android.internal.b.LatLng;
import com.calravik.retail.android.internal.b.SegmentationOperator;
import com.calravik.retail.android.internal.b.Timespan;
import com.calravik.retail.android.internal.b.c.Filter2;
import com.calravik.retail.android.internal.b.c.Payload;
import com.calravik.retail.android.internal.b.c.TypedFilter;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseParser {
    public interface ValueParser<T> {
        T parse(JSONObject json) throws JSONException;
    }

    public static final ValueParser<Payload> payloadType = json -> new Payload(
            parseGeofences(json.optJSONArray("geofences")),
            json.has("version") ? new Present<>(json.getInt("version")) : Optionals.<Integer>empty(),
            json.has("beacons") ? new Present<>(parseBeacons(json.getJSONArray("beacons"))) : Optionals.<List<Beacon>>empty(),
            json.has("expiry") ? new Present<>(json.getLong("expiry")) : Optionals.<Long>empty(),
            optString(json, "name"),
            json.has("priority") ? new Present<>(json.getInt("priority")) : Optionals.<Integer>empty(),
            json.has("limit") ? new Present<>(json.getInt("limit")) : Optionals.<Integer>empty(),
            json.has("enabled") ? new Present<>(json.getBoolean("enabled")) : Optionals.<Boolean>empty());

    public static Filter2 parse(String body) throws ParseException2 {
        return parseTyped(body, null);
    }

    public static <T> TypedFilter<T> parseTyped(String body, ValueParser<T> type) throws ParseException2 {
        try {
            JSONObject json = new JSONObject(body);
            boolean ok = "ok".equals(json.getString("result"));
            Optional<T> value = ok && type != null ? new Present<>(type.parse(json)) : Optionals.<T>empty();
            return new TypedFilter<>(ok, value, optString(json, "errorCode"), optString(json, "errorMessage"));
        } catch (JSONException e) {
            throw new ParseException2(e);
        }
    }

    private static Optional<String> optString(JSONObject json, String key) {
        return json.has(key) ? new Present<>(json.optString(key)) : Optionals.<String>empty();
    }

    public static List<Geofence2> parseGeofences(JSONArray array) throws JSONException {
        List<Geofence2> geofences = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject n = array.getJSONObject(i);
            geofences.add(new Geofence2(n.getString("id"), new LatLng(n.getDouble("latitude"), n.getDouble("longitude")),
                    n.getString("message"), timespans(n), n.optString("data"), n.optInt("matchRange", 200),
                    n.optBoolean("triggerOnExit"), n.optInt("dwellingMinutes"), cooldownGroups(n),
                    n.optBoolean("landingPage"), n.optBoolean("geotrigger"), n.optBoolean("applink"),
                    strings(n.optJSONArray("segmentationIds")), segmentationProperties(n)));
        }
        return geofences;
    }

    public static List<Beacon> parseBeacons(JSONArray array) throws JSONException {
        List<Beacon> beacons = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject n = array.getJSONObject(i);
            beacons.add(new Beacon(n.getString("id"), n.getInt("major"),
                    n.has("minor") ? new Present<>(n.getInt("minor")) : Optionals.<Integer>empty(),
                    n.getString("message"), timespans(n), n.optString("data"), n.optInt("matchRange"),
                    n.optBoolean("triggerOnExit"), n.optInt("dwellingMinutes"), cooldownGroups(n),
                    n.optBoolean("landingPage"), n.optBoolean("geotrigger"), n.optBoolean("applink"),
                    strings(n.optJSONArray("segmentationIds")), segmentationProperties(n)));
        }
        return beacons;
    }

    public static List<String> strings(JSONArray array) throws JSONException {
        List<String> strings = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) strings.add(array.getString(i));
        return strings;
    }

    private static List<Timespan> timespans(JSONObject n) throws JSONException {
        List<Timespan> timespans = new ArrayList<>();
        JSONArray array = n.optJSONArray("timespans");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject t = array.getJSONObject(i);
            timespans.add(new Timespan(
                    t.has("start") ? new Present<>(new Date(t.getLong("start"))) : Optionals.<Date>empty(),
                    t.has("end") ? new Present<>(new Date(t.getLong("end"))) : Optionals.<Date>empty()));
        }
        return timespans;
    }

    private static List<CooldownGroup> cooldownGroups(JSONObject n) throws JSONException {
        List<CooldownGroup> groups = new ArrayList<>();
        JSONArray array = n.optJSONArray("cooldownGroups");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject g = array.getJSONObject(i);
            groups.add(new CooldownGroup(g.getString("name"), g.getInt("seconds")));
        }
        return groups;
    }

    private static List<Geofence> segmentationProperties(JSONObject n) throws JSONException {
        List<Geofence> properties = new ArrayList<>();
        JSONArray array = n.optJSONArray("segmentationProperties");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject p = array.getJSONObject(i);
            properties.add(new Geofence(p.getString("id"), p.getInt("occurrences"),
                    SegmentationOperator.valueOf(p.getString("operator")), p.getInt("interval")));
        }
        return properties;
    }
}
