/*
 * Unchecked error built from a reply's key and value, formatted as key<value>, with "No message"
 * and "Unknown" filling in absent parts.
 */
package com.calravik.retail.android.internal.service.http;

import com.calravik.retail.android.internal.util.Optional;

public class SyncException extends RuntimeException {

    private SyncException(final String message) {
        super(message);
    }

    public SyncException(final Optional<String> key, final Optional<String> value) {
        this(
            (key.isEmpty() ? "No message" : key.get()) + "<" +
            (value.isEmpty() ? "Unknown" : value.get()) + ">"
        );
    }

    public SyncException() {
        super();
    }
}
