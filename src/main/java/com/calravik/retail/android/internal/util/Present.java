package com.calravik.retail.android.internal.util;

import java.util.Objects;

public final class Present<T> extends Optional<T> {
    public Present(T value) {
        super(Objects.requireNonNull(value));
    }
}
