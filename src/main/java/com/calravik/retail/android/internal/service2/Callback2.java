/*
 * Callback that takes no arguments; CallbackRegistry registers and unregisters instances of it.
 */
package com.calravik.retail.android.internal.service2;

public interface Callback2 {
    void run();
}
