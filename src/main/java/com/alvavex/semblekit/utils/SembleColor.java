/*
 * Turns a space-separated "r g b a" string of 0–1 floats into a packed Android ARGB int. A null
 * string gives fully transparent black.
 */
package com.alvavex.semblekit.utils;

import android.graphics.Color;

public class SembleColor extends Color{
    public static int rgba(String parseStr) {
        if(parseStr!=null){
            String[] pars = parseStr.split(" ");
            // Each channel is truncated, so 0.5 gives (int) 127.5 = 127.
            return Color.argb((int)(Float.parseFloat(pars[3])*255.),((int)(Float.parseFloat(pars[0])*255.)),((int)(Float.parseFloat(pars[1])*255.)),(int)(Float.parseFloat(pars[2])*255.));
        }else
            return Color.argb(0,0,0,0);
    }
}
