// Stand-in for the AdMarvel SDK's AdMarvelView: an empty view, requestNewAd loads nothing.
package com.admarvel.android.ads;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.Map;

public class AdMarvelView extends FrameLayout {

    public AdMarvelView(Activity activity, AdSize adSize) {
        super(activity);
    }

    public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId) {
    }

    public void resume(Activity activity) {
    }

    public void pause(Activity activity) {
    }

    public void destroy() {
    }
}
