/*
 * A Filter2 with an extra optional value of generic type T; equality and hashing extend the
 * parent's to cover the added field.
 */
package com.calravik.retail.android.internal.b.c;

import com.calravik.retail.android.internal.util.Optional;

public final class TypedFilter<T> extends Filter2
{
    private final Optional<T> typedValue;

    public TypedFilter(boolean enabled, Optional<T> typedValue, Optional<String> key,
            Optional<String> value)
    {
        super(enabled, key, value);
        this.typedValue = typedValue;
    }

    public final Optional<T> getTypedValue()
    {
        return typedValue;
    }

    @Override
    public final boolean equals(final Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        // The parent check covers enabled, key and value; this method then adds only typedValue.
        if (!super.equals(obj))
            return false;

        // T is erased at run time, so this cast cannot be checked; typedValue is compared through
        // its own equals, whatever its type.
        @SuppressWarnings("unchecked")
        final TypedFilter<T> that = (TypedFilter<T>) obj;

        if (typedValue != null ? !typedValue.equals(that.typedValue) : that.typedValue != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode()
    {
        int result = super.hashCode();
        // Folds typedValue into the parent's hash with the same 31 multiplier, with null counting
        // as 0.
        result = 31 * result + (typedValue != null ? typedValue.hashCode() : 0);
        return result;
    }

}
