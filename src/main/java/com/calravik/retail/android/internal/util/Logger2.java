package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

public final class Logger2 {
    public static void log(Context context, String tag, String message, Object... args) {
        Log.d(tag, format(message, args));
    }

    public static void log(Context context, String tag, String message, Throwable error) {
        Log.d(tag, message, error);
    }

    public static void info(Context context, String tag, String message, Object... args) {
        Log.i(tag, format(message, args));
    }

    public static void warn(Context context, String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(Context context, String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(Locale.US, message, args);
    }
}
