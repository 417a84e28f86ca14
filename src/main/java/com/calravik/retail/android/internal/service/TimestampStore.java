/*
 * Long timestamps stored per string key, read back as Optional, and cleared together.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.util.Optional;

public interface TimestampStore {
    Optional<Long> getTimestamp(String key);
    void clearTimestamps();
    void setTimestamp(String key, long value);
}
