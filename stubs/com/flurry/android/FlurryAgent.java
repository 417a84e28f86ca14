// Stands in for the Flurry SDK's FlurryAgent: keeps the events it was sent.
package com.flurry.android;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
    public static final List<Pair<String, Map<String, String>>> events = new ArrayList<>();
    public static String apiKey;

    public static void init(Context context, String key) {
        apiKey = key;
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        events.add(new Pair<>(eventId, parameters));
    }
}
