package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.util.Log;

import com.calravik.retail.android.internal.service.CompositeReporter;
import com.calravik.retail.android.internal.service.Reporter;

import java.util.Collections;
import java.util.Locale;

public final class Logger2 {
    private static volatile Reporter reporter = new CompositeReporter(Collections.<Reporter>emptyList());

    /** Where log lines go besides logcat: the SDK's database and, when debugging, its log file. */
    public static void setReporter(Reporter to) {
        reporter = to;
    }

    public static void log(Context context, String tag, String message, Object... args) {
        Log.d(tag, format(message, args));
        reporter.reportStarted(tag, format(message, args), Optionals.<Throwable>empty());
    }

    public static void log(Context context, String tag, String message, Throwable error) {
        Log.d(tag, message, error);
        reporter.reportStarted(tag, message, new Present<>(error));
    }

    public static void info(Context context, String tag, String message, Object... args) {
        Log.i(tag, format(message, args));
        reporter.reportStarted(tag, format(message, args), Optionals.<Throwable>empty());
    }

    public static void warn(Context context, String tag, String message) {
        Log.w(tag, message);
        reporter.reportStopped(tag, message, Optionals.<Throwable>empty());
    }

    public static void error(Context context, String tag, String message, Throwable error) {
        Log.e(tag, message, error);
        reporter.reportFailed(tag, message, error == null ? Optionals.<Throwable>empty() : new Present<>(error));
    }

    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(Locale.US, message, args);
    }
}
