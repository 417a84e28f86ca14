// Stand-in for the support library's ViewPager (not served here): pages from a PagerAdapter, swiped or scrolled.
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.util.ArrayList;

public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public static class SimpleOnPageChangeListener implements OnPageChangeListener {
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageSelected(int position) {
        }

        public void onPageScrollStateChanged(int state) {
        }
    }

    public interface PageTransformer {
        void transformPage(View page, float position);
    }

    private static final Interpolator sInterpolator = t -> {
        t -= 1.0f;
        return t * t * t * t * t + 1.0f;
    };

    private static class ItemInfo {
        Object object;
        int position;
    }

    private final boolean mVertical;
    protected Scroller mScroller;
    private final ArrayList<ItemInfo> mItems = new ArrayList<>();
    private PagerAdapter mAdapter;
    private int mCurItem;
    private int mOffscreenPageLimit = 1;
    private OnPageChangeListener mListener;
    private PageTransformer mTransformer;
    private int mScrollState = SCROLL_STATE_IDLE;
    private boolean mFirstLayout = true;
    private boolean mFakeDragging;
    private boolean mDragging;
    private float mLastMotion;
    private float mInitialMotion;
    private float mInitialCross;
    private final int mTouchSlop;
    private VelocityTracker mVelocityTracker;
    private Bundle mRestoredState;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, false);
    }

    protected ViewPager(Context context, AttributeSet attrs, boolean vertical) {
        super(context, attrs);
        mVertical = vertical;
        mScroller = new Scroller(context, sInterpolator);
        mTouchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
        setWillNotDraw(true);
    }

    private int pageSize() {
        return mVertical ? getHeight() : getWidth();
    }

    private int scrollPos() {
        return mVertical ? getScrollY() : getScrollX();
    }

    private void scrollToPos(int pos) {
        if (mVertical) scrollTo(0, pos); else scrollTo(pos, 0);
        pageScrolled(pos);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            mAdapter.startUpdate(this);
            for (ItemInfo ii : mItems) mAdapter.destroyItem(this, ii.position, ii.object);
            mAdapter.finishUpdate(this);
            mItems.clear();
            mCurItem = 0;
            scrollTo(0, 0);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
            if (mRestoredState != null) {
                adapter.restoreState(mRestoredState.getParcelable("adapter"), getClass().getClassLoader());
                mCurItem = mRestoredState.getInt("position");
                mRestoredState = null;
            }
            if (!mFirstLayout) populate();
            else requestLayout();
        }
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        mTransformer = transformer;
        if (transformer == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.setAlpha(1f);
                child.setTranslationX(0f);
                child.setTranslationY(0f);
            }
        }
    }

    public void setOffscreenPageLimit(int limit) {
        mOffscreenPageLimit = Math.max(1, limit);
        if (!mFirstLayout) populate();
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, !mFirstLayout);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mAdapter == null || mAdapter.getCount() <= 0) return;
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        boolean changed = item != mCurItem;
        mCurItem = item;
        if (mFirstLayout) {
            if (changed && mListener != null) mListener.onPageSelected(item);
            requestLayout();
            return;
        }
        populate();
        if (changed && mListener != null) mListener.onPageSelected(item);
        int dest = item * pageSize();
        if (smoothScroll) {
            mScroller.startScroll(mVertical ? 0 : scrollPos(), mVertical ? scrollPos() : 0,
                    mVertical ? 0 : dest - scrollPos(), mVertical ? dest - scrollPos() : 0, 400);
            setScrollState(SCROLL_STATE_SETTLING);
            postInvalidateOnAnimation();
        } else {
            mScroller.abortAnimation();
            scrollToPos(dest);
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    private void setScrollState(int state) {
        if (mScrollState == state) return;
        mScrollState = state;
        if (mListener != null) mListener.onPageScrollStateChanged(state);
    }

    private void dataSetChanged() {
        boolean changed = false;
        mAdapter.startUpdate(this);
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo ii = mItems.get(i);
            int newPos = mAdapter.getItemPosition(ii.object);
            if (newPos == PagerAdapter.POSITION_NONE) {
                mItems.remove(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
                changed = true;
            } else if (newPos != PagerAdapter.POSITION_UNCHANGED && newPos != ii.position) {
                ii.position = newPos;
                changed = true;
            }
        }
        mAdapter.finishUpdate(this);
        mCurItem = Math.max(0, Math.min(mCurItem, mAdapter.getCount() - 1));
        if (!mFirstLayout) populate();
        if (changed) requestLayout();
    }

    void populate() {
        if (mAdapter == null) return;
        int count = mAdapter.getCount();
        int start = Math.max(0, mCurItem - mOffscreenPageLimit);
        int end = Math.min(count - 1, mCurItem + mOffscreenPageLimit);
        mAdapter.startUpdate(this);
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo ii = mItems.get(i);
            if (ii.position < start || ii.position > end) {
                mItems.remove(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        Object primary = null;
        for (int pos = start; pos <= end; pos++) {
            ItemInfo found = infoForPosition(pos);
            if (found == null) {
                found = new ItemInfo();
                found.position = pos;
                found.object = mAdapter.instantiateItem(this, pos);
                mItems.add(found);
            }
            if (pos == mCurItem) primary = found.object;
        }
        mAdapter.setPrimaryItem(this, mCurItem, primary);
        mAdapter.finishUpdate(this);
        requestLayout();
    }

    private ItemInfo infoForPosition(int pos) {
        for (ItemInfo ii : mItems) if (ii.position == pos) return ii;
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems) if (mAdapter.isViewFromObject(child, ii.object)) return ii;
        return null;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        state.putInt("position", mCurItem);
        if (mAdapter != null) state.putParcelable("adapter", mAdapter.saveState());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        if (mAdapter == null) {
            mRestoredState = bundle;
            return;
        }
        mAdapter.restoreState(bundle.getParcelable("adapter"), getClass().getClassLoader());
        setCurrentItem(bundle.getInt("position"), false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mFirstLayout = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        if (mFirstLayout) populate();
        int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) child.measure(w, h);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mScroller.abortAnimation();
        if (mVertical ? h != oldh : w != oldw) scrollToPos(mCurItem * pageSize());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = child.getVisibility() == GONE ? null : infoForChild(child);
            if (ii == null) continue;
            int off = ii.position * pageSize();
            int left = getPaddingLeft() + (mVertical ? 0 : off);
            int top = getPaddingTop() + (mVertical ? off : 0);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        if (mFirstLayout) scrollToPos(mCurItem * pageSize());
        mFirstLayout = false;
    }

    @Override
    public void computeScroll() {
        if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
            scrollToPos(mVertical ? mScroller.getCurrY() : mScroller.getCurrX());
            postInvalidateOnAnimation();
        } else if (mScrollState == SCROLL_STATE_SETTLING) {
            setScrollState(SCROLL_STATE_IDLE);
            populate();
        }
    }

    private void pageScrolled(int pos) {
        int size = pageSize();
        if (size <= 0) return;
        int position = pos / size;
        int offsetPixels = pos - position * size;
        onPageScrolled(position, offsetPixels / (float) size, offsetPixels);
    }

    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        if (mListener != null) mListener.onPageScrolled(position, offset, offsetPixels);
        if (mTransformer != null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                ItemInfo ii = infoForChild(child);
                if (ii != null) mTransformer.transformPage(child, (ii.position * pageSize() - scrollPos()) / (float) pageSize());
            }
        }
    }

    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                int cx = x + v.getScrollX() - child.getLeft();
                int cy = y + v.getScrollY() - child.getTop();
                if (cx >= 0 && cx < child.getWidth() && cy >= 0 && cy < child.getHeight()
                        && canScroll(child, true, dx, cx, cy)) {
                    return true;
                }
            }
        }
        return checkV && (mVertical ? v.canScrollVertically(-dx) : v.canScrollHorizontally(-dx));
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return !mVertical && canScrollTo(direction);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return mVertical && canScrollTo(direction);
    }

    private boolean canScrollTo(int direction) {
        if (mAdapter == null) return false;
        return direction < 0 ? scrollPos() > 0 : scrollPos() < (mAdapter.getCount() - 1) * pageSize();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float main = mVertical ? ev.getY() : ev.getX();
        float cross = mVertical ? ev.getX() : ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotion = mInitialMotion = main;
                mInitialCross = cross;
                mDragging = !mScroller.isFinished();
                if (mDragging) {
                    mScroller.abortAnimation();
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float d = main - mLastMotion;
                if (!mDragging && Math.abs(d) > mTouchSlop && Math.abs(d) > Math.abs(cross - mInitialCross)
                        && !canScroll(this, false, (int) d, (int) ev.getX(), (int) ev.getY())) {
                    startDrag(main);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    private void startDrag(float main) {
        mDragging = true;
        mLastMotion = main;
        getParent().requestDisallowInterceptTouchEvent(true);
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) return false;
        if (mVelocityTracker == null) mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(ev);
        float main = mVertical ? ev.getY() : ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.abortAnimation();
                mLastMotion = mInitialMotion = main;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(main - mLastMotion) > mTouchSlop) startDrag(main);
                if (mDragging) {
                    int max = (mAdapter.getCount() - 1) * pageSize();
                    int pos = (int) Math.max(0, Math.min(max, scrollPos() + mLastMotion - main));
                    mLastMotion = main;
                    scrollToPos(pos);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float v = mVertical ? mVelocityTracker.getYVelocity() : mVelocityTracker.getXVelocity();
                    settle(v, main - mInitialMotion);
                }
                mDragging = false;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
        }
        return true;
    }

    private void settle(float velocity, float delta) {
        int size = Math.max(1, pageSize());
        int page = scrollPos() / size;
        float offset = (scrollPos() - page * size) / (float) size;
        int target;
        if (Math.abs(velocity) > 400 && Math.abs(delta) > mTouchSlop) {
            target = velocity > 0 ? page : page + 1;
        } else {
            target = (int) (page + offset + 0.5f);
        }
        setCurrentItem(target, true);
        if (mScroller.isFinished()) setScrollState(SCROLL_STATE_IDLE);
    }

    public boolean beginFakeDrag() {
        if (mDragging) return false;
        mFakeDragging = true;
        mScroller.abortAnimation();
        setScrollState(SCROLL_STATE_DRAGGING);
        return true;
    }

    public void fakeDragBy(float offset) {
        if (!mFakeDragging || mAdapter == null) return;
        int max = (mAdapter.getCount() - 1) * pageSize();
        scrollToPos((int) Math.max(0, Math.min(max, scrollPos() - offset)));
    }

    public void endFakeDrag() {
        mFakeDragging = false;
        settle(0, 0);
    }

    public boolean isFakeDragging() {
        return mFakeDragging;
    }

    public int getOffscreenPageLimit() {
        return mOffscreenPageLimit;
    }

    public void addOnPageChangeListener(final OnPageChangeListener listener) {
        final OnPageChangeListener previous = mListener;
        mListener = previous == null ? listener : new OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                previous.onPageScrolled(position, positionOffset, positionOffsetPixels);
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            public void onPageSelected(int position) {
                previous.onPageSelected(position);
                listener.onPageSelected(position);
            }

            public void onPageScrollStateChanged(int state) {
                previous.onPageScrollStateChanged(state);
                listener.onPageScrollStateChanged(state);
            }
        };
    }

    private int mPageMargin;

    public void setPageMargin(int marginPixels) {
        mPageMargin = marginPixels;
    }

    public int getPageMargin() {
        return mPageMargin;
    }
}
