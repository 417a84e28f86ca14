package com.calravik.retail.android;

import android.content.Context;

import com.calravik.retail.android.internal.service2.PlotService;
import com.calravik.retail.android.internal.service2.PlotServiceController;

public final class Plot {
    static PlotService service;

    /** Hands the configuration to the background service; it enables itself on first run when the configuration says so. */
    public static void init(Context context, PlotConfiguration configuration) {
        Context app = context.getApplicationContext();
        service = new PlotServiceController(new ComponentsImpl.PreferencesConsent(app), ComponentsImpl.fileLog(app), app);
        service.configure(configuration);
    }

    public static void enable() {
        service.start();
    }

    public static void disable() {
        service.stop();
    }

    public static boolean isEnabled() {
        return service != null && service.isEnabled();
    }

    public static String getVersion() {
        return "1.0";
    }
}
