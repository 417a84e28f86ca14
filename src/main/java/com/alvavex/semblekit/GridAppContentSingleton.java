/*
 * Keeps process-wide shared state for the grid screen in one lazily created instance: the loaded
 * AppContent, a start page string, an int PDF value, the grid Fragment, a transition int array and
 * a pull-to-refresh flag. Code that sets a value and code that reads it later share it through
 * getInstance(). Nothing is copied or synchronized, so every caller sees the same references.
 */
package com.alvavex.semblekit;

import android.support.v4.app.Fragment;

import com.alvavex.semblekit.model.blocks.AppContent;

public class GridAppContentSingleton {

    /**
     * Set once by getInstance() and never reset, so the shared state lives as long as the class
     * stays loaded.
     */
    private static GridAppContentSingleton instance = null;

    private AppContent mAppContent = null;
    private String mStartPage = null;
    private int mPdfToIssue = 0;
    private Fragment mGridFragment = null;
    private int[] mTransitionType = null;
    private boolean mPullToRefresh = false;

    private GridAppContentSingleton() {

    }

    /**
     * The outer null check skips the lock once the instance exists. The inner check stops a thread
     * that was waiting on the lock from creating a second instance.
     */
    public static GridAppContentSingleton getInstance() {
        if (instance == null) {
            synchronized (GridAppContentSingleton.class) {
                if (instance == null) {
                    instance = new GridAppContentSingleton();
                }
            }
        }
        return instance;
    }

    public AppContent getAppContent() {
        return mAppContent;
    }

    public void setAppContent(AppContent mAppContent) {
        this.mAppContent = mAppContent;
    }

    public String getStartPage() {
        return mStartPage;
    }

    public void setStartPage(String mStartPage) {
        this.mStartPage = mStartPage;
    }

    public int getPdfToIssue() {
        return mPdfToIssue;
    }

    public void setPdfToIssue(int mPdfToIssue) {
        this.mPdfToIssue = mPdfToIssue;
    }

    public Fragment getGridFragment() {
        return mGridFragment;
    }

    public void setGridFragment(Fragment mGridFragment) {
        this.mGridFragment = mGridFragment;
    }

    /**
     * Returns the stored array itself, so a caller that changes its elements changes them for
     * every later reader.
     */
    public int[] getTransitionType() {
        return mTransitionType;
    }

    public void setTransitionType(int[] mTransitionType) {
        this.mTransitionType = mTransitionType;
    }

    public boolean getPullToRefresh() {
        return mPullToRefresh;
    }

    public void setPullToRefresh(boolean mPullToRefresh) {
        this.mPullToRefresh = mPullToRefresh;
    }
}
