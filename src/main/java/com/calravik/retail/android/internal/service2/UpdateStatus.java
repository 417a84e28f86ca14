/*
 * Holds one mutable status string that starts as OK; the static fields name the failure values.
 */
package com.calravik.retail.android.internal.service2;

public class UpdateStatus {
    public static String STATUS_OK = "OK";

    public static String STATUS_LOCATION_UPDATE_FAILED = "LOCATION_UPDATE_FAILED";
    public static String STATUS_DATA_UPDATE_FAILED = "DATA_UPDATE_FAILED";

    private String status = STATUS_OK;

    public final String getStatus() {
        return status;
    }

    public final void setStatus(String status) {
        this.status = status;
    }
}
