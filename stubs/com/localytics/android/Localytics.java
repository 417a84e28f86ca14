// Stands in for the Localytics SDK's public facade (com.localytics.android.Localytics): keeps what it was sent.
package com.localytics.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Localytics {
    static String pushRegistrationId;
    public static final List<String> screens = new ArrayList<>();
    public static final List<String> events = new ArrayList<>();

    public static void setPushRegistrationId(String registrationId) {
        pushRegistrationId = registrationId;
    }

    public static String getPushRegistrationId() {
        return pushRegistrationId;
    }

    public static void tagScreen(String screen) {
        screens.add(screen);
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        events.add(eventName);
    }
}
