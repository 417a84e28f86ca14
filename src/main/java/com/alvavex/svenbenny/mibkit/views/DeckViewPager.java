/*
 * Presents a deck of slides as a vertical pager and routes touches on the current page. Touches
 * run through a GestureDetector whose listener posts long-press, double-tap and hot-zone events on
 * the EventBus. Single taps go to clickable areas, popups, image sequences and videos, which take
 * precedence over the hot zone. Animated page changes use a private Scroller that drives a fake
 * drag from computeScroll and ends by snapping to the target page. Saved state adds the view's
 * alpha to the parent pager's state.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Scroller;

import com.alvavex.svenbenny.mibkit.adapters.DeckAdapter;
import com.alvavex.svenbenny.mibkit.events.DoubleTapEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.Transition;
import com.alvavex.svenbenny.mibkit.pagetransformers.FadePageTransformer;
import com.alvavex.svenbenny.mibkit.pdf.ZoomListView;
import com.alvavex.svenbenny.mibkit.renderers.BlockRenderer;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.HashSet;

import com.otaliastudios.zoom.ZoomLayout;

public class DeckViewPager extends VerticalViewPager {
    /**
     * Extends the parent's saved state with the view alpha, so a restored pager keeps its fade
     * level.
     */
    public static class SavedState extends VerticalViewPager.SavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel parcel, ClassLoader classLoader) {
                return new SavedState(parcel, classLoader);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        });
        /**
         * Filled by onSaveInstanceState from getAlpha() and applied again in
         * onRestoreInstanceState.
         */
        float alpha;

        public SavedState(Parcelable p) {
            super(p);
        }

        /**
         * Reads alpha after the parent's fields, matching writeToParcel, which writes the parent's
         * data first and the float last; changing either order corrupts restore.
         */
        SavedState(Parcel in, ClassLoader loader) {
            super(in, loader);
            alpha = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeFloat(alpha);
        }

        @Override
        public String toString() {
            return "DeckViewPager.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this)) + " alpha=" + alpha + "}";
        }
    }

    private static final String LOG_TAG = DeckViewPager.class.getSimpleName();
    private DeckAdapter mAdapter;
    private boolean mCompact;
    private float mHotZoneMargin;
    private IssueBorder mIssueBorder;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    /**
     * Set only when setCurrentItem runs before the first layout; any value other than -1 makes
     * onRestoreInstanceState keep the current item instead of the saved one.
     */
    private int mRestorePosition = -1;
    /**
     * The parent's own scroller, read by reflection in init; stays null if that lookup fails.
     */
    private Scroller mDefaultScroller;
    private DisplayMetrics mDisplayMetrics;
    /**
     * True from attach until the end of the next onLayout; hasLayout and the setCurrentItem
     * overrides depend on it.
     */
    private boolean mFirstLayout = true;
    private GestureDetector mGestureDetector;
    private boolean mIsTOC = false;
    /**
     * Non-null only while an animated transition from setCurrentItem(int, Transition) runs;
     * computeScroll sets it back to null when it finishes.
     */
    private Scroller mTransitionScroller;
    private int mTransitionTarget;
    /**
     * Copied into each DoubleTapEvent; stays -1 until setVerticalPosition is called.
     */
    private int mVerticalPosition = -1;
    /**
     * True only for the duration of dispatchTouchEventFromVertical, telling onTouchEvent not to
     * scroll the pager itself.
     */
    private boolean mTouchIsDispatchedFromVertical = false;

    public DeckViewPager(Context context) {
        super(context);
        init();
    }

    public DeckViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
        mDisplayMetrics = getContext().getResources().getDisplayMetrics();
        try {
            // The private field is read so setCurrentItem(int, Transition) can abort a running
            // settle animation before starting its own; on any reflection failure the trace is
            // printed and mDefaultScroller stays null.
            final Field scroller = VerticalViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            mDefaultScroller = (Scroller)scroller.get(this);
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }
        mRestorePosition = -1;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Null is accepted and clears mAdapter; any other adapter must be a DeckAdapter because
        // the pager reads slides and counts from it.
        if (adapter != null && !DeckAdapter.class.isInstance(adapter)) {
            throw new IllegalArgumentException("Adapter must be a " + DeckAdapter.class.getSimpleName());
        }
        super.setAdapter(adapter);
        mAdapter = ((DeckAdapter)adapter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-arming the flag on every attach lets the page-0 notification in onLayout fire again
        // after the view is re-attached.
        mFirstLayout = true;
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        super.setOnPageChangeListener(listener);
        // Kept in a field so computeScroll can detach and restore the listener around its final
        // page snap.
        mOnPageChangeListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Reports page 0 to the listener once, on the first layout after attach, when the pager
        // starts on that page.
        if (mFirstLayout && mOnPageChangeListener != null && getCurrentItem() == 0) {
            mOnPageChangeListener.onPageSelected(0);
        }
        mFirstLayout = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Margin 0 means only views directly under the finger count.
        final WebView web = MIBUtils.checkTouchArea(this, ev, WebView.class, 0);
        if (web != null) {
            // An image stacked above the touched web view takes the touch
            final ImageView fingerBottom = MIBUtils.checkTouchArea(this, ev, ImageView.class, 0);
            // Page views are looked up with the item index used as the view id.
            final ViewGroup parent = (ViewGroup) findViewById(getCurrentItem());
            if (parent != null && fingerBottom != null) {
                int fingerIndex = parent.indexOfChild(fingerBottom);
                int webIndex = parent.indexOfChild(web);
                // A higher child index is drawn later, so the image sits on top of the web view
                // and the pager intercepts the touch.
                if (fingerIndex != -1 && webIndex != -1 && fingerIndex > webIndex) {
                    return true;
                }
            }
        }

        final boolean result;
        try {
            result = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException err) {
            return true;
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector sees every event, including ones forwarded through
        // dispatchTouchEventFromVertical, so taps and long presses are still recognised while the
        // pager ignores the scroll.
        mGestureDetector.onTouchEvent(ev);
        if (mTouchIsDispatchedFromVertical) {
            return false;
        }

        final boolean result;
        try {
            result = super.onTouchEvent(ev);
        } catch (IllegalArgumentException err) {
            // As in onInterceptTouchEvent, the exception is swallowed and the event counts as
            // consumed.
            return true;
        }
        return result;
    }

    /**
     * Sets the flag around the parent's dispatch so the onTouchEvent reached during this call
     * feeds only the gesture detector; the flag is cleared afterwards for ordinary touches.
     */
    boolean dispatchTouchEventFromVertical(MotionEvent ev) {
        mTouchIsDispatchedFromVertical = true;
        final boolean result = super.dispatchTouchEvent(ev);
        mTouchIsDispatchedFromVertical = false;
        return result;
    }

    /**
     * Checks exactly two levels up, so only a view whose grandparent is a SlideShowViewPager
     * counts as inside a slide show.
     */
    boolean isInsideSlideShow(final View view) {
        final ViewParent parent = view.getParent();
        if (parent != null) {
            final ViewParent parentParent = parent.getParent();
            if (parentParent != null) {
                final boolean isSlideShow = SlideShowViewPager.class.isInstance(parentParent);
                return isSlideShow;
            }
        }
        return false;
    }

    /**
     * Checks run in a fixed order and the first match wins: clickable area, inline popup, image
     * sequence, video, then the hot zone. Targets inside a slide show are skipped for clickable
     * areas, popups and videos, but not for image sequences.
     */
    public boolean handleSingleTap(MotionEvent ev) {
        final ViewGroup parent = (ViewGroup) findViewById(getCurrentItem());

        final ClickableAreaBlock.ClickableAreaView clickableArea = MIBUtils.checkTouchArea(parent, ev, ClickableAreaBlock.ClickableAreaView.class, 0);
        if (clickableArea != null && !isInsideSlideShow(clickableArea)) {
            // The area is given this view's context before its click runs.
            clickableArea.setContext(getContext());
            clickableArea.callOnClick();
            return true;
        }

        final InlinePopupView popup = MIBUtils.checkTouchArea(parent, ev, InlinePopupView.class, 0);
        if (popup != null && !isInsideSlideShow(popup)) {
            popup.dispatchTouchEvent(ev);
            return true;
        }

        final ImageSequenceView imagesequence = MIBUtils.checkTouchArea(parent, ev, ImageSequenceView.class, 0);
        if (imagesequence != null) {
            imagesequence.dispatchTouchEvent(ev);
            return true;
        }

        final AlvaVexVideoView videoView = MIBUtils.checkTouchArea(parent, ev, AlvaVexVideoView.class, 0);
        if (videoView != null && !isInsideSlideShow(videoView)) {
            videoView.callOnClick();
            return true;
        }

        // In table-of-contents mode a tap that hits no interactive view is left unhandled and no
        // hot-zone event is posted.
        if (mIsTOC) {
            return false;
        }

        // The zone is computed from the tap position, the display metrics, the margin, issue
        // border and compact flag set through the setters below.
        int hotzone = MIBUtils.getHotZone(ev, mDisplayMetrics, mHotZoneMargin, mIssueBorder, mCompact, "bLayer");

        HotZoneEvent hotZoneEvent = new HotZoneEvent();
        hotZoneEvent.mZone = hotzone;
        EventBus.getDefault().post(hotZoneEvent);
        return true;
    }

    public Slide getCurrentSlide() {
        // Returns null when no adapter is set.
        return mAdapter != null ? mAdapter.getSlide(getCurrentItem()) : null;
    }

    public void setCurrentItem(int item, Transition transition) {
        // Does nothing only when the item is already current and no transition is running; a
        // transition in progress is always cut short and restarted.
        if (item == getCurrentItem() && (mTransitionScroller == null || mTransitionScroller.isFinished())) {
            return;
        }
        if (mTransitionScroller != null && !mTransitionScroller.isFinished()) {
            // Both scrollers are stopped so only the new transition moves the pager.
            mTransitionScroller.forceFinished(true);
        }
        if (mDefaultScroller != null && !mDefaultScroller.isFinished()) {
            mDefaultScroller.abortAnimation();
        }

        Context context = getContext();
        if (context == null) {
            LogUtils.e(LOG_TAG, "Unable to preform transition, context is null");
            return;
        }


        FadePageTransformer transformer = null;

        if (transition != null) {
            // Easing codes 0, 1 and 2 pick linear, decelerate and accelerate; any other code falls
            // back to accelerate-decelerate, which is also the choice when no transition is given.
            switch (transition.getEasing()) {
                case 0:
                    mTransitionScroller = new Scroller(context, new LinearInterpolator());
                    break;
                case 1:
                    mTransitionScroller = new Scroller(context, new DecelerateInterpolator());
                    break;
                case 2:
                    mTransitionScroller = new Scroller(context, new AccelerateInterpolator());
                    break;
                default:
                    mTransitionScroller = new Scroller(context, new AccelerateDecelerateInterpolator());
                    break;
            }

            // Only effect 1 installs a fade transformer; otherwise the current page transformer is
            // left unchanged.
            if (transition.getEffect() == 1) {
                transformer = new FadePageTransformer();
            }
        } else {
            mTransitionScroller = new Scroller(context, new AccelerateDecelerateInterpolator());
        }

        if (transformer != null) {
            setPageTransformer(false, transformer);
        }

        mTransitionTarget = item;
        int scrollX = getScrollX();
        int scrollY = getScrollY();
        // The target offset assumes every slide has the current slide's height. Example: height
        // 1024, item 3 and scrollY 1024 give dy = 3072 - 1024 = 2048, animated over 350 ms.
        int dy = getCurrentSlide().getHeight() * item - scrollY;
        mTransitionScroller.startScroll(scrollX, scrollY, scrollX, dy, 350);
        // A fake drag lets computeScroll move the pager step by step through the parent's drag
        // logic.
        if (!isFakeDragging()) {
            beginFakeDrag();
        }
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public boolean isTransitioning() {
        return mTransitionScroller != null && !mTransitionScroller.isFinished();
    }

    @Override
    public void computeScroll() {
        if (mTransitionScroller != null) {
            if (mTransitionScroller.computeScrollOffset()) {
                if (isFakeDragging()) {
                    // Each frame turns the difference between the pager's scroll and the
                    // scroller's current Y into a fakeDragBy call.
                    int dy = getScrollY() - mTransitionScroller.getCurrY();
                    fakeDragBy(dy);
                }
                ViewCompat.postInvalidateOnAnimation(this);
            }

            if (mTransitionScroller.isFinished()) {
                LogUtils.d(LOG_TAG, "transition is done");
                mTransitionScroller = null;
                if (isFakeDragging()) {
                    ViewPager.OnPageChangeListener listener = mOnPageChangeListener;
                    // The listener is detached while the drag ends and the pager snaps, so
                    // intermediate page changes are not reported; afterwards it gets exactly one
                    // onPageSelected for the target.
                    setOnPageChangeListener(null);

                    endFakeDrag();
                    setCurrentItem(mTransitionTarget, false);
                    // The page transformer is removed after every fake-drag transition, including
                    // any fade installed for it.
                    setPageTransformer(false, null);

                    setOnPageChangeListener(listener);

                    if (listener != null) {
                        listener.onPageSelected(mTransitionTarget);
                    }
                }
            }
        } else {
            // The parent's own scrolling runs only when no transition scroller exists.
            super.computeScroll();
        }
    }

    public int getCount() {
        // Returns 0 when no adapter is set.
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    /**
     * Finds whether the touch, widened by fingerMargin, lands on nothing interactive. A clickable
     * area makes it non-empty unless it is a temporary block, which returns false at once, or it
     * overlaps an invisible popup, which returns true at once. Otherwise an opaque image pixel or
     * any web view also makes it non-empty.
     */
    public boolean isTouchOnEmpty(MotionEvent ev, int fingerMargin) {
        final ViewGroup parent = (ViewGroup) findViewById(getCurrentItem());
        final ClickableAreaBlock.ClickableAreaView area = MIBUtils.checkTouchArea(parent, ev, ClickableAreaBlock.ClickableAreaView.class, fingerMargin);
        boolean emptySpace = true;
        if (area != null) {
            final HashSet<String> mTempBlockIds = BlockRenderer.tempBlockIds;
            final HashSet<String> mTempPopupIds = BlockRenderer.tempPopupIds;

            for (String blockId : mTempBlockIds) {
                final View view = parent.findViewById(RenderUtils.getValidHashIdFromString(blockId));
                // The touched area matches a temporary block when its id equals the view found
                // from that block's hashed id.
                if (view != null && view.getId() == area.getId()) {
                    return false;
                }
            }

            for (String popupId : mTempPopupIds) {
                final View touchedPop = BlockRenderer.tempPopMap.get(popupId);

                for (int i = 0; i < parent.getChildCount(); i++) {
                    final View view = parent.getChildAt(i).findViewById(RenderUtils.getValidHashIdFromString(popupId));
                    if (view != null) {
                        if (touchedPop != null) {
                            Rect r1 = new Rect();
                            view.getGlobalVisibleRect(r1);
                            Rect r2 = new Rect();
                            area.getGlobalVisibleRect(r2);

                            // Returning true here also skips the image and web view checks below.
                            if (r1.intersect(r2) && view.getVisibility() == View.INVISIBLE) {
                                return true;
                            }
                        }
                    }
                }
            }
            emptySpace = false;
        }

        ImageView view = MIBUtils.checkTouchArea(parent, ev, ImageView.class, fingerMargin);
        if (view != null && MIBUtils.touchOnOpaque(view, ev)) {
            emptySpace = false;
        }

        WebView web = MIBUtils.checkTouchArea(parent, ev, WebView.class, fingerMargin);

        if (web != null) {
            emptySpace = false;
        }

        return emptySpace;
    }

    /**
     * Returns true when the touch lands on a view that handles its own gestures: a slide-show
     * pager, touch image, zoom layout, zoom list, image sequence or web view.
     */
    public boolean isTouchOnInteractiveBlock(MotionEvent ev) {
        final ViewGroup parent = (ViewGroup) findViewById(getCurrentItem());
        final SlideShowViewPager slider = MIBUtils.checkTouchArea(parent, ev, SlideShowViewPager.class, 0);
        if (slider != null) {
            return true;
        }
        final TouchImageView touchimage = MIBUtils.checkTouchArea(parent, ev, TouchImageView.class, 0);
        if (touchimage != null) {
            return true;
        }
        final ZoomLayout zoom = MIBUtils.checkTouchArea(parent, ev, ZoomLayout.class, 0);
        if (zoom != null) {
            return true;
        }
        final ZoomListView list = MIBUtils.checkTouchArea(parent, ev, ZoomListView.class, 0);
        if (list != null) {
            return true;
        }
        final ImageSequenceView seq = MIBUtils.checkTouchArea(parent, ev, ImageSequenceView.class, 0);
        if (seq != null) {
            return true;
        }
        MIBUtils.checkTouchArea(parent, ev, ImageSequenceView.class, 0);
        if (seq != null) {
            return true;
        }
        final WebView web = MIBUtils.checkTouchArea(parent, ev, WebView.class, 0);
        if (web != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the raw touch point lies inside the visible rectangle of a popup view that
     * is currently INVISIBLE. Only popups present in tempPopMap count, and the current page must
     * exist and be VISIBLE.
     */
    boolean checkIfPopUpInVisible(MotionEvent ev) {
        final ViewGroup parent = (ViewGroup) findViewById(getCurrentItem());
        final HashSet<String> mTempPopupIds = BlockRenderer.tempPopupIds;

        for (String popupId : mTempPopupIds) {
            final View touchedPop = BlockRenderer.tempPopMap.get(popupId);

            if (parent != null && parent.getVisibility() == View.VISIBLE) {
                for (int i = 0; i < parent.getChildCount(); i++) {
                    final View view = parent.getChildAt(i).findViewById(RenderUtils.getValidHashIdFromString(popupId));
                    if (view != null) {
                        if (touchedPop != null) {
                            Rect r1 = new Rect();
                            view.getGlobalVisibleRect(r1);
                            if (r1.contains((int) ev.getRawX(), (int) ev.getRawY()) && view.getVisibility() == View.INVISIBLE) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public void setTOC(boolean isTOC) {
        mIsTOC = isTOC;
    }

    public void setVerticalPosition(int position) {
        mVerticalPosition = position;
    }

    public void setDisplayMetrics(DisplayMetrics displayMetrics) {
        mDisplayMetrics = displayMetrics;
    }

    public void setHotZoneMargin(float hotZoneMargin) {
        mHotZoneMargin = hotZoneMargin;
    }

    public void setIssueBorder(IssueBorder issueBorder) {
        mIssueBorder = issueBorder;
    }

    public void setCompact(boolean compact) {
        mCompact = compact;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);
        // Only alpha is added; everything else comes from the parent's state.
        state.alpha = getAlpha();
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState savedState = (SavedState) state;
            // When a position was requested before the first layout, the saved position is
            // replaced by the current item so the restore does not override that request.
            if (mRestorePosition != -1) {
                VerticalViewPager.SavedState superState = (VerticalViewPager.SavedState) savedState.getSuperState();
                if (superState != null) superState.position = getCurrentItem();
            }
            super.onRestoreInstanceState(savedState.getSuperState());
            setAlpha(savedState.alpha);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public void setCurrentItem(int position) {
        // A request made before the first layout is recorded for onRestoreInstanceState to honour.
        if (mFirstLayout) {
            mRestorePosition = position;
        }
        super.setCurrentItem(position);
    }

    @Override
    public void setCurrentItem(int position, boolean smoothScroll) {
        if (mFirstLayout) {
            mRestorePosition = position;
        }
        super.setCurrentItem(position, smoothScroll);
    }

    /**
     * True once onLayout has run since the last attach.
     */
    public boolean hasLayout() {
        return mFirstLayout == false;
    }

    /**
     * Turns raw gestures into EventBus events; it receives every event through onTouchEvent.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private GestureListener() {
            super();
        }

        @Override
        public final void onLongPress(MotionEvent e) {
            // Table-of-contents mode suppresses the long-press event.
            if (mIsTOC) {
                return;
            }
            LogUtils.d(LOG_TAG, "longPress!");
            LongPressEvent longPressEvent = new LongPressEvent();
            EventBus.getDefault().post(longPressEvent);
            super.onLongPress(e);
        }

        @Override
        public final boolean onDoubleTap(MotionEvent ev) {
            if (mIsTOC) {
                return false;
            }

            // Zoomable views handle their own double taps
            final TouchImageView touchimage = MIBUtils.checkTouchArea(DeckViewPager.this, ev, TouchImageView.class, 0);
            if (touchimage != null) {
                return false;
            }
            final ZoomLayout zoom = MIBUtils.checkTouchArea(DeckViewPager.this, ev, ZoomLayout.class, 0);
            if (zoom != null) {
                return false;
            }
            final ZoomListView list = MIBUtils.checkTouchArea(DeckViewPager.this, ev, ZoomListView.class, 0);
            if (list != null) {
                return false;
            }

            LogUtils.d(LOG_TAG, "DoubleTap!");
            DoubleTapEvent doubleTapEvent = new DoubleTapEvent();
            // Carries the position set through setVerticalPosition, or -1 if it was never set.
            doubleTapEvent.mPosition = mVerticalPosition;
            EventBus.getDefault().post(doubleTapEvent);
            return true;
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent ev) {
            LogUtils.d(LOG_TAG, "singletap!");

            // Zoomable views handle their own taps
            final TouchImageView touchimage = MIBUtils.checkTouchArea(DeckViewPager.this, ev, TouchImageView.class, 0);
            if (touchimage != null) {
                return false;
            }
            final ZoomLayout zoom = MIBUtils.checkTouchArea(DeckViewPager.this, ev, ZoomLayout.class, 0);
            if (zoom != null) {
                return false;
            }
            final ZoomListView list = MIBUtils.checkTouchArea(DeckViewPager.this, ev, ZoomListView.class, 0);
            if (list != null) {
                return false;
            }

            return handleSingleTap(ev);
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return Math.abs(distanceX) < Math.abs(distanceY);
        }
    }
}
