/*
 * Contract for anything that can be asked to refresh itself.
 */
package com.calravik.retail.android.internal.service2;

public interface Refreshable {
    void refresh();
}
