/*
 * Per-key send records with Date-based queries and clearing.
 */
package com.calravik.retail.android.internal.service;

import java.util.Date;

public interface SendLog {
    boolean hasSentSince(String key, Date date);

    void recordSend(String key, Date date);

    void clear();
}
