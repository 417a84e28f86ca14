package com.calravik.retail.android.internal.service.beacon;

public final class BeaconIdentifier {
    private final int major;
    private final int minor;

    public BeaconIdentifier(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
