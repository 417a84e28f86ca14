package com.calravik.retail.android;

public class PlotConfiguration {
    private final String publicToken;
    private final boolean enableOnFirstRun = true;
    private final int cooldownPeriod = 0;

    public PlotConfiguration(String publicToken) {
        this.publicToken = publicToken;
    }

    public String getPublicToken() {
        return publicToken;
    }

    public boolean getEnableOnFirstRun() {
        return enableOnFirstRun;
    }

    public int getCooldownPeriod() {
        return cooldownPeriod;
    }
}
