/*
 * Single boolean availability check for implementers.
 */
package com.calravik.retail.android.internal.service;

public interface Availability {
    boolean isAvailable();
}
