/*
 * Slide-show pager that can step pages on a timer and lock out user swiping. The constructor
 * reaches ViewPager's private scroller by reflection and keeps two scrollers, the stock one and a
 * SlideShowScroller, installing the second for timed steps and the first again on a user
 * touch-down. Autoplay is a Handler-posted runnable that moves one page forward and is rescheduled
 * whenever a page settles or is selected. Confirmed single taps are posted to the EventBus as
 * SingleTapEvent.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.alvavex.svenbenny.mibkit.adapters.SlideShowAdapter;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.SlideShowScroller;
import com.viewpagerindicator.PageIndicator;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

public class SlideShowViewPager extends ScrollableViewPager {
    private static String LOG_TAG = "SlideShowViewPager";

    //Es wird nur bis höchstens zu 20x pro Sek. gewechselt damit man das noch sehen kann
    private static int MIN_AUTOPLAY_INTERVAL = 50;


    private GestureDetector mGestureDetector;

    /**
     * Created on the thread that builds the view, so the autoplay runnable runs on that thread's
     * looper.
     */
    private Handler mHandler = new Handler();

    private Field mParentScrollerField;
    /**
     * Records which scroller is installed in ViewPager's mScroller so a reflective swap happens
     * only on a real change.
     */
    private Scroller mCurrentScroller;
    private Scroller mDefaultScroller;
    private SlideShowScroller mAutoPlayScroller;

    /**
     * Each run advances by exactly one page; the reschedule paths remove the pending run before
     * reposting it.
     */
    private Runnable mAutoPlayRunner = new Runnable() {
        @Override
        public void run() {
            int i = getCurrentItem();
            // At Integer.MAX_VALUE the next index would overflow, so it is folded back to a real
            // position first: with a real count of 7, 2147483647 % 7 is 1 and the pager moves to
            // item 2. The adapter must be a SlideShowAdapter here.
            if (i == Integer.MAX_VALUE) {
                i %= ((SlideShowAdapter) getAdapter()).getRealCount();
            }
            if (mCurrentScroller != mAutoPlayScroller) {
                setScroller(mAutoPlayScroller);
            }
            setCurrentItem(i + 1, mUseSmoothScroll);
        }
    };

    private boolean mUserCanScroll = false;
    private PageIndicator mPageIndicator = null;

    private ViewPager.OnPageChangeListener mOnPageChangeListener = null;
    private boolean mUseSmoothScroll = true;

    private int mAutoPlayInterval = MIN_AUTOPLAY_INTERVAL;
    private boolean mAutoPlay = false;

    public SlideShowViewPager(Context paramContext) {
        this(paramContext, null);
    }

    public SlideShowViewPager(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        mGestureDetector = new GestureDetector(paramContext, new GestureListener());
        // Any reflection failure is only printed; construction continues with the fields assigned
        // before it.
        try {
            mParentScrollerField = ViewPager.class.getDeclaredField("mScroller");
            mParentScrollerField.setAccessible(true);
            Field localField = ViewPager.class.getDeclaredField("sInterpolator");
            localField.setAccessible(true);
            // The autoplay scroller reuses ViewPager's static interpolator, while its duration is
            // set separately through setAutoScrollDuration.
            mAutoPlayScroller = new SlideShowScroller(getContext(), (Interpolator) localField.get(null));
            mDefaultScroller = (Scroller) mParentScrollerField.get(this);
            mCurrentScroller = mDefaultScroller;
            return;
        } catch (IllegalArgumentException localIllegalArgumentException) {
            localIllegalArgumentException.printStackTrace();
            return;
        } catch (IllegalAccessException localIllegalAccessException) {
            localIllegalAccessException.printStackTrace();
            return;
        } catch (NoSuchFieldException localNoSuchFieldException) {
            localNoSuchFieldException.printStackTrace();
            return;
        }
    }

    private void setScroller(Scroller paramScroller) {
        try {
            // Replaces ViewPager's private mScroller, so the next scroll animation it starts uses
            // this scroller; mCurrentScroller changes only if the write succeeded.
            mParentScrollerField.set(this, paramScroller);
            mCurrentScroller = paramScroller;
            return;
        } catch (IllegalArgumentException localIllegalArgumentException) {
            localIllegalArgumentException.printStackTrace();
            return;
        } catch (IllegalAccessException localIllegalAccessException) {
            localIllegalAccessException.printStackTrace();
            return;
        }
    }

    public void setPageIndicator(PageIndicator pageIndicator) {
        mPageIndicator = pageIndicator;
        if (mPageIndicator != null) {
            mPageIndicator.setOnPageChangeListener(mOnPageChangeListener);
        }
    }

    public boolean onInterceptTouchEvent(MotionEvent paramMotionEvent) {
        if (!mUserCanScroll)
            return false;
        return super.onInterceptTouchEvent(paramMotionEvent);
    }

    /**
     * The gesture detector sees each event delivered here before the scroll gate, so taps are
     * evaluated even while swiping is locked.
     */
    public boolean onTouchEvent(MotionEvent paramMotionEvent) {
        mGestureDetector.onTouchEvent(paramMotionEvent);
        if (!mUserCanScroll)
            return false;
        return super.onTouchEvent(paramMotionEvent);
    }

    public boolean canScrollHorizontally(int paramInt) {
        if (!mUserCanScroll)
            return false;
        else
            return super.canScrollHorizontally(paramInt);
    }

    @Override
    protected boolean canScroll(View paramView, boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3) {

        if (!mUserCanScroll)
            return false;
        else
            return super.canScroll(paramView, paramBoolean, paramInt1, paramInt2, paramInt3);
    }

    @Override
    protected void onPageScrolled(int paramInt1, float paramFloat, int paramInt2) {
        super.onPageScrolled(paramInt1, paramFloat, paramInt2);
        // An offset of exactly 0 means the pager rests on a page; the next step is then scheduled
        // a full interval later, replacing any pending one.
        if ((mAutoPlay) && (paramFloat == 0)) {
            mHandler.removeCallbacks(mAutoPlayRunner);
            mHandler.postDelayed(mAutoPlayRunner, mAutoPlayInterval);
        }
    }

    public void setUserCanScroll(boolean paramBoolean) {
        mUserCanScroll = paramBoolean;
        // A new listener is built on each call; it restarts the autoplay countdown whenever a page
        // is selected and goes to the indicator if one is set, otherwise to this pager.
        mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int paramInt) {
            }

            public void onPageScrolled(int paramInt1, float paramFloat, int paramInt2) {
            }

            public void onPageSelected(int paramInt) {
                if (mAutoPlay) {
                    mHandler.removeCallbacks(mAutoPlayRunner);
                    mHandler.postDelayed(mAutoPlayRunner, mAutoPlayInterval);
                }
            }
        };
        if (mPageIndicator != null) {
            mPageIndicator.setOnPageChangeListener(mOnPageChangeListener);
            return;
        } else {
            setOnPageChangeListener(mOnPageChangeListener);
            return;
        }
    }

    public void setAutoScrollDuration(int paramInt) {
        mAutoPlayScroller.setScrollDuration(paramInt);
    }

    public void setAutoPlayInterval(int paramInt) {
        // A request of 10 gives 50, while 3000 stays 3000.
        mAutoPlayInterval = Math.max(paramInt, MIN_AUTOPLAY_INTERVAL);
    }

    public void setAutoPlay(boolean paramBoolean) {
        mAutoPlay = paramBoolean;
    }

    public void setSmoothScroll(boolean paramBoolean) {
        mUseSmoothScroll = paramBoolean;
    }

    public void startAutoPlay() {
        // Does nothing unless setAutoPlay(true) was called first.
        if (mAutoPlay)
            mHandler.postDelayed(mAutoPlayRunner, mAutoPlayInterval);
    }

    public void stopAutoPlay() {
        // Only cancels the queued step; mAutoPlay stays set, so a later page settle or selection
        // schedules autoplay again.
        mHandler.removeCallbacks(mAutoPlayRunner);
    }


    private final class GestureListener extends
            GestureDetector.SimpleOnGestureListener {
        private GestureListener() {
        }

        //Das bedeutet unser ViewPager hat einen erkannten SingleTap bekommen
        public boolean onSingleTapConfirmed(MotionEvent event) {
            LogUtils.d(LOG_TAG, "SingleTap detected!");

            if (mAutoPlay) {
                //Sofort zur nächsten Seite wechseln
                mHandler.removeCallbacks(mAutoPlayRunner);
                // Runs the step synchronously on the tap, which also installs the autoplay
                // scroller.
                mAutoPlayRunner.run();
            }

            //Über den EventBus an andere Objekte propagieren
            EventBus.getDefault().post(new SingleTapEvent());

            return true;
        }

        public boolean onDown(MotionEvent event) {
            // Before a user drag, the stock scroller is restored and the pending step cancelled,
            // so the swipe uses ViewPager's own timing; autoplay resumes once the resulting page
            // settles.
            if ((mAutoPlay) && (mUserCanScroll)) {
                if (mCurrentScroller == mAutoPlayScroller)
                    setScroller(mDefaultScroller);
                mHandler.removeCallbacks(mAutoPlayRunner);
            }
            return false;
        }
    }
}
