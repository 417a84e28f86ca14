package com.calravik.retail.android.internal.service.resources;

import android.content.Context;

public final class ResourceLookup {
    public static int resolveIcon(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int resolveColor(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "color", context.getPackageName());
        return id == 0 ? 0 : context.getColor(id);
    }
}
