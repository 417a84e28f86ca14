// Stand-in for the AdMarvel SDK's AdMarvelUtils (ads load nothing here).
package com.admarvel.android.ads;

import android.app.Activity;

import java.util.Map;

public class AdMarvelUtils {
    public static void initialize(Activity activity, Map<?, String> thirdPartyUrls) {
    }
}
