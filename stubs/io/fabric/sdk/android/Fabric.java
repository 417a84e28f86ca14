// Stand-in for Fabric (not served here): keeps the kits it was started with.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    public static final List<Object> KITS = new ArrayList<>();

    public static void with(Context context, Object... kits) {
        KITS.addAll(Arrays.asList(kits));
    }
}
