/*
 * Vertical scroll container for one tower of content blocks that keeps only a band of the tower
 * populated through a TowerScrollAdapter and drives block behaviour from the scroll position.
 * Scrolling feeds onScrollChanged and updateView, which ask the adapter to remove and add views
 * for the offsets that left and entered the band around the viewport. Forced updates also run
 * blockVisibilityCheck, which starts or stops media, HTML, clickable-area, slideshow and
 * image-sequence items as blocks enter or leave view. Touches pass through onInterceptTouchEvent,
 * which can leave vertical drags to zoomable or scrollable children, and through a GestureDetector
 * whose taps, double taps and long presses become EventBus events. When a drag ends, SnapCheckTask
 * polls until scrolling stops, then snaps to a nearby block, posts transitions and rechecks
 * visibility; init must run first, since it sets the issue size and border these steps read.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.TowerScrollAdapter;
import com.alvavex.svenbenny.mibkit.events.DoubleTapEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.ImageSequenceDelayStartEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.TransitionEvent;
import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.pdf.ZoomListView;
import com.alvavex.svenbenny.mibkit.renderers.BlockRenderer;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexSingletonManager;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import com.otaliastudios.zoom.ZoomLayout;

public class TowerScrollView extends ScrollView
{

	private static final String LOG_TAG = "TowerScrollView";

	/**
	 * Fallback used by setOffscreenPageLimit when it is given zero or a negative number.
	 */
	private static final int DEFAULT_OFFSCREEN_PAGES = 1;

	/**
	 * Screen heights kept populated above the viewport; updateView keeps one more below, so a
	 * limit of 1 and a height of 1000 give a band from scroll-1000 to scroll+2000.
	 */
	private int mOffscreenPageLimit = DEFAULT_OFFSCREEN_PAGES;

	private VerticalFragment mParentFragment;

	private TowerScrollAdapter mAdapter;

	/**
	 * Scroll position at the last updateView that found the tower frame; the next update diffs
	 * against it to know which strips of offsets changed.
	 */
	private int mOldScrollY;

	/**
	 * Scroll offset applied on the next onMeasure, once content is measured; -1 means none is
	 * pending.
	 */
	private int mPendingScroll = -1;

	/**
	 * Scroll position from restored state that waits for setAdapter, because restoring needs an
	 * adapter; -1 means nothing is waiting.
	 */
	private int mRestoredPosition = -1;

	private Parcelable mRestoredAdapterState;

	private ClassLoader mRestoredClassLoader;

	/**
	 * Blocks whose items were started by the last blockVisibilityCheck; the next check stops those
	 * that left the zone and starts only blocks not already listed here.
	 */
	private ArrayList<Block> mVisibleBlocks = new ArrayList<Block>();

	private GestureDetector mGestureDetector;

	/**
	 * Set by the first updateView; blockVisibilityCheck does nothing until then.
	 */
	private boolean mHasPopulated;

	/**
	 * Signed scroll movement summed since the last window refresh in onScrollChanged, reset to 0
	 * each time that refresh runs.
	 */
	private int mScrollDelta;

	private boolean mIsTOC;

	private boolean mCompact;

	private IssueSize mIssueSize;

	private IssueBorder mIssueBorder;

	private float mHotZoneMargin;

	private DisplayMetrics mDm;

	private int mOrientation;

	/**
	 * View found under the finger on ACTION_DOWN, consulted on each ACTION_MOVE to decide
	 * interception and cleared on ACTION_UP.
	 */
	private View mLastInterceptedTouchView;

	private String mIssueGuid;

	/**
	 * Delay in milliseconds between SnapCheckTask polls of the scroll position.
	 */
	private final int SNAPCHECK_DELAY = 100;

	private final SnapCheckTask snapCheckTask = new SnapCheckTask();

	private SlideShowViewPager mTouchedSlideShow = null;

	private boolean mTouchIsLockedOnSlideShow = false;

	/**
	 * True once a drag has moved more than 100 pixels; cleared on release, on other actions and
	 * when SnapCheckTask sees scrolling stop.
	 */
	private boolean mIsScrolling;

	/**
	 * Reference scroll position, recorded on drags past 100 pixels, on release and by each
	 * SnapCheckTask poll; equality with the current position is taken to mean scrolling has
	 * stopped.
	 */
	private int mInitialScroll;

	/**
	 * Index of this tower, copied into double-tap and transition events; -1 until
	 * setVerticalPosition runs.
	 */
	private int mVerticalPosition;

	private TowerScrollListener mScrollListener = null;

	/**
	 * Holds scroll position, the adapter's own state and this view's visibility; the class loader
	 * is not written to the parcel but comes from the creator on read, so the adapter state can be
	 * unparcelled with the caller's loader.
	 */
	public static class SavedState extends BaseSavedState
	{
		int position;

		Parcelable adapterState;

		ClassLoader loader;

		int visibility;

		/**
		 * Built with ParcelableCompat so the class loader passed in by the framework reaches the
		 * parcel constructor.
		 */
		public static final Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>()
		{
			@Override
			public SavedState createFromParcel(Parcel in, ClassLoader loader)
			{
				return new SavedState(in, loader);
			}

			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		});

		public SavedState(Parcelable superState)
		{
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			// Fields are written in the order the parcel constructor reads them: position, adapter
			// state, visibility; changing one side without the other corrupts restored state.
			super.writeToParcel(out, flags);
			out.writeInt(position);
			out.writeParcelable(adapterState, flags);
			out.writeInt(visibility);
		}

		@Override
		public String toString()
		{
			return "TowerScrollView.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " position=" + position + "}";
		}

		SavedState(Parcel in, ClassLoader loader)
		{
			super(in);
			// Falls back to the loader that loaded SavedState when none was given, so
			// readParcelable still has a loader for the adapter's state class.
			if (loader == null) {
				loader = getClass().getClassLoader();
			}
			position = in.readInt();
			adapterState = in.readParcelable(loader);
			visibility = in.readInt();
			this.loader = loader;
		}
	}

	public TowerScrollView(Context context)
	{
		this(context, null);
	}

	public TowerScrollView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * All constructors end here; display metrics and orientation are read once and later given to
	 * IssueBorder in init, and they are not refreshed afterwards.
	 */
	public TowerScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mGestureDetector = new GestureDetector(context, new TouchGestureListener());
		setSmoothScrollingEnabled(true);
		mVerticalPosition = -1;
		mDm = context.getResources().getDisplayMetrics();
		mOrientation = context.getResources().getConfiguration().orientation;
	}

	public void setVerticalPosition(int pos)
	{
		mVerticalPosition = pos;
	}

	public void setParentFragment(VerticalFragment parentFragment)
	{
		this.mParentFragment = parentFragment;
	}

	/**
	 * Returning true takes the gesture from the children, returning false leaves it with them, and
	 * falling through lets ScrollView decide by its own drag detection.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		ViewGroup towerFrame = (ViewGroup) findViewById(R.id.towerFrame);

		WebView webView = MIBUtils.checkTouchArea(towerFrame, ev, WebView.class, 0);
		ImageView imageView;
		if (webView != null)
		{
			// there are WebViews under our finger, lets check if an ImageView is above the WebView within its parent view
			imageView = MIBUtils.checkTouchArea(towerFrame, ev, ImageView.class, 0);
			if (imageView != null)
			{
				// indexOfChild only finds direct children of the tower frame, so this rule applies
				// only when both views are direct children and the ImageView has the higher index,
				// which draws it above.
				int webViewZIndex = towerFrame.indexOfChild(webView);
				int imageViewZIndex = towerFrame.indexOfChild(imageView);
				if (imageViewZIndex != -1 && webViewZIndex != -1 && imageViewZIndex > webViewZIndex)
				{
					// webView and imageView are isolated on at least one common parent view and imageView comes after webView in the hidrachy
					// we want do deny touches to the webViews
					return true;
				}
			}
		}

		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				// find the view under our finger
				View imageViewAndPagerController = MIBUtils.checkTouchArea(towerFrame, ev, View.class, 0);
				// store it for future use
				mLastInterceptedTouchView = imageViewAndPagerController;

				break;
			case MotionEvent.ACTION_MOVE:
				// decide whether the view touched on down keeps the vertical movement for itself
				float historicalY = 0.0f;
				// deltaY is the move since the last batched sample; with no history samples
				// historicalY stays 0, so deltaY is then the raw y of the event.
				if (ev.getHistorySize() > 0)
				{
					historicalY = ev.getHistoricalY(ev.getHistorySize() - 1);
				}
				float deltaY = ev.getY() - historicalY;

				if (mLastInterceptedTouchView == null)
				{
					// nothing was under the finger when the gesture started
					break;
				}
				// Exact class comparisons: a ClickableAreaView defers to ScrollView, an
				// InlinePopupView defers to a TouchImageView under it, any other view except
				// TouchImageView and ZoomLayout keeps the drag outright, and those two keep it
				// only while they can scroll further in the drag direction.
				if (mLastInterceptedTouchView.getClass() == ClickableAreaBlock.ClickableAreaView.class)
				{
					// clickable areas leave the decision to the ScrollView
					break;
				}
				else if (mLastInterceptedTouchView.getClass() == InlinePopupView.class)
				{
					// check if we have an TouchImage here
					TouchImageView tiv = MIBUtils.checkTouchArea(towerFrame, ev, TouchImageView.class, 0);
					if (tiv != null)
					{
						// The direction passed to canScrollVertically is (int) deltaY * -1, cast
						// before negating, so a finger moving down asks whether the image can
						// still scroll up and a move under one pixel gives 0.
						if (tiv.getState() == TouchImageView.State.ZOOM || tiv.getState() == TouchImageView.State.ANIMATE_ZOOM)
						{
							// the touch images is in zoom state, which means its panning itself as well
							// stop the ScrollView from intercepting
							return false;
						}
						else if (tiv.canScrollVertically((int) deltaY * -1))
						{
							// stop scrollView intercept to give scroll function to TouchImageView
							return false;
						}
					}
				}
				else if ((mLastInterceptedTouchView.getClass() != TouchImageView.class && mLastInterceptedTouchView.getClass() != ZoomLayout.class)
						|| mLastInterceptedTouchView.canScrollVertically((int) deltaY * -1))
				{
					// the view handles the movement itself, we should refuse interception
					return false;
				}
				break;
			// Cleared on release so the next gesture starts from its own down target.
			case MotionEvent.ACTION_UP:
				mLastInterceptedTouchView = null;
				break;
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{

		final int action = ev.getAction() & MotionEvent.ACTION_MASK;
		// When the detector reports the event handled, this returns at once and skips the scroll
		// bookkeeping below.
		if (mGestureDetector.onTouchEvent(ev))
		{
			return true;
		}

		// Distance from the reference; e.g. a reference of 400 and a position of 520 give 120,
		// enough for the move branch to rebase to 520 and run transitionCheck.
		boolean hasScrolled = mInitialScroll != getScrollY();
		int scrollDistance = Math.abs(mInitialScroll - getScrollY());

		switch (action)
		{
			case MotionEvent.ACTION_MOVE:
				if (hasScrolled && scrollDistance > 100)
				{
					mInitialScroll = getScrollY();
					transitionCheck();
					mIsScrolling = true;
				}
				break;

			case MotionEvent.ACTION_UP:
				// A release after any movement starts SnapCheckTask, which reposts itself every
				// SNAPCHECK_DELAY until two polls see the same position.
				if (hasScrolled)
				{
					mInitialScroll = getScrollY();
					getHandler().postDelayed(snapCheckTask, SNAPCHECK_DELAY);
				}
				mIsScrolling = false;
				break;
			// ACTION_DOWN, ACTION_CANCEL and multi-pointer actions all clear the scrolling flag.
			default:
				mIsScrolling = false;
				break;
		}

		return super.onTouchEvent(ev);
	}

	public void setTowerScrollListener(TowerScrollListener listener)
	{
		this.mScrollListener = listener;
	}

	/**
	 * This override called only in cases when scrolling occurs. Not to be confused with visibility.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		// The window refresh runs once the summed movement exceeds half the band step, e.g. 600
		// for a height of 1200 and a limit of 1, or on any movement that reaches the top or the
		// bottom of the adapter's total height, so both ends get populated even after short moves.
		mScrollDelta += t - oldt;
		int absdy = Math.abs(mScrollDelta);

		// Past the threshold check and with t above 0, the condition reads mAdapter, so an adapter
		// must be set before such scrolls.
		if (absdy > getHeight() * mOffscreenPageLimit / 2 || (absdy > 0 && (t <= 0 || (t + getHeight() >= mAdapter.getTotalHeight()))))
		{
			updateView();
			mScrollDelta = 0;
		}

		if (mScrollListener != null)
		{
			mScrollListener.onScrollChanged(l, t, oldl, oldt);
		}
		// Transitions are rechecked here only when the new position equals the recorded reference
		// mInitialScroll.
		if (mInitialScroll == getScrollY())
		{
			transitionCheck();
		}
		// Every scroll change clears the fragment's highlighted block.
		if (mParentFragment != null)
		{
			mParentFragment.removeHighlightedBlock();
		}
	}

	@Override
	public void scrollTo(int x, int y)
	{
		super.scrollTo(x, y);

		if (mAdapter == null)
		{
			return;
		}

		// ScrollView clamps y to its content, so a target set before content is laid out can land
		// short; maxScrollY is the tower height minus the screen height, e.g. a 5000 tower on a
		// 1920 screen allows retries up to 3080.
		int maxScrollY = mAdapter.getTowerHeight() - getContext().getResources().getDisplayMetrics().heightPixels;

		// When clamping left the position short of a reachable target, a one-shot layout listener
		// repeats the scroll after the next layout pass; the repeat goes through this override
		// again, so it can register another listener while content is still too short.
		if (y != getScrollY() && y <= maxScrollY)
		{
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					TowerScrollView.this.scrollTo(0, y);
					// Below API 16 only the older removal method exists.
					if (Build.VERSION.SDK_INT < 16)
					{
						getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					else
					{
						getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});
		}

		// Reached only when an adapter is set, since a null adapter returns above.
		transitionCheck();
	}

	/**
	 * Picks the first block in tower order whose hasSnapType is true and whose top lies strictly
	 * between 100 pixels above the scroll position and half a screen below it, then smooth-scrolls
	 * to that top minus an offset chosen by snap type. Heights come from display metrics, not this
	 * view's height; mIssueSize and mIssueBorder are both set by init, so the early return on a
	 * missing issue size also covers the border.
	 */
	public void snapCheck()
	{
		if (getContext() == null || mIssueSize == null)
		{
			return;
		}

		int orientation = getContext().getResources().getConfiguration().orientation;
		int scaledHeight = mIssueSize.mIssueHeight;
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		int viewHeight = dm.heightPixels;
		int viewWidth = dm.widthPixels;
		TowerContentView row = (TowerContentView) findViewById(R.id.towerFrame);

		Tower tower = row.getTowerModel();

		int towerViewContentInnerTop = this.getScrollY();
		// With a scroll of 2000 and a 1600-pixel screen the search window is 1900 to 2800,
		// exclusive at both ends.
		int topThirdMin = towerViewContentInnerTop - 100;
		int topThirdMax = towerViewContentInnerTop + (viewHeight / 2);

		Block block = null;
		int blockTopMargin = 0;
		ArrayList<Block> blockList = tower.getBlockList();
		Iterator<Block> i = blockList.iterator();
		while (i.hasNext())
		{
			Block b = i.next();
			blockTopMargin = b.getCalculatedTopMargin();

			// block is in top snap zone and has a valid snap type
			if ((blockTopMargin > topThirdMin && blockTopMargin < topThirdMax) && b.hasSnapType())
			{
				block = b;
				break;
			}
		}

		if (block == null)
		{
			// if no block found, do nothing, we will be positioned where we are.
			return;
		}

		int snapType = block.getSnapType();

		int blockingOffset = 0;

		switch (snapType)
		{
			case 1:
				// Snap type 1 adds an offset only outside portrait and when mIsTOC is not set;
				// e.g. issue height 1200 and screen height 800 give 200, so a block top at 1500
				// scrolls to 1300.
				if (orientation == Configuration.ORIENTATION_PORTRAIT || mIsTOC)
				{
					// there is no snapping in portrait
					break;
				}
				// move the height difference over the factor .5
				blockingOffset = (scaledHeight - viewHeight) / 2;
				break;
			case 2:
				// Snap type 2 measures against the shorter screen side in any orientation; e.g. a
				// 1080 by 1920 screen and issue height 1440 give (1440 - 1080) / 2 = 180.
				int viewX = Math.min(viewHeight, viewWidth);
				// move the width difference over the factor .5
				blockingOffset = (scaledHeight - viewX) / 2;
				break;
			default:
				// we do nothing here
				break;
		}

		// blockList is non-empty here because a block was found; this adjustment depends on the
		// first block's type, not the chosen one, and lowers the offset by the border height, e.g.
		// offset 200 and border 40 move a target of 1300 to 1340.
		Block firstBlock = blockList.get(0);
		if (orientation != Configuration.ORIENTATION_PORTRAIT && firstBlock != null && firstBlock.getSnapType() == 1)
		{
			// we are not in portrait and the first block of this vertical has snap type 1, keep the border above the content
			blockingOffset -= mIssueBorder.mBorderHeight;
		}

		// smoothScrollTo clamps a target beyond either end of the content.
		smoothScrollTo(0, blockTopMargin - blockingOffset);
	}

	/**
	 * A changed position becomes the new reference and the task reposts itself; an unchanged one
	 * means motion stopped, so snapping, transitions and visibility are processed once and polling
	 * ends.
	 */
	private final class SnapCheckTask implements Runnable
	{
		@Override
		public final void run()
		{
			final int newTop = getScrollY();
			if (newTop == mInitialScroll)
			{
				// scrollview stopped moving
				// call snap check
				snapCheck();
				transitionCheck();
				blockVisibilityCheck();
				mIsScrolling = false;
			}
			else
			{
				mInitialScroll = newTop;
				Handler h = getHandler();
				// getHandler returns null when the view is not attached, which ends polling.
				if (h != null)
				{
					h.postDelayed(this, SNAPCHECK_DELAY);
				}
			}
		}
	}

	/**
	 * Receives every event from onTouchEvent through mGestureDetector; taps over zoomable or
	 * clickable views are left to those views and the rest become EventBus events.
	 */
	private final class TouchGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public final void onLongPress(MotionEvent e)
		{
			// Long presses are ignored when mIsTOC is set and otherwise posted without position or
			// coordinates.
			if (mIsTOC)
			{
				return;
			}
			LogUtils.d(LOG_TAG, "longPress!");

			LongPressEvent longpress = new LongPressEvent();
			EventBus.getDefault().post(longpress);
		}

		@Override
		public final boolean onDoubleTap(MotionEvent e)
		{
			if (mIsTOC)
			{
				return false;
			}
			ViewGroup towerFrame = (ViewGroup) findViewById(R.id.towerFrame);

			if (towerFrame != null)
			{
				// Double taps over a TouchImageView, ZoomLayout or ZoomListView return false so
				// those views can zoom; with no tower frame the event is posted without these
				// checks.
				TouchImageView tiv = MIBUtils.checkTouchArea(towerFrame, e, TouchImageView.class, 0);
				if (tiv != null)
				{
					// we are above a touchimageview, cancel gesture here.
					return false;
				}
				ZoomLayout pdfView = MIBUtils.checkTouchArea(towerFrame, e, ZoomLayout.class, 0);
				if (pdfView != null)
				{
					// we are above a zoomlayout, cancel gesture here.
					return false;
				}
				ZoomListView listView = MIBUtils.checkTouchArea(towerFrame, e, ZoomListView.class, 0);
				if (listView != null)
				{
					// we are above a zoomListView, cancel gesture here.
					return false;
				}
			}

			DoubleTapEvent doubletap = new DoubleTapEvent();
			doubletap.mPosition = mVerticalPosition;
			EventBus.getDefault().post(doubletap);
			return true;
		}

		@Override
		public final boolean onSingleTapConfirmed(MotionEvent ev)
		{

			LogUtils.d(LOG_TAG, "singletap!");

			ViewGroup towerFrame = (ViewGroup) findViewById(R.id.towerFrame);

			// Checks run in this order, so a clickable area is handled before anything else and a
			// TouchImageView tap returns true before the TOC flag is considered.
			ClickableAreaBlock.ClickableAreaView clickableAreaView = MIBUtils.checkTouchArea(towerFrame, ev, ClickableAreaBlock.ClickableAreaView.class, 0);
			if (clickableAreaView != null)
			{
				// we are above a clickable item. Let it handle the click so we dont trigger the hotzones.
				return false;
			}

			TouchImageView tiv = MIBUtils.checkTouchArea(towerFrame, ev, TouchImageView.class, 0);
			if (tiv != null)
			{
				// we are above a touchimageview, cancel gesture here.
				return true;
			}

			ZoomLayout pdfView = MIBUtils.checkTouchArea(towerFrame, ev, ZoomLayout.class, 0);
			if (pdfView != null)
			{
				// we are above a zoomlayout, cancel gesture here.
				return false;
			}

			ZoomListView listView = MIBUtils.checkTouchArea(towerFrame, ev, ZoomListView.class, 0);
			if (listView != null)
			{
				// we are above a zoomListView, cancel gesture here.
				return false;
			}
			if (mIsTOC)
			{
				return false;
			}

			ImageView imageView = MIBUtils.checkTouchArea(towerFrame, ev, ImageView.class, 0);
			if (imageView != null)
			{
				// The hot zone comes from the touch position, screen metrics, margin, border and
				// compact flag, but is posted only when the touched image pixel is opaque, so
				// transparent parts of an image post nothing.
				int hotZone = MIBUtils.getHotZone(ev, getContext().getResources().getDisplayMetrics(), mHotZoneMargin, mIssueBorder, mCompact, "aLayer");
				if (MIBUtils.touchOnOpaque(imageView, ev))
				{
					HotZoneEvent hotZoneEvent = new HotZoneEvent();
					hotZoneEvent.mZone = hotZone;
					EventBus.getDefault().post(hotZoneEvent);
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Trigger a check of the views on the towerscrollview and trigger their transitions
	 */
	private void transitionCheck()
	{
		// Scans every block with a transition and keeps the last one in tower order whose top plus
		// half a screen is above the screen bottom; e.g. scroll 2000 and screen 1000 give a bottom
		// of 3000, so tops below 2500 qualify. The event is posted whenever any block has a
		// transition, even if none qualified, leaving mTransition at the event's initial value.
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		int viewHeight = dm.heightPixels;

		int towerViewContentInnerTop = this.getScrollY();
		int towerViewContentInnerBottom = towerViewContentInnerTop + viewHeight;

		TowerContentView row = (TowerContentView) findViewById(R.id.towerFrame);
		if (row == null)
		{
			return;
		}

		Tower tower = row.getTowerModel();

		boolean hasTransition = false;

		TransitionEvent transitionEvent = new TransitionEvent();
		transitionEvent.mPosition = mVerticalPosition;

		ArrayList<Block> blockList = tower.getBlockList();
		for (Block block : blockList)
		{
			if (block.hasTransition())
			{
				hasTransition = true;
				int calculatedTopMargin = block.getCalculatedTopMargin();
				if (calculatedTopMargin + (viewHeight / 2) < towerViewContentInnerBottom)
				{
					transitionEvent.mTransition = block.getTransition();
				}
			}
		}
		if (hasTransition)
		{
			EventBus.getDefault().post(transitionEvent);
		}
	}

	public void blockVisibilityCheck()
	{
		blockVisibilityCheck(false);
	}

	/**
	 * Tracking uses two zones: a block enters when its top is strictly between 100 pixels above
	 * the scroll position and one screen below it, and stays tracked until its top moves more than
	 * its own height past that zone; e.g. scroll 0, screen 1000 and a 400-pixel block enter for
	 * tops in (-100, 1000) and leave below -500 or above 1400. The return value is true when a new
	 * item with media type 2 and non-zero autostart is reached with skipAutoStart false, even if a
	 * played-once rule then skips it.
	 */
	public boolean blockVisibilityCheck(boolean skipAutoStart)
	{
		LogUtils.d(LOG_TAG, "blockVisibilityCheck(" + skipAutoStart + ") VerticalPos: " + mVerticalPosition + " hasPopulated?" + mHasPopulated);

		boolean hasAutoplayedVideo = false;

		TowerContentView towerView = (TowerContentView) findViewById(R.id.towerFrame);

		if (towerView == null || !mHasPopulated)
		{
			return hasAutoplayedVideo;
		}

		Tower tower = towerView.getTowerModel();

		int viewHeight = getContext().getResources().getDisplayMetrics().heightPixels;

		int towerViewContentInnerTop = this.getScrollY();
		int topThirdMin = towerViewContentInnerTop - 100;
		int topThirdMax = towerViewContentInnerTop + viewHeight;

		/**
		 * STEP 1 Check previous visible blocks which are no longer visible and let their mediablocks stop.
		 */
		ArrayList<Block> blocksToRemoveFromPrevious = new ArrayList<Block>();

		// A fragment that is not selected stops all tracked blocks and starts none; without a
		// fragment the view counts as selected.
		boolean isSelected = true;
		if (mParentFragment != null)
		{
			isSelected = mParentFragment.isSelected();
		}

		for (Block b : mVisibleBlocks)
		{
			int blockTopMargin = b.getCalculatedTopMargin();
			int blockHeight = b.getHeight();

			if (!isSelected || !(blockTopMargin >= (topThirdMin - blockHeight)) || !(blockTopMargin <= topThirdMax + blockHeight))
			{
				// block is not visible any more, remove from list
				blocksToRemoveFromPrevious.add(b);
			}
		}
		mVisibleBlocks.removeAll(blocksToRemoveFromPrevious);

		// step 1 execute: old blocks have left the visible zone, we stop them here
		for (Block block : blocksToRemoveFromPrevious)
		{
			ArrayList<AbstractBlockItem> blockItems = block.getBlockItemList();
			for (AbstractBlockItem abstractBlockItem : blockItems)
			{
				if (MediaBlock.class.isInstance(abstractBlockItem))
				{
					MediaBlock mediaBlock = (MediaBlock) abstractBlockItem;
					// media can only be controlled through the parent fragment
					if (mParentFragment != null)
					{
						// Only items of media type 0 get a pause call; other media types are left
						// running here.
						if (mediaBlock.getMediaType() == 0)
						{
							// pause the audio blocks
							VerticalActionHandler.handleMediaAction(getContext(), this, mParentFragment.getAudioPlayer(), mediaBlock, "pause", mParentFragment.getVerticalId(), mIssueGuid);
						}
					}
				}
				else if (HtmlBlock.class.isInstance(abstractBlockItem))
				{
					// notify the html that it left visibility
					((HtmlBlock) abstractBlockItem).notifyInView(false);
				}
				else if (ClickableAreaBlock.class.isInstance(abstractBlockItem))
				{
					// trigger the clickable area as it is left the visibility
					ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) abstractBlockItem;
					// Clickable areas with the Hidden trigger fire on leaving, those with Visible
					// fire on entering in step 2.
					if (mParentFragment != null && clickableAreaBlock.getTrigger() == ClickableAreaBlock.ClickableAreaTrigger.Hidden)
					{
						clickableAreaBlock.trigger(mParentFragment.getActivity());
					}
				}
				else if (SlideShowBlock.class.isInstance(abstractBlockItem))
				{
					SlideShowBlock slideShowBlock = (SlideShowBlock) abstractBlockItem;
					// Only autoplaying slideshows are stopped, matching the start in step 2.
					if (slideShowBlock.isAutoPlay())
					{
						slideShowBlock.stop();
					}
				}
			}

		}

		/**
		 * STEP 2 Check new visible blocks.
		 */
		// if our parent fragment is not the current item do nothing
		if (!isSelected)
		{
			return false;
		}
		ArrayList<Block> newVisibleBlocks = new ArrayList<Block>();
		ArrayList<Block> blockList = tower.getBlockList();
		for (Block b : blockList)
		{
			int blockTopMargin = b.getCalculatedTopMargin();
			if (blockTopMargin > topThirdMin && blockTopMargin < topThirdMax)
			{
				newVisibleBlocks.add(b);
			}
		}
		// only blocks which were not visible before
		newVisibleBlocks.removeAll(mVisibleBlocks);

		// step 2 execute: new blocks are now visible, we start them here
		for (Block block : newVisibleBlocks)
		{

			// if the block is a popup and it does not want to start as initialy visible do nothing
			if (block.getPopupInfo() != null && block.getPopupInfo().isInitiallyVisible() == false)
			{
				// Skipped popups are still added to mVisibleBlocks below, so they are not
				// reconsidered until they leave and enter again.
				continue;
			}
			ArrayList<AbstractBlockItem> blockItems = block.getBlockItemList();
			for (AbstractBlockItem abstractBlockItem : blockItems)
			{
				if (MediaBlock.class.isInstance(abstractBlockItem))
				{
					MediaBlock mediaBlock = (MediaBlock) abstractBlockItem;
					// media can only be controlled through the parent fragment
					if (mParentFragment != null)
					{
						// media without autostart is left alone
						if (mediaBlock.getAutoStart() == 0)
						{
							continue;
						}
						// Media type 4 plays through a new sound-effect player from the fragment
						// and bypasses the played-once lists; all other types use the fragment's
						// audio player.
						if (mediaBlock.getMediaType() == 4)
						{
							VerticalActionHandler.handleMediaAction(getContext(), this, mParentFragment.createSoundEffectPlayer(), mediaBlock, "play", mParentFragment.getVerticalId(), mIssueGuid);
						}
						else
						{
							if (mediaBlock.getMediaType() == 2)
							{
								if (skipAutoStart)
								{
									continue;
								}
								else
								{
									hasAutoplayedVideo = true;
								}
							}
							// get if this item has been played already in this context
							if (mediaBlock.getAutoStart() == 4)
							{
								// Autostart 4 checks and records the id in the fragment's
								// played-once issue list, autostart 3 in its vertical list; the id
								// is recorded before the play call, so a second visit finds it and
								// skips.
								if (mParentFragment.getHasPlayedOnceIssueList().contains(mediaBlock.getId()))
								{
									continue;
								}
								mParentFragment.addItemHasPlayedOnceIssueList(mediaBlock.getId());
							}
							if (mediaBlock.getAutoStart() == 3)
							{
								if (mParentFragment.getHasPlayedOnceVerticalList().contains(mediaBlock.getId()))
								{
									continue;
								}
								mParentFragment.addItemHasPlayedOnceVerticalList(mediaBlock.getId());
							}
							VerticalActionHandler.handleMediaAction(getContext(), this, mParentFragment.getAudioPlayer(), mediaBlock, "play", mParentFragment.getVerticalId(), mIssueGuid);

						}
					}
				}
				else if (HtmlBlock.class.isInstance(abstractBlockItem))
				{
					// notify the html that it entered visibility
					((HtmlBlock) abstractBlockItem).notifyInView(true);
					// Entering HTML also stores this tower's position in the shared singleton.
					AlvaVexSingletonManager.getInstance().setPosition(mVerticalPosition);
				}
				else if (ClickableAreaBlock.class.isInstance(abstractBlockItem))
				{
					// trigger the clickable area as it entered the visibility
					ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) abstractBlockItem;
					if (mParentFragment != null && clickableAreaBlock.getTrigger() == ClickableAreaBlock.ClickableAreaTrigger.Visible)
					{
						clickableAreaBlock.trigger(mParentFragment.getActivity());
					}
				}
				else if (SlideShowBlock.class.isInstance(abstractBlockItem))
				{
					SlideShowBlock slideShowBlock = (SlideShowBlock) abstractBlockItem;
					if (slideShowBlock.isAutoPlay())
					{
						slideShowBlock.start();
					}
				}
				else if (ImageSequenceBlock.class.isInstance(abstractBlockItem))
				{
					ImageSequenceBlock imageSequence = (ImageSequenceBlock) abstractBlockItem;

					// Image sequences are not started here; an event carrying the block is posted
					// instead.
					EventBus.getDefault().post(new ImageSequenceDelayStartEvent(imageSequence));
				}
			}
		}

		// Recorded after starting, so the next check skips these blocks until they leave the zone.
		mVisibleBlocks.addAll(newVisibleBlocks);

		return hasAutoplayedVideo;
	}

	/**
	 * Checks weather the touch happend on empty space to handle touches intelligently.
	 */
	public boolean isTouchOnEmpty(MotionEvent ev)
	{
		// A touch counts as empty unless it lands on a clickable area, an opaque image pixel or a
		// WebView. For a clickable area two cases return early, using BlockRenderer's static id
		// sets: false when a rendered block shares the area's view id, and true when an invisible
		// popup found among the frame's direct children overlaps the area's on-screen rectangle
		// and its id has an anchor in tempPopMap.
		ViewGroup towerFrame = (ViewGroup) findViewById(R.id.towerFrame);
		boolean isTouchOnEmpty = true;

		ClickableAreaBlock.ClickableAreaView clickableAreaView = MIBUtils.checkTouchArea(towerFrame, ev, ClickableAreaBlock.ClickableAreaView.class, 0);
		if (clickableAreaView != null)
		{
			// see if we have popups above the clickable areas
			HashSet<String> blockIds = BlockRenderer.tempBlockIds;
			HashSet<String> popIds = BlockRenderer.tempPopupIds;
			Iterator<String> iterator = blockIds.iterator();
			while (iterator.hasNext())
			{
				String id = iterator.next();
				// String ids are turned into integer view ids with RenderUtils before each lookup.
				int blockID = RenderUtils.getValidHashIdFromString(id);
				View blockView = towerFrame.findViewById(blockID);
				if (blockView != null && blockView.getId() == clickableAreaView.getId())
				{
					// we found a clickableview with the same id as we have, do not trigger.
					return false;
				}
			}
			// check if we can find an opened popup above our current touch
			iterator = popIds.iterator();
			while (iterator.hasNext())
			{
				View popupAnchorView = null;
				String id = iterator.next();
				popupAnchorView = BlockRenderer.tempPopMap.get(id);
				for (int i = 0; i < towerFrame.getChildCount(); i++)
				{
					View alreadyRenderedPopup = towerFrame.getChildAt(i);
					int popupid = RenderUtils.getValidHashIdFromString(id);
					View viewById = alreadyRenderedPopup.findViewById(popupid);
					if (viewById != null)
					{
						if (popupAnchorView != null)
						{
							Rect outRect = new Rect();
							viewById.getGlobalVisibleRect(outRect);

							Rect clickableAreaRect = new Rect();
							clickableAreaView.getGlobalVisibleRect(clickableAreaRect);

							// Rect.intersect also shrinks outRect to the overlap; only whether
							// they overlap matters here.
							if (outRect.intersect(clickableAreaRect) && viewById.getVisibility() == View.INVISIBLE)
							{
								return true;
							}
						}
					}
				}
			}
			isTouchOnEmpty = false;
		}

		ImageView imageView = MIBUtils.checkTouchArea(towerFrame, ev, ImageView.class, 0);
		if (imageView != null && MIBUtils.touchOnOpaque(imageView, ev))
		{
			isTouchOnEmpty = false;

		}

		WebView webView = MIBUtils.checkTouchArea(towerFrame, ev, WebView.class, 0);
		if (webView != null)
		{
			isTouchOnEmpty = false;
		}

		return isTouchOnEmpty;
	}

	public boolean isScrolling()
	{
		return mIsScrolling;
	}

	public void setTOC(boolean isTOC)
	{
		this.mIsTOC = isTOC;
	}

	public void setCompact(boolean compact)
	{
		this.mCompact = compact;
	}

	/**
	 * Must follow setTOC, since the TOC flag decides the padding here; the border is built from
	 * the metrics and orientation read at construction, and its width is reserved as right padding
	 * only in non-responsive, non-TOC layouts.
	 */
	public void init(IssueSize issueSize, boolean isResponsive, String issueGuid, float hotZoneMargin)
	{
		this.mIssueSize = issueSize;
		this.mIssueGuid = issueGuid;
		mIssueBorder = new IssueBorder(mDm, mOrientation, mIssueSize.mIssueHeight, mIssueSize.mIssueWidth);
		this.mHotZoneMargin = hotZoneMargin;

		if (!mIsTOC && !isResponsive)
		{
			this.setPadding(0, 0, mIssueBorder.mBorderWidth, 0);
		}
	}

	/**
	 * Called from onScrollChanged after the populated band is updated and before transitions are
	 * checked.
	 */
	public interface TowerScrollListener
	{
		/**
		 * Called when the scroll position of this view changes.
		 */
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Waiting until after measurement lets the content height be known before scrollTo clamps;
		// the pending value is used once and cleared.
		if (mPendingScroll != -1)
		{
			scrollTo(0, mPendingScroll);
			mPendingScroll = -1;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// A new height changes the band size, so the whole band is rebuilt and visibility
		// rechecked.
		updateView(true);
	}

	public void setPendingScroll(int pendingScroll)
	{
		mPendingScroll = pendingScroll;
	}

	public void setAdapter(TowerScrollAdapter adapter)
	{
		// Repeated calls with the same adapter, including null twice, return without touching any
		// views.
		if (mAdapter == adapter)
		{
			// the adapter is set again... we dont want that
			return;
		}

		if (mAdapter != null)
		{
			TowerContentView currentTower = (TowerContentView) findViewById(R.id.towerFrame);
			if (currentTower != null)
			{
				// The outgoing adapter removes its views for offsets 0 to the frame height with no
				// shift.
				mAdapter.remove(0, currentTower.getHeight(), currentTower, 0);
			}
		}

		mAdapter = adapter;

		if (mAdapter != null)
		{
			// State restored before any adapter existed is applied once to the first adapter set,
			// then cleared.
			if (mRestoredPosition >= 0)
			{
				mAdapter.restoreState(mRestoredAdapterState, mRestoredClassLoader);
				scrollTo(0, mRestoredPosition);
				mRestoredPosition = -1;
				mRestoredAdapterState = null;
				mRestoredClassLoader = null;
			}

			int currentHeight = this.getHeight();
			int currentScrollPos = this.getScrollY();
			// The initial band runs from one view height above to two below, whatever the
			// offscreen limit; before layout the height is 0 and both ends equal the scroll
			// position.
			int startoffset = currentScrollPos - currentHeight;
			int endoffset = currentScrollPos + 2 * currentHeight;
			TowerContentView row = (TowerContentView) findViewById(R.id.towerFrame);
			if (row != null)
			{
				mAdapter.addView(startoffset, endoffset, row, 0);
			}
		}
	}

	public void setOffscreenPageLimit(int limit)
	{
		// Zero or negative limits fall back to 1; an unchanged limit skips the forced rebuild.
		if (limit <= 0)
		{
			limit = DEFAULT_OFFSCREEN_PAGES;
		}
		if (limit != mOffscreenPageLimit)
		{
			mOffscreenPageLimit = limit;
			updateView(true);
		}
	}

	public void updateView()
	{
		updateView(false);
	}

	/**
	 * A forced call, no movement, or a jump larger than the band step rebuilds the whole band;
	 * otherwise only the strips that scrolled out and in change, with dy passed to the adapter.
	 * E.g. height 1000, limit 1 and a scroll from 2800 to 3000 give a new band 2000 to 5000 and an
	 * old one 1800 to 4800, so 1800 to 2000 is removed and 4800 to 5000 added. mAdapter must be
	 * set whenever the tower frame exists.
	 */
	public void updateView(boolean forceUpdate)
	{
		int height = getHeight();
		int currentScrollPos = getScrollY();
		int dy = currentScrollPos - mOldScrollY;
		int absdy = Math.abs(dy);

		int startoffset = currentScrollPos - (height * mOffscreenPageLimit);
		int endoffset = currentScrollPos + (height * (mOffscreenPageLimit + 1));

		int oldstartoffset = startoffset - dy;
		int oldendoffset = endoffset - dy;

		LogUtils.d(LOG_TAG, "Updating view old[" + oldstartoffset + ", " + oldendoffset + "]" + " new[" + startoffset + ", " + endoffset + "]" + " forceUpdate?"
				+ forceUpdate);

		TowerContentView row = (TowerContentView) findViewById(R.id.towerFrame);

		if (row != null)
		{
			if (forceUpdate || dy == 0 || absdy > height * mOffscreenPageLimit)
			{
				mAdapter.remove(startoffset, endoffset, row, 0);
				mAdapter.addView(startoffset, endoffset, row, 0);
			}
			else if (dy > 0)
			{
				// we are moving down, so we remove what is above now but was below.
				mAdapter.remove(oldstartoffset, startoffset, row, dy);
				mAdapter.addView(oldendoffset, endoffset, row, dy);
			}
			else if (dy < 0)
			{
				// we are moving up so we remove what is below now but was above.
				mAdapter.remove(endoffset, oldendoffset, row, dy);
				mAdapter.addView(startoffset, oldstartoffset, row, dy);
			}
			// Only updated when the frame exists, so movement made without a frame is included in
			// the next diff.
			mOldScrollY = currentScrollPos;
		}
		// Set even without a frame, which lets later visibility checks run.
		mHasPopulated = true;
		if (forceUpdate)
		{
			// A forced update remeasures with unspecified specs built from the parent's size, so
			// the content can report its full height, then rechecks block visibility.
			ViewParent parent = getParent();
			int pWidth = 0;
			int pHeight = 0;
			if (parent instanceof View)
			{
				pWidth = ((View) parent).getWidth();
				pHeight = ((View) parent).getHeight();
			}
			this.measure(View.MeasureSpec.makeMeasureSpec(pWidth, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(pHeight, View.MeasureSpec.UNSPECIFIED));
			// trigger a visibility check
			blockVisibilityCheck();
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		// Rebuilds the full band before attaching, with the same offsets as updateView, but
		// without updating mOldScrollY.
		if (mAdapter != null)
		{
			TowerContentView ourShit = (TowerContentView) findViewById(R.id.towerFrame);
			if (ourShit != null)
			{
				int currentHeight = this.getHeight();
				int currentScrollPos = this.getScrollY();
				int startoffset = currentScrollPos - (mOffscreenPageLimit * currentHeight);
				int endoffset = currentScrollPos + ((mOffscreenPageLimit + 1) * currentHeight);
				mAdapter.remove(startoffset, endoffset, ourShit, 0);
				mAdapter.addView(startoffset, endoffset, ourShit, 0);
			}
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		if (mAdapter != null)
		{
			TowerContentView ourShit = (TowerContentView) findViewById(R.id.towerFrame);
			if (ourShit != null)
			{
				// On detach the adapter's remove is called with the range 0 to 0 and no shift.
				mAdapter.remove(0, 0, ourShit, 0);
			}
		}

		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// ScrollView's layout can move the scroll position, e.g. by clamping to new content; only
		// then is the band updated and the frame laid out again at its current left and top with
		// its measured size, so its children are placed after the update.
		final int oldScrollY = getScrollY();

		super.onLayout(changed, l, t, r, b);

		final int newScrollY = getScrollY();
		if (oldScrollY != newScrollY)
		{
			updateView();
			TowerContentView ourShit = (TowerContentView) findViewById(R.id.towerFrame);
			if (ourShit != null)
			{
				ourShit.layout(ourShit.getLeft(), ourShit.getTop(), ourShit.getLeft() + ourShit.getMeasuredWidth(), ourShit.getTop() + ourShit.getMeasuredHeight());
			}
		}
	}

	@Override
	public Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		// Scroll position, adapter state when an adapter exists, and visibility are saved.
		ss.position = getScrollY();
		if (mAdapter != null)
		{
			ss.adapterState = mAdapter.saveState();
		}
		ss.visibility = getVisibility();
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		if (!(state instanceof SavedState))
		{
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		// Without an adapter the values wait in the mRestored fields for setAdapter; visibility is
		// restored in both cases.
		if (mAdapter != null)
		{
			mAdapter.restoreState(ss.adapterState, ss.loader);
			scrollTo(0, ss.position);
		}
		else
		{
			mRestoredPosition = ss.position;
			mRestoredAdapterState = ss.adapterState;
			mRestoredClassLoader = ss.loader;
		}
		setVisibility(ss.visibility);
	}

}
