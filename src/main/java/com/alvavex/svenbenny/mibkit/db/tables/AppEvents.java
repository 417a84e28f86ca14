/*
 * Holds one app-level analytics record: a URL, an event id string and a time stamp that the
 * constructor fills with the current UTC time. The @ColumnInfo names map fields to Room columns,
 * and @Expose marks the fields that Gson writes when it is set to skip unannotated ones.
 */
package com.alvavex.svenbenny.mibkit.db.tables;

import android.arch.persistence.room.ColumnInfo;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AppEvents implements Serializable{

    private  int ID;

    @Expose
    @ColumnInfo(name = "url")
    private String url;

    @Expose
    @ColumnInfo(name = "occurred_at")
    private String occured_at;

    @Expose
    @ColumnInfo(name = "analytics_event_id")
    private String analytics_event_id;

    public AppEvents(){
        this.occured_at = nowDateTime();
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getOccured_at() {
        return occured_at;
    }

    public void setOccured_at(String occured_at) {
        this.occured_at = occured_at;
    }

    public String getAnalytics_event_id() {
        return analytics_event_id;
    }

    public void setAnalytics_event_id(String analytics_event_id) {
        this.analytics_event_id = analytics_event_id;
    }

    /**
     * Builds a new formatter on each call. Locale.US keeps the day and month names in English, and
     * the UTC zone prints as UTC followed by +0000.
     */
    private String nowDateTime(){
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z Z", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

}
