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

    public interface AdMarvelViewListener {
        void onClickAd(AdMarvelView adMarvelView, String url);

        void onAdUnloaded(AdMarvelView adMarvelView);

        void onRequestAd(AdMarvelView adMarvelView);

        void onReceiveAd(AdMarvelView adMarvelView);

        void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason);

        void onExpand(AdMarvelView adMarvelView);

        void onClose(AdMarvelView adMarvelView);
    }

    private AdMarvelViewListener mListener;

    public void setListener(AdMarvelViewListener listener) {
        mListener = listener;
    }

    public void setTextBorderColor(int color) {
    }

    public void setTextFontColor(int color) {
    }

    public void setTextBackgroundColor(int color) {
    }

    public void focus() {
        requestFocus();
    }
}
