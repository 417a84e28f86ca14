package com.calravik.retail.android.internal.service.beacon;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Class that provides support for beacons. Provides a method to check if beacons supported,
 * and a method to get the BeaconRangeCallbackSource on devices that support beacons.
 */
public class BeaconSupport {
  private static BeaconRangeCallbackSource instance;

  /**
   * Needs API 18 or higher, the beacon library on the classpath, and Bluetooth LE hardware. The
   * lookup by name means a build without the library returns false instead of failing.
   */
  public static boolean isSupported(Context context) {
    if (Build.VERSION.SDK_INT < 18) {
      return false;
    }

    try {
      Class.forName("org.altbeacon.beacon.Beacon");
    } catch (ClassNotFoundException e) {
      return false;
    }

    if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      return false;
    }

    return true;
  }

  /**
   * The first source created is cached and returned on every later call. Throws when beacons are
   * unsupported, so callers check isSupported first.
   */
  public static BeaconRangeCallbackSource getInstance(Context context) {
    if (instance != null) {
      return instance;
    }
    if (!isSupported(context)) {
      throw new IllegalStateException("Beacons not supported");
    }
    return instance = new BeaconRanger(context);
  }
}
