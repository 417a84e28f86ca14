/*
 * Holds one vertical-level analytics record: issue and vertical ids, duration, percentage read,
 * URL, event id and a time stamp. Duration and percentage are kept as strings, so any number
 * formatting happens before the setters are called. The constructor stamps the current UTC time.
 * @ColumnInfo and @Expose name the Room columns and the fields Gson writes.
 */
package com.alvavex.svenbenny.mibkit.db.tables;

import android.arch.persistence.room.ColumnInfo;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class VerticalEvents implements Serializable{

    private  int ID;

    @Expose
    @ColumnInfo(name = "issue_id")
    private String issue_id;

    @Expose
    @ColumnInfo(name = "vertical_id")
    private String vertical_id;

    @Expose
    @ColumnInfo(name = "duration")
    private String duration;

    @Expose
    @ColumnInfo(name = "percentage_read")
    private String percentage_read;

    @Expose
    @ColumnInfo(name = "occured_at")
    private String occured_at;

    @Expose
    @ColumnInfo(name = "analytics_event_id")
    private String analytics_event_id;

    @Expose
    @ColumnInfo(name = "url")
    private String url;

    /**
     * occured_at starts as the creation time in UTC and stays that way unless setOccured_at
     * replaces it.
     */
    public VerticalEvents(){
        this.occured_at = nowDateTime();
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Creates a fresh formatter on each call, with English names from Locale.US and the zone fixed
     * to UTC, printed as both a name and a +0000 offset.
     */
    private String nowDateTime(){
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z Z", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getPercentage_read() {
        return percentage_read;
    }

    public void setPercentage_read(String percentage_read) {
        this.percentage_read = percentage_read;
    }

    public String getIssue_id() {
        return issue_id;
    }

    public void setIssue_id(String issue_id) {
        this.issue_id = issue_id;
    }

    public String getVertical_id() {
        return vertical_id;
    }

    public void setVertical_id(String vertical_id) {
        this.vertical_id = vertical_id;
    }

}
