/*
 * Holds one issue-level analytics record: product id, analytics type, currency, price, event id
 * and a time stamp. All values are strings, so price keeps whatever text the caller sets. The
 * constructor stamps the current UTC time, and setOccured_at can overwrite it. @ColumnInfo gives
 * the Room column names, and @Expose marks the fields Gson writes when it skips unannotated ones.
 */
package com.alvavex.svenbenny.mibkit.db.tables;

import android.arch.persistence.room.ColumnInfo;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class IssueEvents implements Serializable{

    private  int ID;

    @Expose
    @ColumnInfo(name = "product_id")
    private String product_id;

    @Expose
    @ColumnInfo(name = "analytics_type")
    private String analytics_type;

    @Expose
    @ColumnInfo(name = "currency")
    private String currency;

    @Expose
    @ColumnInfo(name = "price")
    private String price;

    @Expose
    @ColumnInfo(name = "occured_at")
    private String occured_at;

    @Expose
    @ColumnInfo(name = "analytics_event_id")
    private String analytics_event_id;

    /**
     * Stamps the creation time, so a record built now and stored later keeps the moment it was
     * created, not the moment it was saved.
     */
    public IssueEvents(){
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


    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getAnalytics_type() {
        return analytics_type;
    }

    public void setAnalytics_type(String analytics_type) {
        this.analytics_type = analytics_type;
    }

    /**
     * Uses the same format as AppEvents: English day and month names from Locale.US, with the time
     * zone printed as UTC followed by +0000.
     */
    private String nowDateTime(){
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z Z", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

}
