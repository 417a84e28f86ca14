package com.calravik.retail.android.internal.util;

import java.util.NoSuchElementException;
import java.util.Objects;

public class Optional<T> {
    private final T value;

    Optional(T value) {
        this.value = value;
    }

    public boolean isPresent() {
        return value != null;
    }

    public boolean isEmpty() {
        return value == null;
    }

    public boolean isAbsent() {
        return value == null;
    }

    public T get() {
        if (value == null) throw new NoSuchElementException();
        return value;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    public T getOrElse(T other) {
        return orElse(other);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Optional && Objects.equals(value, ((Optional<?>) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value == null ? "None" : "Some(" + value + ")";
    }
}
