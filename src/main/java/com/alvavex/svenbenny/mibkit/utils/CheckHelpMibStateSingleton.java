/*
 * Keeps a single int state, starting at 0, in an instance created on first use, so every caller of
 * Instance() reads and writes the same value.
 */
package com.alvavex.svenbenny.mibkit.utils;

public class CheckHelpMibStateSingleton {
    private static CheckHelpMibStateSingleton instance;
    private int mCheckState = 0;

    private CheckHelpMibStateSingleton() { }

    public static CheckHelpMibStateSingleton Instance() {
        if (instance == null) {
            instance = new CheckHelpMibStateSingleton();
        }
        return instance;
    }

    public int getState() {
        return mCheckState;
    }

    public void setState(int state) {
        this.mCheckState = state;
    }
}
