/*
 * ConfigStrings is an immutable holder of four Optional string slots that are filled at
 * construction and returned unchanged by their getters. It defines no equals or hashCode, so two
 * instances compare by identity.
 */
package com.calravik.retail.android.internal.b;

import com.calravik.retail.android.internal.util.Optional;

/**
 * Holds four optional string values.
 */
public class ConfigStrings {
    private final Optional<String> primary;
    private final Optional<String> secondary;
    private final Optional<String> tertiary;
    private final Optional<String> quaternary;

    /**
     * Arguments are stored as given with no null check, so a caller that passes null gets null
     * back rather than an empty Optional.
     */
    public ConfigStrings(Optional<String> primary, Optional<String> secondary, Optional<String> tertiary, Optional<String> quaternary) {
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.quaternary = quaternary;
    }

    public final Optional<String> getPrimary() {
        return primary;
    }

    public final Optional<String> getSecondary() {
        return secondary;
    }

    public final Optional<String> getTertiary() {
        return tertiary;
    }

    public final Optional<String> getQuaternary() {
        return quaternary;
    }
}
