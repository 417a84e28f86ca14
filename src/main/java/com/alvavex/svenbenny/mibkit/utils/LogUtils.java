package com.alvavex.svenbenny.mibkit.utils;

import android.util.Log;

public class LogUtils {

    public static boolean LOG = false;

    public static void d(String tag, String msg) {
        if (LOG) Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (LOG) Log.d(tag, String.valueOf(msg), tr);
    }

    public static void i(String tag, String msg) {
        if (LOG) Log.i(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        if (LOG) Log.v(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
