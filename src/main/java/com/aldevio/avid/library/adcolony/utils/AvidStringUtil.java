package com.aldevio.avid.library.adcolony.utils;

import org.json.JSONObject;

public final class AvidStringUtil {
    public static String prepareForCommand(String value) {
        return JSONObject.quote(value);
    }
}
