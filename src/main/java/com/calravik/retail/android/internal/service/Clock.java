/*
 * Time source offered as milliseconds, a Date and a Calendar.
 */
package com.calravik.retail.android.internal.service;

import java.util.Calendar;
import java.util.Date;

public interface Clock {
    long getTimeMillis();
    Date getDate();
    Calendar getCalendar();
}
