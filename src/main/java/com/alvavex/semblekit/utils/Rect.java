/*
 * Holds an axis-aligned rectangle as four float edges. It can be built empty, copied from another
 * rectangle, or parsed from an origin-and-size string, and it offers scaling, width and height
 * access, and a vertical overlap test.
 */
package com.alvavex.semblekit.utils;

import java.io.Serializable;

public class Rect implements Serializable {
    private static final String TAG = "Rect";
    public float left, top, right, bottom;

    public Rect() {
        left=0;
        top=0;
        right=0;
        bottom=0;
    }

    public Rect(Rect r) {
        left = r.left;
        top = r.top;
        right = r.right;
        bottom= r.bottom;
    }

    /**
     * Braces and commas are stripped and the rest is split on single spaces, so "{{10, 20}, {30,
     * 40}}" becomes "10 20 30 40". The last two values are a size added to the origin, giving
     * right 40 and bottom 60.
     */
    public Rect(String frame) {
        String[] params = frame.replaceAll("\\{|\\}|,","").split(" ");
        left = Float.valueOf(params[0]);
        top = Float.valueOf(params[1]);
        right = Float.valueOf(params[2])+left;
        bottom= Float.valueOf(params[3])+top;
    }
    /**
     * All four edges, vertical ones included, are multiplied by the same width, so the stored
     * values act as fractions of the screen width.
     */
    public Rect designedFrame(float screenWidth) {
        Rect ret = new Rect();
        ret.left = left*screenWidth;
        ret.top = top*screenWidth;
        ret.right = right*screenWidth;
        ret.bottom = bottom*screenWidth;
        return ret;
    }
    public float getWidth(){return right-left;}
    public float getHeight(){return bottom-top;}
    public void setWidth(float width){
        right=left+width;
    }
    public void setHeight(float height){
        bottom=top+height;
    }
    /**
     * Tests only vertical overlap with the range, and both bounds are inclusive.
     */
    public boolean intersect(float minOfScreen, float maxOfScreen) {
        return top<=maxOfScreen && bottom >= minOfScreen;
    }
}
