/*
 * Holds one View in a process-wide instance created on first use; addView replaces any earlier
 * view, and getView returns null until a view is added.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.view.View;

public class HandlePopUpModalInlineVideo {

    private static HandlePopUpModalInlineVideo mInstance = null;
    private View popUpModalView = null;


    public static HandlePopUpModalInlineVideo getInstance(){
        if(mInstance == null){
            mInstance = new HandlePopUpModalInlineVideo();
        }
        return mInstance;
    }

    public View getView() {
        return popUpModalView;
    }

    public void addView(View popUpModalView) {
        this.popUpModalView = popUpModalView;
    }

}
