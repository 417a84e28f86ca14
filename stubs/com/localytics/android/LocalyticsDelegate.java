// Stands in for the Localytics SDK's event tagger: keeps the events it was sent and those it uploaded.
package com.localytics.android;

import java.util.LinkedHashMap;
import java.util.Map;

class LocalyticsDelegate {
    final Map<String, Map<String, String>> tagged = new LinkedHashMap<>();
    final Map<String, Map<String, String>> uploaded = new LinkedHashMap<>();

    void tagEvent(String event, Map<String, String> attributes) {
        tagged.put(event, attributes);
    }

    void upload() {
        uploaded.putAll(tagged);
        tagged.clear();
    }

    boolean isLoggingEnabled() {
        return false;
    }
}
