/*
 * A ViewPager whose own touch handling is turned off (onTouchEvent always returns false). In
 * onInterceptTouchEvent it decides whether a gesture belongs to content inside the overlay or is
 * handed to an IssueViewPager found through its grandparent. It takes part only when a tower or
 * deck view inside it is visible and has children. A DOWN on non-empty content clears the static
 * moveFinished flag, so the following MOVE and UP events are left to the children. isTouchOnEmpty
 * judges emptiness from clickable areas, the renderer's block and popup maps, opaque images and
 * web views.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.OverlayAdapter;
import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.renderers.BlockRenderer;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;

import java.util.HashSet;

public class OverlayViewPager extends ViewPager {
    
	private static final String LOG_TAG = "OverlayViewPager";
	/**
	 * Static, so it is shared by every instance; false means a gesture has been claimed by child
	 * content and is still running.
	 */
	private static boolean moveFinished = true;
	/**
	 * 0 when the last checked touch was empty, 1 otherwise; passed to the deck's own emptiness
	 * test.
	 */
	private int isTouchOnOVP = 0;
	
	public OverlayViewPager(Context context) {
		this(context, null);
	}

	public OverlayViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (isTouchOnEmpty(event))
			isTouchOnOVP = 0;
		else
			isTouchOnOVP = 1;
		
		// These lookups search this pager's subtree; the code below assumes both views and the
		// adapter's fragment exist.
		TowerScrollView tower = (TowerScrollView) findViewById(R.id.TowerView);
		DeckViewPager deck = (DeckViewPager) findViewById(R.id.deckViewPager);
		OverlayAdapter adapter = (OverlayAdapter) getAdapter();
		VerticalFragment frag = adapter.getFragment(getCurrentItem());
		
		// && binds tighter than ||, so the condition is: tower visible with children, or deck
		// visible with children.
		if (tower.getVisibility() == View.VISIBLE && tower.getChildCount() != 0 ||
				deck.getVisibility() == View.VISIBLE && deck.getChildCount() != 0) {
						
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			// While children own a gesture, MOVE and UP are not intercepted, and UP ends
			// ownership. Any other action, such as a new DOWN, resets the flag and falls through
			// to a fresh evaluation.
			if(!moveFinished == true){
				if (action == MotionEvent.ACTION_MOVE) {	
					LogUtils.d(LOG_TAG, "Steal " + event.getAction() + " finished " +moveFinished);
					return false;
				} else if (action == MotionEvent.ACTION_UP) {
					moveFinished = true;
					LogUtils.d(LOG_TAG, "Steal " + event.getAction() + " finished " +moveFinished);
					return false;
				} else {
					moveFinished = true;
					LogUtils.d(LOG_TAG, "Reset, finished " +moveFinished);
				}
			}

			boolean isChildEmpty;
			// If the fragment has no tower of its own, the overlay's tower is tested; both ternary
			// branches give the same result.
			if (frag.getTowerScrollView()== null)
				isChildEmpty = tower.isTouchOnEmpty(event) ? true : tower.isTouchOnEmpty(event);
			else
				isChildEmpty = frag.getTowerScrollView().isTouchOnEmpty(event);
			
			// A DOWN on any non-empty content claims the gesture for the children and is not
			// intercepted.
			if (moveFinished == true && (!tower.isTouchOnEmpty(event) || !deck.isTouchOnEmpty(event,isTouchOnOVP) 
					|| !isChildEmpty || !isTouchOnEmpty(event))) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					moveFinished = false;
					LogUtils.d(LOG_TAG, "First down, Steal " + event.getAction() + " finished " +moveFinished);
					return false;
				}
			}
			
			LogUtils.d(LOG_TAG,"Send along " + event.getAction() + " finished " +moveFinished);
			// Otherwise the event goes straight to the IssueViewPager two levels up, and returning
			// true intercepts it here.
			View issue = (View) getParent().getParent();
			IssueViewPager pager = (IssueViewPager) issue.findViewById(R.id.pager);
			pager.onTouchEvent(event);
			return true;
		}
		
		else
			LogUtils.d(LOG_TAG, "overlay has neither tower or deck");

		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isTouchOnEmpty(event))
			isTouchOnOVP = 0;
		else
			isTouchOnOVP = 1;
		return false;
	}
	
	/**
	 * Order matters. A clickable area matching a rendered block id returns false, but a hit
	 * overlapping an invisible popup returns true. Any other clickable area or opaque image marks
	 * the touch non-empty, and a web view always returns false.
	 */
	private boolean isTouchOnEmpty(MotionEvent event) {

		ViewGroup parent = (OverlayViewPager) findViewById(R.id.overlay);
		boolean empty = true;
		ClickableAreaBlock.ClickableAreaView area = (ClickableAreaBlock.ClickableAreaView) MIBUtils.checkTouchArea(parent,event, ClickableAreaBlock.ClickableAreaView.class, 0);
		if (area != null) {
			
			HashSet<String> blockids = BlockRenderer.tempBlockIds;
			HashSet<String> popupids = BlockRenderer.tempPopupIds;
			for (String uuid : blockids) {
				View cmp = BlockRenderer.tempBlockMap.get(uuid);
				if (cmp != null) {
					if (cmp.getId() == area.getId()) {
						return false;
					}
				}
			}
			for (String uuid : popupids) {
				View cmp = BlockRenderer.tempPopMap.get(uuid);

				for (int i = 0; i < parent.getChildCount(); i++) {
					View page = parent.getChildAt(i);
					View popupcmp = page.findViewById(RenderUtils.getValidHashIdFromString(uuid));
					if (popupcmp != null && cmp != null) {
						Rect aRect = new Rect();
						popupcmp.getGlobalVisibleRect(aRect);
						Rect bRect = new Rect();
						area.getGlobalVisibleRect(bRect);
						// Used only as an overlap test; intersect also shrinks aRect, which is not
						// read again.
						if (aRect.intersect(bRect)) {
							if (popupcmp.getVisibility() == View.INVISIBLE) {
								return true;
							}
						}
					}
				}
			}
			// a clickable area was touched
			empty = false;
		}

		ImageView img = (ImageView) MIBUtils.checkTouchArea(parent, event, ImageView.class, 0);

		// ImageView might be overlays/backgrounds etc, which should not prevent
		// the Pager from being used
		if (img != null && MIBUtils.touchOnOpaque(img, event)) {
			// ImageView that is Opaque AND touched!
			empty = false;
		}
		WebView wv = (WebView) MIBUtils.checkTouchArea(parent, event,WebView.class, 0);
		if (wv != null) {
			// WebView touched, so don't steal these events from the webview
			return false;
		}
		return empty;
	}
	
	@Override
	public void setAdapter(PagerAdapter adapter) {
		// onInterceptTouchEvent casts getAdapter() to OverlayAdapter, so any other adapter is
		// refused here.
		if (!OverlayAdapter.class.isInstance(adapter))
			throw new IllegalArgumentException("Adapter must be of type OverlayAdapter");
		super.setAdapter(adapter);
	}
}
