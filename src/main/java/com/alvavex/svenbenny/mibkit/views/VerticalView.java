/*
 * Layout that routes one touch gesture among three targets: the deck pager and the tower scroll
 * view, both found by id, and the enclosing IssueViewPager. onInterceptTouchEvent clears the
 * routing flags on each touch-down, then decides from where the touch lands whether to take the
 * gesture; onTouchEvent forwards each following event to the chosen target until that target
 * declines it. A gesture detector passes confirmed single taps to the deck.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;

public class VerticalView extends FrameLayout {
    private static final String LOG_TAG = "VerticalView";
    /**
     * Set when a touch crosses an empty, idle part of the visible tower; only then are confirmed
     * single taps passed to the deck.
     */
    private boolean mStealEvent;
    private boolean mSendTouchToDeck = false;
    private boolean mSendTouchToTower = false;
    private boolean mSendTouchToViewPager = false;

    private GestureDetector mVerticalGestureDetector;

    public VerticalView(Context paramContext) {
        this(paramContext, null);
    }

    public VerticalView(Context theContext, AttributeSet paramAttributeSet) {
        this(theContext, paramAttributeSet, 0);
    }

    public VerticalView(Context theContext, AttributeSet paramAttributeSet,
                        int paramInt) {

        super(theContext, paramAttributeSet, paramInt);
        mVerticalGestureDetector = new GestureDetector(theContext, new SingleTapListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int actionEvent = event.getAction() & MotionEvent.ACTION_MASK;

        if (mSendTouchToDeck == true) {
            final DeckViewPager mDeckViewPager = (DeckViewPager) findViewById(R.id.deckViewPager);

            // The copy is shifted by the deck's left and top margins, so a touch at x 120 with a
            // 20 px left margin reaches the deck at x 100.
            MotionEvent tmpEvent = MotionEvent.obtain(event);
            ViewGroup.LayoutParams paramVB = mDeckViewPager.getLayoutParams();
            if ((paramVB != null) && (ViewGroup.MarginLayoutParams.class.isInstance(paramVB))) {
                ViewGroup.MarginLayoutParams paramVBm3 = (ViewGroup.MarginLayoutParams) mDeckViewPager
                        .getLayoutParams();
                tmpEvent.offsetLocation(-paramVBm3.leftMargin, -paramVBm3.topMargin);
            }
            // The copy is recycled when the deck takes the event or the gesture is ending.
            if (mDeckViewPager.dispatchTouchEventFromVertical(tmpEvent) ||
                    (actionEvent == MotionEvent.ACTION_CANCEL) ||
                    (actionEvent == MotionEvent.ACTION_UP)) {
                tmpEvent.recycle();
            } else {
                //Event erst mal mit Cancel an den Deck
                event.setAction(MotionEvent.ACTION_CANCEL);
                mDeckViewPager.dispatchTouchEvent(event);
                //Dann das Event so lange es der Tower hat
                final TowerScrollView mTowerScrollView = (TowerScrollView) findViewById(R.id.TowerView);
                event.setAction(MotionEvent.ACTION_DOWN);
                mSendTouchToTower = mTowerScrollView.dispatchTouchEvent(event);
                // Deck routing ends here; from the next event the tower branch applies if the
                // tower accepted the rewritten DOWN.
                mSendTouchToDeck = false;
            }
        } else if (mSendTouchToTower == true) {
            final TowerScrollView mTowerScrollView = (TowerScrollView) findViewById(R.id.TowerView);

            mSendTouchToTower = mTowerScrollView.dispatchTouchEvent(event);
        }
        else if (mSendTouchToViewPager == true && getParent() instanceof IssueViewPager) {
            IssueViewPager viewPager = (IssueViewPager) getParent();

            if (viewPager != null) {
                // Calls the parent's onTouchEvent directly, bypassing its dispatch; routing stops
                // the first time it returns false.
                mSendTouchToViewPager = viewPager.onTouchEvent(event);
            }
        }

        // Always true so this view stays the gesture's receiver even when no route is active.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mStealEvent = false;
            mSendTouchToDeck = false;
            mSendTouchToTower = false;
            mSendTouchToViewPager = false;
        }

        // Fed with each event that passes through interception, whichever child ends up handling
        // it.
        mVerticalGestureDetector.onTouchEvent(event);

        final TowerScrollView mTowerScrollView = (TowerScrollView) findViewById(R.id.TowerView);

        //wenn Tower sichtbar, dann diesem das Event geben wenn über leerem Bereich
        if ((mTowerScrollView != null) && (mTowerScrollView.getVisibility() == View.VISIBLE) && (mTowerScrollView.getChildCount() != 0) &&
                (mTowerScrollView.isTouchOnEmpty(event)) && (isTouchOnBookmark(event) == false) && (mTowerScrollView.isScrolling() == false)) {
            final DeckViewPager mDeckViewPager = (DeckViewPager) findViewById(R.id.deckViewPager);

            //Wenn Touch auf interactiveBlock, dann dem Deck geben
            if ((event.getAction() == MotionEvent.ACTION_DOWN) && (mDeckViewPager.isTouchOnInteractiveBlock(event) == true)) {
                mSendTouchToDeck = true;
                return true;
            }

            //Wenn PopUp auf Deck, dann dem ViewPager geben
            if ((event.getAction() == MotionEvent.ACTION_MOVE) && (mDeckViewPager.checkIfPopUpInVisible(event))) {
                mSendTouchToViewPager = true;
                onTouchEvent(event);
            }

            //sonst eigenes Zeug machen
            mStealEvent = true;
        }

        // Apart from the deck case the decision is left to the default ViewGroup handling.
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Compares screen coordinates on both sides: an icon at (100, 200) sized 48 by 48 spans x 100
     * to 147 and y 200 to 247, since Rect excludes the right and bottom edges, so a touch at (120,
     * 210) is on it. Without a bookmark icon the result is false.
     */
    private boolean isTouchOnBookmark(MotionEvent event) {
        ImageView bookmarkViewHolder = (ImageView) findViewById(R.id.bookmarkIcon);
        if (bookmarkViewHolder != null) {
            int locBmIcon[] = new int[2];
            bookmarkViewHolder.getLocationOnScreen(locBmIcon);
            Rect bmRect = new Rect(locBmIcon[0], locBmIcon[1], locBmIcon[0] + bookmarkViewHolder.getWidth(), locBmIcon[1] + bookmarkViewHolder.getHeight());
            if (bmRect.contains((int)event.getRawX(), (int)event.getRawY()))
                return true;
        }

        return false;
    }

    private final class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
        private SingleTapListener() {
        }

        public boolean onSingleTapConfirmed(MotionEvent event) {
            LogUtils.d(VerticalView.LOG_TAG, "SingleTap detected!");

            DeckViewPager mDeckViewPager = (DeckViewPager) findViewById(R.id.deckViewPager);

            // Taps go to the deck only when it is visible and the current gesture was marked as
            // stolen.
            if ((mDeckViewPager != null) && (mDeckViewPager.getVisibility() == View.VISIBLE) && (mStealEvent == true)) {
                mDeckViewPager.handleSingleTap(event);
            }
            return true;
        }
    }
}
