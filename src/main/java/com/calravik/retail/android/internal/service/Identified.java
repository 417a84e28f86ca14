/*
 * One accessor returning a string identifier.
 */
package com.calravik.retail.android.internal.service;

public interface Identified {
    String getIdentifier();
}
