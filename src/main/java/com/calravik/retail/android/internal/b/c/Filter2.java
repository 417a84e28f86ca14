/*
 * A filter made of an enabled flag and an optional key and value, with value equality over all
 * three fields.
 */
package com.calravik.retail.android.internal.b.c;

import com.calravik.retail.android.internal.util.Optional;

public class Filter2
{
    private final boolean enabled;
    private final Optional<String> key;
    private final Optional<String> value;

    public Filter2(boolean enabled, Optional<String> key, Optional<String> value)
    {
        this.enabled = enabled;
        this.key = key;
        this.value = value;
    }

    public final boolean isEnabled()
    {
        return enabled;
    }

    public final Optional<String> getKey()
    {
        return key;
    }

    public final Optional<String> getValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Exact class check, so a Filter2 never equals a TypedFilter instance.
        if (o == null || getClass() != o.getClass()) return false;

        Filter2 filter = (Filter2) o;

        if (enabled != filter.enabled) return false;
        // Key and value are each compared null-safely, so null in the same slot counts as equal.
        if (value != null ? !value.equals(filter.value) : filter.value != null) return false;
        return !(key != null ? !key.equals(filter.key) : filter.key != null);

    }

    @Override
    public int hashCode()
    {
        // The 31-multiplier fold takes enabled as 1 or 0, then key, then value, with null as 0;
        // for example, enabled with both null gives 31 * (31 * 1 + 0) + 0 = 961.
        int result = (enabled ? 1 : 0);
        result = 31 * result + (key != null ? key.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
}
