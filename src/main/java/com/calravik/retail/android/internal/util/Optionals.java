package com.calravik.retail.android.internal.util;

public final class Optionals {
    public static <T> Optional<T> empty() {
        return new Optional<>(null);
    }

    public static <T> Optional<T> absent() {
        return empty();
    }
}
