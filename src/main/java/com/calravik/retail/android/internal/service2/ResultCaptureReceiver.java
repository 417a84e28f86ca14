/*
 * Sends one request intent to the service and waits up to two seconds for a broadcast carrying a
 * Parcelable list in the "value" extra. capture() registers this receiver for the response action,
 * starts the service and waits on a condition that onReceive signals. It then unregisters the
 * receiver and returns the list, or an empty list if none arrived.
 */
package com.calravik.retail.android.internal.service2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcelable;

import com.calravik.retail.android.internal.util.Logger2;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

final class ResultCaptureReceiver extends BroadcastReceiver {

    private final Lock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();

    /**
     * Written on the receiving thread and read by the waiting thread after the wait; volatile
     * makes the write visible across them.
     */
    private volatile List<Parcelable> result = null;

    private final Context context;
    private final Intent serviceIntent;
    private final String action;

    public final Object capture() {
        // Broadcasts to a receiver registered without a handler are delivered on the main thread,
        // so waiting there would hold back the response until the timeout.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("Cannot call this method from the main thread. Use a background thread or an AsyncTask to prevent blocking the main thread.");
        }

        IntentFilter intentFilter = new IntentFilter(this.action);
        context.registerReceiver(this, intentFilter);

        // Taking the lock before starting the service makes an early onReceive wait until await
        // releases it, so the signal cannot fire before the wait begins.
        lock.lock();

        // An interrupt ends the wait early and is swallowed; the method then returns whatever
        // result has been stored.
        try {
            // start the service with the request intent
            context.startService(this.serviceIntent);

            // This is blocking
            condition.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        } finally {
            // Make sure we always unlock again
            lock.unlock();
        }

        // The receiver is unregistered whether or not a result arrived.
        context.unregisterReceiver(this);

        // empty when no result arrived before the timeout
        List<Parcelable> captured = result;
        if (captured != null) {
            return captured;
        }
        return Collections.emptyList();
    }

    public ResultCaptureReceiver(Context context, String action, Intent intent) {
        super();

        this.context = context;
        this.action = action;
        this.serviceIntent = intent;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        lock.lock();
        try {
            // Lets the list's Parcelable elements be rebuilt with this class's loader.
            intent.setExtrasClassLoader(this.getClass().getClassLoader());
            this.result = intent.getParcelableArrayListExtra("value");
            condition.signalAll();
        } catch (Exception e) {
            // An exception here skips the signal, so capture() waits out the full timeout and
            // returns an empty list.
            Logger2.error(context, "Plot/CaptureReceiver", "Unhandled exception", e);
        } finally {
            lock.unlock();
        }
    }

}
