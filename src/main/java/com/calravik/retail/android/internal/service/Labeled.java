/*
 * One accessor returning a string label.
 */
package com.calravik.retail.android.internal.service;

public interface Labeled {
    String getLabel();
}
