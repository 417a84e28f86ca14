package com.calravik.retail.android.internal.util;

import java.util.Collection;

public final class CollectionUtils {
    public static String toString(Collection<?> items) {
        return items == null ? "null" : items.toString();
    }
}
