package com.calravik.retail.android.internal.service.http.json;

public class ParseException2 extends Exception {
    public ParseException2(Throwable cause) {
        super(cause);
    }
}
