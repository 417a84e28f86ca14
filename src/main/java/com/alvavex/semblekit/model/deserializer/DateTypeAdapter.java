/*
 * Gson adapter that reads and writes dates as text in one fixed pattern with a numeric zone
 * offset. It uses the US locale so that parsing does not depend on the device language.
 */
package com.alvavex.semblekit.model.deserializer;

import android.util.Log;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTypeAdapter extends TypeAdapter<Date> {
    private static final String TAG = "DateTypeAdapter";
    private SimpleDateFormat mDateFormat;

    public DateTypeAdapter() {
        // The Z pattern letter expects a numeric offset such as +0000, so a date ending in a
        // literal Z letter does not parse.
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    }


    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        String date = mDateFormat.format(value);
        out.value(date);
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        try {
            return mDateFormat.parse(in.nextString());
        } catch (ParseException e) {
            Log.e(TAG, "Unable to parse date", e);
            // A string that fails to parse becomes the epoch, time zero, instead of throwing; the
            // error is logged.
            return new Date(0);
        }
    }
}
