/*
 * Computes how many pixels to trim from each side when an issue page is larger than the screen,
 * with both borders clamped to zero.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class IssueBorder {
    
    public int mBorderHeight = 0;
    public int mBorderWidth = 0;
    public int mIssueHeight = 0;
    public int mIssueWidth = 0;
    
    public IssueBorder(DisplayMetrics dMetrics, int mOrientation, int mIssueHeight, int mIssueWidth) {

        this.mIssueHeight = mIssueHeight;
        this.mIssueWidth = mIssueWidth;
        // Half of the height overflow: an issue 2000 high on a 1600-pixel screen gives (2000 -
        // 1600) / 2 = 200, and a screen taller than the issue gives a negative value that is
        // clamped to 0 below.
        mBorderHeight = (this.mIssueHeight - dMetrics.heightPixels) / 2;
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            mBorderWidth = (this.mIssueHeight - Math.min(dMetrics.widthPixels, this.mIssueWidth)) / 2;
        }
        else {
            mBorderWidth = (this.mIssueHeight - Math.min(dMetrics.widthPixels, this.mIssueHeight)) / 2;
        }
        if (mBorderHeight < 0) {
            mBorderHeight = 0;
        }

        if (mBorderWidth < 0) {
            mBorderWidth = 0;
        }
    }

    /**
     * Note the argument order here, with widths before heights, which is not the order of the
     * fields.
     */
    public IssueBorder(int mBorderWidth, int mBorderHeight, int mOrientation, int mIssueWidth, int mIssueHeight) {
        this.mIssueHeight = mIssueHeight;
        this.mIssueWidth = mIssueWidth;
        // Same arithmetic as above, with the mBorderHeight argument in place of the screen height:
        // an issue height of 1200 and a value of 1000 give 100.
        this.mBorderHeight = (this.mIssueHeight - mBorderHeight) / 2;

        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            this.mBorderWidth = (this.mIssueHeight - Math.min(mBorderWidth, this.mIssueWidth)) / 2;
        }
        else {
            this.mBorderWidth = (this.mIssueHeight - Math.min(mBorderWidth, this.mIssueHeight)) / 2;
        }

        if (this.mBorderHeight < 0) {
            this.mBorderHeight = 0;
        }

        if (this.mBorderWidth < 0) {
            this.mBorderWidth = 0;
        }
    }
}
