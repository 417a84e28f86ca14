package com.aldevio.avid.library.adcolony.utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class AvidJSONUtil {
    public static JSONObject getTreeJSONObject(JSONObject state, double timestamp) {
        JSONObject tree = new JSONObject();
        try {
            tree.put("timestamp", timestamp);
            if (state != null) {
                tree.put("rootView", state);
            }
        } catch (JSONException ignored) {
        }
        return tree;
    }

    public static boolean equalStates(JSONObject a, JSONObject b) {
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }
}
