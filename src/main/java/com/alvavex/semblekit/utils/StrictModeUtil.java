/*
 * Builds two StrictMode policies as constants for callers to install. Nothing here applies them.
 */
package com.alvavex.semblekit.utils;

import android.os.Build;
import android.os.StrictMode;

public class StrictModeUtil {
    public static final StrictMode.ThreadPolicy DEFAULT_THREAD_POLICY = new StrictMode.ThreadPolicy.Builder()
            .detectAll()
            .penaltyLog()
            .build();

    public static final StrictMode.VmPolicy DEFAULT_VM_POLICY;

    static {
        // Leaked SQLite or closeable objects are logged and then kill the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .penaltyLog()
                .penaltyDeath();

        // Cleartext network detection is added only on API level 23 and later.
        if (Build.VERSION.SDK_INT >= 23)
            builder.detectCleartextNetwork();
        DEFAULT_VM_POLICY = builder.build();
    }
}
