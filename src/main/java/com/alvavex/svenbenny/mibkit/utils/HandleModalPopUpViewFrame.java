package com.alvavex.svenbenny.mibkit.utils;

public class HandleModalPopUpViewFrame {

    private static HandleModalPopUpViewFrame mInstance = null;
    private int width;

    public static HandleModalPopUpViewFrame Instance() {
        if (mInstance == null) {
            mInstance = new HandleModalPopUpViewFrame();
        }
        return mInstance;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
