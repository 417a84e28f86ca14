// Stands in for the multidex support library: the platform (API 21+) loads every dex itself.
package android.support.multidex;

import android.content.Context;

public class MultiDex {
    public static void install(Context context) {
    }
}
