package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.ScrubberAdapter;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;

/**
 * Drawer at the bottom of the reader that slides the scrubber in and out; it follows the selected vertical.
 */
public class ScrubberDrawer extends FrameLayout implements ViewPager.OnPageChangeListener {
    private ScrubberView mScrubber;
    private boolean mOpened;

    public ScrubberDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mScrubber = (ScrubberView) findViewById(R.id.scrubber);
        mScrubber.setVisibility(INVISIBLE);
    }

    public void setMIBIssue(MIBIssue issue, boolean readBackwards) {
        mScrubber.setAdapter(new ScrubberAdapter(getResources(), issue, readBackwards));
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void animateOpen() {
        mOpened = true;
        mScrubber.setVisibility(VISIBLE);
        mScrubber.setTranslationY(getHeight());
        mScrubber.animate().translationY(0f);
    }

    public void animateClose() {
        mOpened = false;
        mScrubber.animate().translationY(getHeight()).withEndAction(() -> mScrubber.setVisibility(INVISIBLE));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mScrubber.setSelection(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
