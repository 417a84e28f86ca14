/*
 * Contract for adding and removing Callback2 instances and reporting whether one is registered.
 */
package com.calravik.retail.android.internal.service2;

public interface CallbackRegistry {

    boolean isRegistered();

    void register(Callback2 callback);

    void unregister(Callback2 callback);
}
