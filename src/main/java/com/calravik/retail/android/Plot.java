package com.calravik.retail.android;

import com.calravik.retail.android.internal.service2.PlotService;

public final class Plot {
    static PlotService service;

    public static boolean isEnabled() {
        return service != null && service.isEnabled();
    }

    public static String getVersion() {
        return "1.0";
    }
}
