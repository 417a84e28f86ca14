// Stands in for the Localytics SDK's event tagger: keeps the events it was sent.
package com.localytics.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class LocalyticsDelegate {
    final List<String> events = new ArrayList<>();

    void tagEvent(String event, Map<String, String> attributes) {
        events.add(event + attributes);
    }

    void upload() {
    }

    boolean isLoggingEnabled() {
        return false;
    }
}
