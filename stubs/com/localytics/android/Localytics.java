// Stands in for the Localytics SDK's public facade (com.localytics.android.Localytics): keeps what it was sent.
package com.localytics.android;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Localytics {
    static Application application;
    static String pushRegistrationId;
    static final List<Map<String, String>> messages = new ArrayList<>();
    public static final List<String> screens = new ArrayList<>();
    public static final List<String> events = new ArrayList<>();

    public static void autoIntegrate(Application app) {
        application = app;
    }

    public static void setPushRegistrationId(String registrationId) {
        pushRegistrationId = registrationId;
    }

    public static void tagScreen(String screen) {
        screens.add(screen);
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        events.add(eventName);
    }

    public static boolean handleFirebaseMessage(Map<String, String> data) {
        if (data == null || !data.containsKey("ll")) return false;
        messages.add(data);
        return true;
    }

    static final class Log {
        static void e(String message) {
            android.util.Log.e("Localytics", message);
        }

        static void e(String message, Exception e) {
            android.util.Log.e("Localytics", message, e);
        }

        static void v(String message) {
            android.util.Log.v("Localytics", message);
        }
    }
}
