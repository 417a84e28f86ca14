// Stands in for the multidex support library's MultiDexApplication.
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
