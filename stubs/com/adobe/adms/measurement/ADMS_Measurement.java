// Stands in for Adobe AppMeasurement 3.x (ADMS_Measurement), which no registry serves: keeps the states and links it was sent.
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ADMS_Measurement {
    private static final ADMS_Measurement INSTANCE = new ADMS_Measurement();
    public final List<String> states = new ArrayList<>();
    public final List<String> links = new ArrayList<>();
    public String reportSuiteIDs;
    public String trackingServer;
    public boolean offlineTrackingEnabled;
    public Activity activity;

    public static ADMS_Measurement sharedInstance() {
        return INSTANCE;
    }

    public static ADMS_Measurement sharedInstance(Context context) {
        return INSTANCE;
    }

    public void configureMeasurement(String reportSuiteIDs, String trackingServer) {
        this.reportSuiteIDs = reportSuiteIDs;
        this.trackingServer = trackingServer;
    }

    public void setDebugLogging(boolean debugLogging) {
    }

    public void setOfflineTrackingEnabled(boolean enabled) {
        offlineTrackingEnabled = enabled;
    }

    public void setOfflineHitLimit(int limit) {
    }

    public void startActivity(Activity activity) {
        this.activity = activity;
    }

    public void stopActivity() {
        activity = null;
    }

    public void trackAppState(String state) {
        states.add(state);
    }

    public void trackAppState(String state, Hashtable<String, Object> contextData) {
        states.add(state);
    }

    public void trackLink(String linkURL, String linkType, String linkName, Hashtable<String, Object> contextData, Hashtable<String, Object> variables) {
        links.add(linkName + " " + linkURL);
    }
}
