/*
 * Turns stopped and failed reports into "error" events in the EventStore, tagged with level WARN
 * or ERROR; started reports are ignored. The write is wrapped in a Callback2 and handed to the
 * CallbackRegistry, so it runs whenever the registry runs it, not during the report call. Failures
 * are written to the Android log and never thrown back to the reporter.
 */
package com.calravik.retail.android.internal.database;

import android.util.Log;

import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.EventStore;
import com.calravik.retail.android.internal.service.Labeled;
import com.calravik.retail.android.internal.service.NetworkErrors;
import com.calravik.retail.android.internal.service.Reporter;
import com.calravik.retail.android.internal.service2.Callback2;
import com.calravik.retail.android.internal.service2.CallbackRegistry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

public class DbEventLogger implements Reporter {
    private final EventStore eventStore;
    private final Labeled sessionIdSource;
    private final Clock appIdSource;
    private final CallbackRegistry executor;

    public DbEventLogger(EventStore eventStore, Labeled sessionIdSource, CallbackRegistry executor, Clock appIdSource) {
        this.eventStore = eventStore;
        this.sessionIdSource = sessionIdSource;
        this.appIdSource = appIdSource;
        this.executor = executor;
    }

    @Override
    public final void reportStarted(String domain, String message, Optional<Throwable> throwable) { }

    @Override
    public final void reportStopped(String domain, String message, Optional<Throwable> throwable) {
        writeLog("WARN", domain, message, throwable);
    }

    @Override
    public final void reportFailed(String domain, String message, Optional<Throwable> throwable) {
        writeLog("ERROR", domain, message, throwable);
    }

    /**
     * Builds a map of level, message, domain and optionally exception, then stores it with the
     * session label as the event id and the clock's date as the event time.
     */
    private void writeLog(final String level, final String domain, final String message, final Optional<Throwable> throwable) {
        try {
            executor.register(new Callback2() {
                @Override
                public void run() {
                    try {
                        // Sized for the four keys that can be put.
                        HashMap<String, String> values = new HashMap<String, String>(4);

                        values.put("level", level);
                        values.put("message", message);
                        values.put("domain", domain);

                        // When no throwable is given, the map has no exception key.
                        if (!throwable.isAbsent()) {
                            Throwable rex = throwable.get();
                            // network failures only keep their message, others the full stack trace
                            if (!NetworkErrors.isNetworkException(rex)) {
                                // The stored text is the throwable's toString, a newline, then the
                                // printed stack trace.
                                StringWriter sw = new StringWriter();
                                sw.write(rex.toString());
                                sw.write("\n");
                                rex.printStackTrace(new PrintWriter(sw));
                                sw.flush();
                                sw.close();
                                values.put("exception", sw.toString());
                            }
                            else {
                                values.put("exception", rex.getMessage());
                            }
                        }

                        eventStore.addEventWithParams(sessionIdSource.getLabel(), "error", appIdSource.getDate(), values);
                    }
                    catch (Exception e) {
                        Log.e("Plot/SqLiteEventLogDao", "Failed to log event in DB (2)", e);
                    }
                }
            });
        }
        catch (Exception e) {
            Log.e("Plot/SqLiteEventLogDao", "Failed to log event in DB (1)", e);
        }
    }
}
