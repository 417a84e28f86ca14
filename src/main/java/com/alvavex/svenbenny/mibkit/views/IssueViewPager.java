/*
 * Hosts the verticals of one issue as pages and lets the user swipe only while swiping is enabled.
 * It subscribes to EventBus events for jumps, popups, media, triggers, hot zones, favorites,
 * searches and issue selection, and routes each to the VerticalFragment at the current page, plus
 * the overlay pager's fragment when the issue has overlays. Every page change, whether from
 * setCurrentItem or a scroll callback, passes through updateCurrentPage, which posts a sticky
 * VerticalSelectedEvent once onAttachedToWindow has set mCurrentPage. While scrolling,
 * onPageScrolled keeps the overlay pager on the overlay of the vertical coming into view, closes
 * recorded popups when the target page changes, and may offer a purchase dialog on the last page
 * of a preview issue. setMIBIssue must be called before the view is attached, and the backwards
 * flag mirrors vertical and overlay indexes throughout.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter;
import com.alvavex.svenbenny.mibkit.adapters.OverlayAdapter;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;
import com.alvavex.svenbenny.mibkit.events.FavoriteEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.IssueSelectedEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents;
import com.alvavex.svenbenny.mibkit.events.MediaEvent;
import com.alvavex.svenbenny.mibkit.events.PopupEvent;
import com.alvavex.svenbenny.mibkit.events.ScrollToBlockEvent;
import com.alvavex.svenbenny.mibkit.events.SearchJumpEvent;
import com.alvavex.svenbenny.mibkit.events.ShowPreviewIssueEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.events.TriggerEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalDownloadedEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath;
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB;
import com.alvavex.svenbenny.mibkit.fragments.VerticalFragment;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.PreviewProductSharedPreferences;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extension of ViewPager where the PagerAdapter is used to create vertical views.
 * The MIBIssue with information about the issue is set through {@link #setMIBIssue}.
 * <p/>
 * This ViewPager handles the vertical changes, hotzone events and jumplinks.
 */
public class IssueViewPager extends ViewPager {

	public static final String SLIDE_INDEX_PREFIX = "$slide-";
	public static final String SLIDE_FIRST = "$slide-first";
	public static final String SLIDE_LAST = "$slide-last";
	public static final String SLIDE_CURRENT = "$slide-current";
	public static final String SLIDE_NEXT = "$slide-next";
	public static final String SLIDE_PREVIOUS = "$slide-previous";
	/**
	 * CURRENT, PREVIOUS, NEXT, FIRST and LAST are matched against the first segment of a jump path
	 * in getRelativePosition, CURRENT is also accepted by jumpToSlide in place of the current
	 * slide id, and TOP is passed to scrollToBlock for top-of-vertical jumps.
	 */
	public static final String CURRENT = "$current";
	public static final String PREVIOUS = "$previous";
	public static final String NEXT = "$next";
	public static final String FIRST = "$first";
	public static final String LAST = "$last";
	public static final String TOP = "$top";
	public static final String BOTTOM = "$bottom";
	/**
	 * Matches a whole segment such as "$slide-3" and captures the digits, which jumpToSlide turns
	 * into the zero-based index 2; "$slide-first" does not match because the group needs digits.
	 */
	private Pattern mSlideIndexPattern = Pattern.compile("^\\$slide-(\\d+)$");
    private MIBIssue mMIBIssue;
	/**
	 * A value of -1 means the issue has not started. updateCurrentPage ignores every change until
	 * onAttachedToWindow copies getCurrentItem into this field.
	 */
	private int mCurrentPage = -1;
	/**
	 * When false, both touch handlers return false, so the pager neither intercepts nor consumes a
	 * swipe and child views keep the gesture.
	 */
	private boolean mUserCanSwipe = true;
	/**
	 * Makes the first onPageScrolled callback align the overlay pager with the current position
	 * regardless of scroll direction; it is cleared right after that alignment.
	 */
	private boolean checkOverlayOnce = true;
	/**
	 * Page positions that received a PopupEvent, with popEventList holding the latest event per
	 * page; a second popup on the same page replaces the stored event. closePop and
	 * closePopUpJumpEvent replay these with action "close".
	 */
	HashSet<Integer> popEventIds = new HashSet<Integer>();
	HashMap<Integer, PopupEvent> popEventList = new HashMap<Integer, PopupEvent>();
    /**
     * Sum of position and offset from the previous onPageScrolled call; comparing it with the new
     * sum tells a forward scroll from a backward one.
     */
    private float onScrollOffset ;

    /**
     * Constructor called by layout inflater
     * @param context
     * @param attrs
     */
    public IssueViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An IllegalArgumentException thrown by the super call is swallowed and treated as not
     * intercepting, so a bad touch sequence never reaches the app as a crash from this method.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mUserCanSwipe) {
            boolean result = false;
            try {
                result = super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException exception) {
                // ignore
            }
            return result;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mUserCanSwipe) {
            return super.onTouchEvent(event);
        }
        return false;
    }
    
    /**
     * Most recent popup event, assigned in onEventMainThread(PopupEvent).
     */
    PopupEvent popupEvent;

    /**
     * When the IssueViewPager is attached to the window it register to the {@link EventBus}.
     * After registration it checks if there are any cached {@link JumpEvent}s, if so it processes the event.
     */
    @Override
    protected void onAttachedToWindow() {
        EventBus.getDefault().register(this);
        super.onAttachedToWindow();
        // Check if there is any cached jump event that hasn't been processed
        JumpEvent event = EventBus.getDefault().removeStickyEvent(JumpEvent.class);
		if (event != null) {
            // The sticky event was removed before handling, so a jump posted before this view
            // existed is applied once and is not replayed on a later attach.
            onEventMainThread(event);
		}

        // When the view is attached, currentPage is set to -1
        // which means the issue hasn't started and we will tell
        // the ContentView to update.
		if (mCurrentPage < 0 && mMIBIssue != null) {
			// Runs only on the first attach with an issue set, while mCurrentPage is still -1;
			// from here on updateCurrentPage may post changes. The event is sticky so subscribers
			// that register later still learn the start position.
			mCurrentPage = getCurrentItem();
            VerticalSelectedEvent verticalSelectedEvent = new VerticalSelectedEvent();
            verticalSelectedEvent.mPosition = mCurrentPage;
            verticalSelectedEvent.mIssueGUID = mMIBIssue.getIssueGUID();
			EventBus.getDefault().postSticky(verticalSelectedEvent);
        }
    }

    /**
     * Show or hide the bookmark mib:item depending on if the FavoriteEvent is true or false.
     * @param event The event that tells if a bookmark is set or not
     */
    public void onEventMainThread(FavoriteEvent event) {
		// The fragment at the event's position may not exist yet, in which case nothing happens. A
		// type of 1 shows the icon and any other value hides it through alpha, so the view keeps
		// its place in the layout.
		IssueViewerAdapter issueViewerAdapter =(IssueViewerAdapter) this.getAdapter();
        VerticalFragment verticalFragment = issueViewerAdapter.getFragment(event.mVerticalPosition);
        if (verticalFragment != null) {
            View view = verticalFragment.getView().findViewById(R.id.bookmarkIcon);
            view.setAlpha(event.mType == 1 ? 1.0f : 0.0f);
        }
    }

    /**
     * Process a PopupEvent
     * @param event Get what action the PopupEvent from event
     */
    public void onEventMainThread(PopupEvent event) {
		// The popup is recorded under the page that is current now, so a later scroll or jump can
		// send the same popup a "close" action.
		popEventIds.add(getCurrentItem());
		popEventList.put(getCurrentItem(),event);
		popupEvent = event;
        IssueViewerAdapter issueViewerAdapter = (IssueViewerAdapter) this.getAdapter();
        VerticalFragment verticalFragment = issueViewerAdapter.getFragment(getCurrentItem());
        verticalFragment.handlePopupEvent(event.mPopup,event.mAction);
        // Forwarding to the overlay needs an issue with at least one overlay and an overlay pager
        // that exists in the parent and is visible; the target is the fragment at the overlay
        // pager's current item.
        if (mMIBIssue.getOverlay() != null && mMIBIssue.getOverlay().size()>0) {
			OverlayViewPager overlayViewPager = (OverlayViewPager) ((View) getParent()).findViewById(R.id.overlay);
			if (overlayViewPager != null && overlayViewPager.getVisibility() == VISIBLE) {
				OverlayAdapter overlayPagerAdapter = (OverlayAdapter) overlayViewPager.getAdapter();
				verticalFragment = overlayPagerAdapter.getFragment(overlayViewPager.getCurrentItem());
				if (verticalFragment != null) {
					verticalFragment.handlePopupEvent(event.mPopup, event.mAction);
				}
			}
		}
    }

    /**
     * Process MediaEvent
     * @param event When the MediaEvent is fired we get the mMediaId and the action to handle and pass on to the VerticalFragment
     */
    public void onEventMainThread(MediaEvent event) {
    	((IssueViewerAdapter) this.getAdapter()).getFragment(getCurrentItem()).handleMediaEvent(event.mMediaId,event.mAction);
        // Same overlay forwarding rule as for popups: non-empty overlay list, overlay pager found
        // in the parent and visible, and a non-null fragment at its current item.
        if (mMIBIssue.getOverlay() != null && mMIBIssue.getOverlay().size()>0) {
			OverlayViewPager overlayViewPager = (OverlayViewPager) ((View) getParent()).findViewById(R.id.overlay);
			if (overlayViewPager != null && overlayViewPager.getVisibility() == VISIBLE) {
				OverlayAdapter overlayPagerAdapter = (OverlayAdapter) overlayViewPager.getAdapter();
				VerticalFragment verticalFragment = overlayPagerAdapter.getFragment(overlayViewPager.getCurrentItem());
				if (verticalFragment != null) {
					verticalFragment.handleMediaEvent(event.mMediaId, event.mAction);
				}
			}
		}
    }

    /**
     * A JumpEvent is called when ever vertical change or a jump to an element in the current vertical
     * So this method handles this by checking if the event is from the scrubber, a hotzone, or if its a jump inside
     * the same vertical.
     *
     * @param event The event fired outside the IssueViewPager
     */
    public void onEventMainThread(JumpEvent event) {
        // Jump paths use "/" as the separator: "/" alone scrolls to the top, "//id" targets a
        // block, and "/vertical[/block[/action]]" changes the vertical, with the first segment
        // being either a token such as $next or a vertical id.
        LogUtils.d("JumpEvent", "path: " + event.mPath);
        VerticalFragment verticalFragment = (VerticalFragment) ((IssueViewerAdapter) this.getAdapter()).getFragment(getCurrentItem());

        // Each jump inserts an event row into the local database before any handling, tagged with
        // the event id looked up for the "Jump links clickable area" label, the jump path, the
        // issue id derived from the issue path and, when a current fragment exists, its vertical
        // id.
        VerticalEvents verticalEvents = new VerticalEvents();
        AlvaVexAnalyticsEvents am = new AlvaVexAnalyticsEvents();
        verticalEvents.setAnalytics_event_id(am.getEventId("Jump links clickable area"));
        verticalEvents.setUrl(event.mPath);
        verticalEvents.setIssue_id(IssueIdFromPath.getIssueID(mMIBIssue.getMIBPath()));
        if (verticalFragment != null) {
            verticalEvents.setVertical_id(verticalFragment.getVerticalId());
        }
        PushEventInDB.getInstance().insertInDB(this.getContext(),verticalEvents);

        // Recorded popups on the main pager are closed before the jump is applied, whether or not
        // the jump changes the page.
        closePopUpJumpEvent();
        // The handlers run in order and the first one that returns true consumes the jump. A block
        // path such as "//intro" also starts with "/", so jumpToSlide sees it first, split into
        // "", "" and "intro"; jumpToBlock only gets it when jumpToSlide returns false.
        if (eventFromScrubber(event) || jumpToTop(event) || jumpToSlide(event) || jumpToBlock(event)) {
            return;
        }
		// A null path only reaches this point when a scrubber event had an out-of-range position,
		// and it is dropped here.
		if (TextUtils.isEmpty(event.mPath)) {
			return;
		}
		// Paths that reach the vertical lookup must start with "/", so split yields an empty first
		// element and the vertical token in parts[1].
		if(!event.mPath.substring(0,1).equals("/") ){
			return;
		}
        // Resolves the first segment through the navigation tokens or a vertical id lookup; -1
        // means no vertical matched.
        int position = getRelativePosition(event);
        ArrayList<VerticalListElement> verticalListElementArrayList = null;
		// When no vertical matches, the page is left unchanged; this branch returns whether or not
		// an overlay with that id exists.
		if (position < 0) {
			verticalListElementArrayList = mMIBIssue.getOverlay();
            String[] parts = event.mPath.split("/");
            String jumpToId = parts[1];
        	for (int i=0; i<verticalListElementArrayList.size();i++) {
        		if (verticalListElementArrayList != null && jumpToId != null && mMIBIssue.getOverlay().size()>0
        				&& verticalListElementArrayList.get(i).getId().equals(jumpToId)) {
        		    return;
        		}
        	}
        	return;
        }
        // Example: "/chapter2/quote/play" selects the page of vertical chapter2, then posts a
        // ScrollToBlockEvent with block "quote" and action "play"; "/chapter2" only changes the
        // page.
        String[] parts = event.mPath.split("/");
        setCurrentItem(position);
		if(parts.length > 2){
            if (parts[2] != null) {
                ScrollToBlockEvent scrollToBlockEvent = new ScrollToBlockEvent();
                scrollToBlockEvent.mPosition = position;
                scrollToBlockEvent.mBlockID = parts[2];
                if (parts.length > 3) {
                    scrollToBlockEvent.mAction = parts[3];
                }
                // Posted sticky so a subscriber that registers after the page change still
                // receives the scroll request.
                EventBus.getDefault().postSticky(scrollToBlockEvent);
            }
		}

    }

    /**
     * Process a {@link TriggerEvent} by passing the triggerId to the current vertical and the visible overlay.
     * @param event Passed to the VerticalFragment to handle the triggerId
     */
    public void onEventMainThread(TriggerEvent event) {
        // Trigger ids go to the current vertical first and then, under the same overlay conditions
        // as popups, to the overlay pager's current fragment.
        LogUtils.d("TriggerEvent", "triggerId: " + event.mTriggerId);
        IssueViewerAdapter issueViewerAdapter =(IssueViewerAdapter) this.getAdapter();
        VerticalFragment verticalFragment = issueViewerAdapter.getFragment(getCurrentItem());
        verticalFragment.handleTriggerEvent(event.mTriggerId);
        if (mMIBIssue.getOverlay() != null && mMIBIssue.getOverlay().size()>0) {
			OverlayViewPager overlayViewPager = (OverlayViewPager) ((View) getParent()).findViewById(R.id.overlay);
			if (overlayViewPager != null && overlayViewPager.getVisibility() == VISIBLE) {
				OverlayAdapter overlayPagerAdapter = (OverlayAdapter) overlayViewPager.getAdapter();
				verticalFragment = overlayPagerAdapter.getFragment(overlayViewPager.getCurrentItem());
				verticalFragment.handleTriggerEvent(event.mTriggerId);
			}
		}
    }

    /**
     * Answers an issue selection with the current vertical position, or -1 if another issue was selected.
     * @param event The selected issue
     */
    public void onEventMainThread(IssueSelectedEvent event) {
        // For the matching issue the reply carries mCurrentPage, which is still -1 if the view has
        // not been attached with an issue yet. The reply is posted without sticky, unlike the
        // other VerticalSelectedEvents here.
        if (mMIBIssue.getIssueGUID().equals(event.mIssueGUID)) {
            VerticalSelectedEvent verticalSelectedEvent = new VerticalSelectedEvent();
            verticalSelectedEvent.mPosition = mCurrentPage;
            verticalSelectedEvent.mIssueGUID = event.mIssueGUID;
            EventBus.getDefault().post(verticalSelectedEvent);
        } else {
            VerticalSelectedEvent verticalSelectedEvent = new VerticalSelectedEvent();
            verticalSelectedEvent.mPosition = -1;
            verticalSelectedEvent.mIssueGUID = event.mIssueGUID;
            EventBus.getDefault().post(verticalSelectedEvent);
        }
    }

    /**
     * Process the HotZoneEvent and jump to the current hotzone.
     * @param event Flag for the different hotzones. Check if a hotzone is set and set the next vertical depending on the hotzone.
     */
    public void onEventMainThread(HotZoneEvent event) {
        // A zone whose flag is not set in the issue is treated as a plain tap. For a set zone the
        // bits are tested in order 4, 1, 2, so a zone value of 5 moves forward; a set zone with
        // none of those bits does nothing.
        if (mMIBIssue.isHotZoneFlagSet(event.mZone)) {
            LogUtils.d("HotZoneEvent", "got hot-zone event: " + event.mZone);
            if ((event.mZone & 4) != 0) {
                // At the last page this asks for one past the end; ViewPager clamps the item and
                // updateCurrentPage ignores the out-of-range value, so the page stays put.
                setCurrentItem(mCurrentPage + 1);
            } else if ((event.mZone & 1) != 0) {
                setCurrentItem(mCurrentPage - 1);
            } else if ((event.mZone & 2) != 0) {
                IssueViewerAdapter issueViewerAdapter = (IssueViewerAdapter) this.getAdapter();
                VerticalFragment verticalFragment = issueViewerAdapter.getFragment(getCurrentItem());
                verticalFragment.scrollToBlock(TOP);
            }
        } else {
            EventBus.getDefault().post(new SingleTapEvent());
        }
    }

    /**
     * When detached the IssueViewPager unregisters from the {@link EventBus}.
     * It also saves the current slide id for dual vertical's.
     */
    @Override
    public void onDetachedFromWindow() {
        // Preferences are cleared on every detach, so only slide ids of the fragments alive at
        // this moment survive; a vertical without a fragment loses its saved slide.
        super.onDetachedFromWindow();

        // unregister from eventbus
        EventBus.getDefault().unregister(this);

        // save the current slide id for dual vertical's
        Context context = this.getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.alvavex.svenbenny.mibkit.VerticalFragment", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();

        // loop through verticals and store the slide id (if there is any)
        IssueViewerAdapter issueViewerAdapter = (IssueViewerAdapter) this.getAdapter();
        int count = issueViewerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            VerticalFragment verticalFragment = issueViewerAdapter.getFragment(i);
            if (verticalFragment != null && verticalFragment.isDualLayout()) {
                String currentSlideId = verticalFragment.getCurrentSlideId();
                if (currentSlideId != null && !currentSlideId.equals("")) {
                    // The key uses the fragment's own position, for example
                    // "vertical_3_currentSlideId", not the loop index; empty or null slide ids are
                    // not written.
                    editor.putString("vertical_" + verticalFragment.getPosition() + "_currentSlideId", currentSlideId);
                }
            }
        }

        // apply the changes
        editor.apply();
    }

    /**
     * Checks if the event is from the scrubber at the bottom..
     *
     * @param event The event.
     * @return True if the event came from the scrubber and the vertical was selected.
     */
    private boolean eventFromScrubber(JumpEvent event) {
        // Scrubber events carry no path and a vertical position. A position outside 0 to count-1
        // is not consumed here, falls through the other handlers, and is then dropped by the
        // empty-path check.
        if (event.mPath == null && event.mVerticalPosition != -1) {
            // Handle scrubber
            int position = event.mVerticalPosition;
            if (position >= 0 && position < getAdapter().getCount()) {
                setCurrentItem(position);
                return true;
            }
        }
        return false;
    }

    /**
     * Jumps to the top of the vertical
     * @param event Jumps to the position of param jumpLink in the current vertical
     * @return True if the event is jumped.
     */
    private boolean jumpToTop(JumpEvent event) {
        // Only the exact path "/" counts; "/$top" or "//" are left to the later handlers.
        if (event.mPath != null && event.mPath.equals("/")) {
            IssueViewerAdapter issueViewerAdapter = (IssueViewerAdapter) this.getAdapter();
            VerticalFragment verticalFragment = issueViewerAdapter.getFragment(getCurrentItem());
            verticalFragment.scrollToBlock(TOP);
            return true;
        }
        return false;
    }

    /**
     * Jumps to a slide in a dual vertical based on a slide index prefix.
     * @param event The jump event with the slide path
     * @return True if the event was jumped.
     */
    private boolean jumpToSlide(JumpEvent event) {
        // Example: with a current slide "s1", "/s1/s2" scrolls to slide "s2", and
        // "/$current/$slide-2" scrolls to zero-based slide 1. Paths with fewer than three split
        // parts, a jump to the slide already shown, or a failed scrollToSlide return false so the
        // later handlers can try.
        if (event.mPath != null && event.mPath.startsWith("/")) {
            // slide (dual layout)
            boolean handled = false;
            String[] splits = event.mPath.split("/");
            IssueViewerAdapter issueViewerAdapter = (IssueViewerAdapter) this.getAdapter();
            VerticalFragment verticalFragment = issueViewerAdapter.getFragment(getCurrentItem());
            if (splits.length > 2) {
                String slideId = verticalFragment.getCurrentSlideId();
                // When the fragment reports no current slide id, the first segment is not compared
                // at all, so any first segment is accepted.
                if (verticalFragment.getCurrentSlideId() != null && !verticalFragment.getCurrentSlideId().equals(splits[1])) {
                    if (!CURRENT.equals(splits[1])) {
                        return false; // current slide do not match jump link path and path is not $current, try other kind of jump link
                    }
                }
                String jumpLink = splits[2];
                slideId = verticalFragment.getCurrentSlideId();

                Matcher matcher = mSlideIndexPattern.matcher(jumpLink);
                if (matcher.matches()) {
                    int index = -1;

                    String slideIndex = matcher.group(1);
                    try {
                        // "$slide-0" gives -1 and is ignored; digits too large for an int throw,
                        // the index stays -1 and the jump is not handled here.
                        index = Integer.parseInt(slideIndex) - 1;
                    } catch (NumberFormatException ex) {
                        // check if the numerical part is out of range,
                        // ignore (false) the jump event if thats the case
                    }

                    if (index >= 0) {
                        handled = verticalFragment.scrollToSlide(index);
                    }
                } else {
                    // A jump to the slide that is already current is not scrolled, which leaves
                    // handled false.
                    if (slideId == null || !slideId.equals(jumpLink)) {
                        handled = verticalFragment.scrollToSlide(jumpLink);
                    }
                }
            }
            return handled;
        }
        return false;
    }

    /**
     * Jump to a block in the vertical.
     * blocks start with '//'.
     * @param event Jumps to the position of param jumpLink in the current vertical
     * @return True if the event is jumped.
     */
    private boolean jumpToBlock(JumpEvent event) {
        // "//intro" splits into "" and "intro", so the block id is "intro"; with "//a//b" only "a"
        // is used. Any path starting with "//" is consumed, even when the block id is empty.
        if (event.mPath != null && event.mPath.startsWith("//")) {
            // Block
            String[] splits = event.mPath.split("//");
            IssueViewerAdapter issueViewerAdapter = (IssueViewerAdapter) this.getAdapter();
            VerticalFragment verticalFragment = issueViewerAdapter.getFragment(getCurrentItem());
            verticalFragment.scrollToBlock(splits[1]);
            return true;
        }
        return false;
    }

	/**
	 * mCurrentSelectedScreen is set only by setCurrentItem(int). mNextSelectedScreen follows the
	 * page a scroll is heading to, position plus one past the halfway point and position
	 * otherwise, and drives popup closing and the preview last-page check.
	 */
	int mCurrentSelectedScreen;
	int mNextSelectedScreen;
    /**
     * When true, page p shows vertical list entry size-1-p, and overlay indexes are mirrored the
     * same way.
     */
    private boolean mReadMibBackwards;
    
    /**
     * Find the vertical position the jump link points to.
     *
     * @param event The jump event with the path
     * @return the vertical position, or -1 if no vertical matches.
     */
    private int getRelativePosition(JumpEvent event) {
        // The path is expected to start with "/", so splits[1] is the first segment; "/$next/x"
        // gives "$next". NEXT stays on the current page at the end and PREVIOUS stays at 0 at the
        // start.
        String[] splits = event.mPath.split("/");
        String jumpLink = splits[1];
        int position = -1;
        if (jumpLink.equals(CURRENT)) {
            position = getCurrentItem();
        } else if (jumpLink.equals(NEXT)) {
            position = getCurrentItem() + 1;
            if (getAdapter().getCount() <= position) {
                position = getCurrentItem();
            }
        } else if (jumpLink.equals(PREVIOUS)) {
            position = getCurrentItem() - 1;
            if (position < 0) {
                position = 0;
            }
        } else if (jumpLink.equals(FIRST)) {
            position = 0;
        } else if (jumpLink.equals(LAST)) {
            position = getAdapter().getCount() - 1;
        } else {
            // look up the vertical by id
            ArrayList<VerticalListElement> verticalListElementArrayList = mMIBIssue.getVerticalList();
            for (int i = 0; i < verticalListElementArrayList.size(); i++) {
                if (verticalListElementArrayList.get(i).getId().equals(jumpLink)) {
                    // The first vertical with a matching id wins. Reading backwards mirrors the
                    // index; with 5 verticals a match at list index 1 gives page 3.
                    if (mReadMibBackwards) {
                        position = verticalListElementArrayList.size() - 1 - i;
                    } else {
                        position = i;
                    }
                    break;
                }
            }
        }
        return position;
    }

    /**
     * Update the current page shown in the view.
     * @param currentPage The number of current page.
     */
    protected void updateCurrentPage(int currentPage) {
    	// An offset of 0 means the page is settled, so a direct selection can post at once.
    	updateCurrentPage(currentPage,0);
    }

    /**
     *
     * @param currentPage The current page shown in the view.
     * @param positionOffset The position offset in relation to the current page.
     */
    protected void updateCurrentPage(int currentPage, float positionOffset) {
		// Posts only after initialization, for an in-range page that differs from mCurrentPage and
		// with an offset of exactly 0. Example: onPageScrolled(2, 0.3) posts nothing, while
		// onPageScrolled(3, 0.0) after page 2 posts page 3.
		if (mCurrentPage != -1 && currentPage >= 0 && currentPage < getAdapter().getCount()) {
            if (mCurrentPage != currentPage && positionOffset == 0) {
                mCurrentPage = currentPage;
                VerticalSelectedEvent verticalSelectedEvent = new VerticalSelectedEvent();
                verticalSelectedEvent.mPosition = currentPage;
                verticalSelectedEvent.mIssueGUID = mMIBIssue.getIssueGUID();
                EventBus.getDefault().postSticky(verticalSelectedEvent);
            }
        }
    }

    /**
     * Overriden method where we call the {@link IssueViewPager#updateCurrentPage} method.
     * @param item The item to select
     * @param smoothScroll If we should smooth scroll between items.
     */
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Smooth scrolling is forced off when the issue disables jump-link animation. This
        // overload leaves mCurrentSelectedScreen and mNextSelectedScreen unchanged.
        super.setCurrentItem(item, !mMIBIssue.isJumpLinkAnimationDisabled() && smoothScroll);
        updateCurrentPage(item);
    }

    /**
     * Overriden method where we call the {@link IssueViewPager#updateCurrentPage} method.
     * @param item The item to select
     */
    @Override
    public void setCurrentItem(int item) {
		// The target is stored as both current and next screen, so onPageScrolled's popup closing
		// starts from the page that was just selected.
		mCurrentSelectedScreen = item;
		mNextSelectedScreen = item;
		if (mMIBIssue.isJumpLinkAnimationDisabled()) {
            super.setCurrentItem(item, false);
        } else {
            super.setCurrentItem(item);
        }
        updateCurrentPage(item);
    }
	
	/**
	 * Position from the previous onPageScrolled call; a change of more than one page between calls
	 * is treated as a jump rather than a swipe.
	 */
	private int lastPosition;

    /**
     * Keeps the overlay pager in sync with the scrolled vertical, closes open popups when the
     * vertical changes and shows the purchase dialog on the last page of a preview issue.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Scroll callbacks also report page changes through updateCurrentPage, which posts only
        // once the offset is 0.
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        updateCurrentPage(position, positionOffset);
        // Overlay syncing needs a non-empty overlay list and assumes the parent contains the
        // overlay pager.
        if (mMIBIssue.getOverlay() != null && mMIBIssue.getOverlay().size()>0) {
            OverlayViewPager overlayViewPager = (OverlayViewPager) ((View) this.getParent()).findViewById(R.id.overlay);
            ArrayList<VerticalListElement> verticalListElementArrayList = mMIBIssue.getVerticalList();
            OverlayAdapter overlayAdapter = (OverlayAdapter) overlayViewPager.getAdapter();
            VerticalFragment verticalFragment = overlayAdapter.getFragment(overlayViewPager.getCurrentItem());
            // The issue version is compared numerically with 6.70. Versions equal or higher show
            // or hide the overlay pager per vertical, depending on whether that vertical names an
            // overlay, while lower versions only move it to the matching overlay page.
            Float version = new Float(mMIBIssue.getVersion());
            Float verticalListSpitVersion = new Float("6.70");
            boolean verticalListVisible = false;
            if (version.compareTo(verticalListSpitVersion) ==1 || version.compareTo(verticalListSpitVersion) ==0) {
                // Forward scroll past the halfway point selects the next vertical's overlay.
                // Example: at position 2 with offset 0.6 and 10 verticals, list index 3 is used,
                // or 10-3-1=6 when reading backwards; a vertical without an overlay hides the
                // overlay pager.
                if (onScrollOffset < position + positionOffset) {
                    if (position + 1 < verticalListElementArrayList.size() && positionOffset > 0.5) {
                        if (verticalListElementArrayList.get(mReadMibBackwards ? verticalListElementArrayList.size() - (position + 1) - 1 : position + 1).getOverlay() == null) {
                            overlayViewPager.setVisibility(GONE);
                        } else {
                            overlayViewPager.setVisibility(VISIBLE);
                            verticalListVisible = true;
                            if (mReadMibBackwards) {
                                int backwardsIndex = verticalListElementArrayList.size() - (position + 1) - 1;
                                overlayViewPager.setCurrentItem(getOverlayIndex(getOverlayVertical(backwardsIndex)), false);
                            } else {
                                overlayViewPager.setCurrentItem(getOverlayIndex(getOverlayVertical(position + 1)), false);
                            }
                        }
                    }
                } else if (onScrollOffset > position + positionOffset && position >= 0 && positionOffset < 0.5) {
                    if (verticalListElementArrayList.get(mReadMibBackwards ? verticalListElementArrayList.size() - position - 1 : position).getOverlay() == null) {
                        overlayViewPager.setVisibility(GONE);
                    } else {
                        overlayViewPager.setVisibility(VISIBLE);
                        verticalListVisible = true;
                        if (mReadMibBackwards) {
                            int backwardsIndex = verticalListElementArrayList.size() - position - 1;
                            overlayViewPager.setCurrentItem(getOverlayIndex(getOverlayVertical(backwardsIndex)), false);
                        } else {
                            overlayViewPager.setCurrentItem(getOverlayIndex(getOverlayVertical(position)), false);
                        }
                    }
                }
                // Stored after the direction checks so the next callback compares against this
                // one.
                onScrollOffset = position + positionOffset;
                // On the first callback only, the overlay is set from the current position without
                // any direction test.
                if (checkOverlayOnce == true) {
                    if (verticalListElementArrayList.get(mReadMibBackwards ? verticalListElementArrayList.size() - position - 1 : position).getOverlay() == null) {
                        overlayViewPager.setVisibility(GONE);
                    } else {
                        overlayViewPager.setVisibility(VISIBLE);
                        if (mReadMibBackwards) {
                            int backwardsIndex = verticalListElementArrayList.size() - position - 1;
                            overlayViewPager.setCurrentItem(getOverlayIndex(getOverlayVertical(backwardsIndex)), false);
                        } else {
                            overlayViewPager.setCurrentItem(getOverlayIndex(getOverlayVertical(position)), false);
                        }
                    }
                    checkOverlayOnce = false;
                }
            } else {
                if (onScrollOffset < position + positionOffset) {
                    if (position + 1 < verticalListElementArrayList.size() && positionOffset > 0.5) {
                        verticalListVisible = true;
                        if (mReadMibBackwards) {
                            int backwardsIndex = verticalListElementArrayList.size() - (position + 1) - 1;
                            overlayViewPager.setCurrentItem(getOverlayIndex(getOverlayVertical(backwardsIndex)), false);
                        } else {
                            overlayViewPager.setCurrentItem(getOverlayIndex(getOverlayVertical(position + 1)), false);
                        }
                    }
                } else if (onScrollOffset > position + positionOffset && position >= 0 && positionOffset < 0.5) {
                    verticalListVisible = true;
                    if (mReadMibBackwards) {
                        int backwardsIndex = verticalListElementArrayList.size() - position - 1;
                        overlayViewPager.setCurrentItem(getOverlayIndex(getOverlayVertical(backwardsIndex)), false);
                    } else {
                        overlayViewPager.setCurrentItem(getOverlayIndex(getOverlayVertical(position)), false);
                    }
                }
                onScrollOffset = position + positionOffset;
                if (checkOverlayOnce == true) {
                    if (mReadMibBackwards) {
                        int backwardsIndex = verticalListElementArrayList.size() - position - 1;
                        overlayViewPager.setCurrentItem(getOverlayIndex(getOverlayVertical(backwardsIndex)), false);
                    } else {
                        overlayViewPager.setCurrentItem(getOverlayIndex(getOverlayVertical(position)), false);
                    }
                    checkOverlayOnce = false;
                }
            }
			// Crossing the halfway point toward the next page closes recorded popups once per new
			// target. Example: after setCurrentItem(2), a callback of 2 with 0.7 sets the target
			// to 3 and closes popups, and later callbacks toward 3 do not close them again.
			if (position == mCurrentSelectedScreen) {
				if (positionOffset > 0.5) {
					int tempPosition = position + 1;
					if (tempPosition != mNextSelectedScreen) {
						mNextSelectedScreen = tempPosition;
						closePop(overlayViewPager);
                    }
				} else if (position != mNextSelectedScreen) {
					mNextSelectedScreen = position;
				}
			} else {
				// Away from the last selected screen, dropping back below the halfway point also
				// closes popups, since the target page changed back.
				if (positionOffset > 0.5) {
					int tempPosition = position + 1;
					if (tempPosition != mNextSelectedScreen) {
						mNextSelectedScreen = tempPosition;
						closePop(overlayViewPager);
                    }
				} else if (position != mNextSelectedScreen) {
					mNextSelectedScreen = position;
					closePop(overlayViewPager);
                }
			}

            // A change of more than one page since the last callback, for example from 1 to 4
            // after a jump, closes popups and moves the overlay straight to the new position's
            // overlay.
            if (position > lastPosition + 1 || position < lastPosition - 1){
				closePop(overlayViewPager);
                if (mReadMibBackwards) {
                    int backwardsIndex = verticalListElementArrayList.size() - position - 1;
                    overlayViewPager.setCurrentItem(getOverlayIndex(getOverlayVertical(backwardsIndex)), false);
                } else {
                    overlayViewPager.setCurrentItem(getOverlayIndex(getOverlayVertical(position)), false);
                }
                verticalListVisible = true;
			}
            lastPosition = position;
            // When no branch above chose an overlay in this callback, the overlay pager follows
            // getCurrentItem instead of the scroll position.
            if (verticalListVisible == false) {
                if (mReadMibBackwards) {
                    int backwardsIndex = verticalListElementArrayList.size() - getCurrentItem() - 1;
                    overlayViewPager.setCurrentItem(getOverlayIndex(getOverlayVertical(backwardsIndex)), false);
                } else {
                    overlayViewPager.setCurrentItem(getOverlayIndex(getOverlayVertical(getCurrentItem())), false);
                }
            }
        }

        // The preview check reads the stored issue path, takes the text after the last "/", and
        // needs it to parse as a long equal to a nonzero preview product id, with preview on, not
        // entitled and a preview vertical index above 0.
        SharedPreferences sharedPreferences = this.getContext().getSharedPreferences("com.alvavex.svenbenny.mibkit.ContentFragment", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("issue")) {
            String issueId = sharedPreferences.getString("issue", null);
            if (issueId != null && isValidIssueId(issueId.substring(issueId.lastIndexOf("/")+1))) {
                long getIssueId = Long.parseLong(issueId.substring(issueId.lastIndexOf("/") + 1));
                PreviewProductSharedPreferences prefs2 = new PreviewProductSharedPreferences(getContext().getApplicationContext());
                if (prefs2.getProductId() != 0 && getIssueId == prefs2.getProductId()) {
                    if (prefs2.getProductPreview() && !prefs2.getProductEntitled()) {
                        if (prefs2.getProductVerticalIndex() > 0) {
                            IssueViewerAdapter issueViewerAdapter = (IssueViewerAdapter) this.getAdapter();
                            VerticalFragment verticalFragment = issueViewerAdapter.getFragment(getCurrentItem());
                            if (verticalFragment != null && verticalFragment.isVisible()) {
                                if (mReadMibBackwards) {
                                    // Reading backwards, the last page in reading order is page 0.
                                    // With 10 pages, a target of 0 gives backwardsIndex 9, which
                                    // equals count-1 and counts as the last page.
                                    int backwardsIndex = getAdapter().getCount() - 1 - mNextSelectedScreen;
                                    if (backwardsIndex < getAdapter().getCount() - 1) {
                                        // Being before the last page re-arms the dialog and marks
                                        // the fragment, so the dialog can appear again after the
                                        // user goes back and returns.
                                        mCheckLastPage = false;
                                        verticalFragment.mCheckPreview = 1;
                                    }
                                    if (mCheckLastPage == false) {
                                        if (backwardsIndex == getAdapter().getCount() - 1 && verticalFragment.mCheckPreview == 1) {
                                            purchaseIssueDialog(verticalFragment);
                                            // Set right after showing so repeated scroll callbacks
                                            // on the last page do not stack more dialogs.
                                            mCheckLastPage = true;
                                        }
                                    }
                                } else {
                                    if (mNextSelectedScreen < getAdapter().getCount() - 1) {
                                        mCheckLastPage = false;
                                        verticalFragment.mCheckPreview = 1;
                                    }
                                    if (mCheckLastPage == false) {
                                        if (mNextSelectedScreen == getAdapter().getCount() - 1 && verticalFragment.mCheckPreview == 1) {
                                            purchaseIssueDialog(verticalFragment);
                                            mCheckLastPage = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * True once the purchase dialog has been shown for the last page; reset whenever the scroll
     * target is before the last page.
     */
    boolean mCheckLastPage = false;
    /**
     * The dialog cannot be dismissed with back or an outside tap, because setCancelable is false.
     * Buy now posts a ShowPreviewIssueEvent with showPreview 1 and the fragment from the last
     * page; later only cancels the dialog.
     */
    private void purchaseIssueDialog(final VerticalFragment fragments) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.mib_preview_alert_title));
        builder.setMessage(getResources().getString(R.string.mib_preview_alert_message))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.mib_preview_alert_buy_now), new DialogInterface.OnClickListener () {
                    public void onClick(DialogInterface dialog, int id) {
                        ShowPreviewIssueEvent adIssueEvent = new ShowPreviewIssueEvent();
                        adIssueEvent.showPreview = 1;
                        adIssueEvent.fragment = fragments;
                        EventBus.getDefault().post(adIssueEvent);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.mib_preview_alert_later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Returns false for null, non-numeric text or a value outside the long range, which keeps
     * Long.parseLong in onPageScrolled from throwing.
     */
    private boolean isValidIssueId(String id) {
        try { long newId = Long.parseLong(id) ; }
        catch(NumberFormatException nfe) { return false; }
        catch(NullPointerException npe) { return false; }
        return true;
    }

	/**
	 * Each recorded page is mapped to its vertical, mirrored when reading backwards, then to that
	 * vertical's overlay page, and the stored popup is sent a "close" action. The stored event's
	 * action is overwritten with "close", and the recorded pages are kept.
	 */
	void closePop(OverlayViewPager overlayViewPager) {
		if(popEventIds.size() > 0) {
			for (Integer pageID: popEventIds) {
				PopupEvent popEvent = popEventList.get(pageID);
				OverlayAdapter overlayPagerAdapter = (OverlayAdapter) overlayViewPager.getAdapter();
				int verticalIndex = mReadMibBackwards ? mMIBIssue.getVerticalList().size() - 1 - pageID : pageID;
				VerticalFragment verticalFragment = overlayPagerAdapter.getFragment(getOverlayIndex(getOverlayVertical(verticalIndex)));
				if (popEvent != null && verticalFragment != null) {
					popEvent.mAction = "close";
					verticalFragment.handlePopupEvent(popEvent.mPopup,popEvent.mAction);
				}
			}
		}
	}

    /**
     * Closes recorded popups on the main pager's fragments at the recorded pages; pages whose
     * fragment does not exist are skipped. The stored events keep the "close" action afterwards.
     */
    void closePopUpJumpEvent(){
        if(popEventIds.size() > 0){
            for (Integer pageID: popEventIds) {
                PopupEvent popEvent = popEventList.get(pageID);
                IssueViewerAdapter issueViewerAdapter =(IssueViewerAdapter) this.getAdapter();
                VerticalFragment verticalFragment = issueViewerAdapter.getFragment(pageID);
                if (popEvent != null && verticalFragment != null) {
                    popEvent.mAction = "close";
                    verticalFragment.handlePopupEvent(popEvent.mPopup,popEvent.mAction);
                }
            }
        }
    }

	/**
	 * Returns the overlay page for an overlay id, mirrored when reading backwards. An id with no
	 * match, including null, gives 0, so the overlay pager falls back to its first page.
	 */
	private int getOverlayIndex(String path) {
		int position = 0;
		for (int i =0;i<mMIBIssue.getOverlay().size();i++) {
			if (mMIBIssue.getOverlay().get(i).getId().equals(path)) {
				if (mReadMibBackwards) {
					position = mMIBIssue.getOverlay().size() - 1 - i;
				} else {
					position = i;
				}
				break;
			}
		}
		return position;
	}
	/**
	 * The index is a vertical list index, so callers mirror page positions themselves before
	 * calling; the result may be null for a vertical without an overlay.
	 */
	private String getOverlayVertical(int index) {
		return mMIBIssue.getVerticalList().get(index).getOverlay();
	}

    /**
     * Disabling swipes blocks only touch paging; setCurrentItem and jumps still change pages.
     */
    public void setUserCanSwipe(boolean userCanSwipe) {
        mUserCanSwipe = userCanSwipe;
    }

    /**
     * Must be set before attach and before any event arrives, since most handlers read mMIBIssue
     * without a null check.
     */
    public void setMIBIssue(MIBIssue mibIssue, boolean readMibBackwards) {
        mMIBIssue = mibIssue;
        mReadMibBackwards = readMibBackwards;

    }

    /**
     * Rejecting other adapters keeps the IssueViewerAdapter casts in this class valid; a null
     * adapter is rejected too, since isInstance returns false for null.
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        // only accept an IssueViewerAdapter
        if (IssueViewerAdapter.class.isInstance(adapter)) {
            super.setAdapter(adapter);
        } else {
            throw new IllegalArgumentException("Adapter must be of type IssueViewerAdapter");
        }
    }

    /**
     * Refreshes the pages when a vertical finishes downloading, so its content can replace what
     * was shown before.
     */
    public void onEventMainThread(VerticalDownloadedEvent event) {
        getAdapter().notifyDataSetChanged();
    }
    /**
     * Search paths have no leading slash: parts[0] is the vertical id and the later parts choose a
     * word hit, a slide or a block. If no vertical matches, page 0 is selected.
     */
    public void onEventMainThread(SearchJumpEvent event) {
        if (TextUtils.isEmpty(event.mPath)) {
            return;
        }
        String[] parts = event.mPath.split("/");
        int position = 0 ;
        ArrayList<VerticalListElement> verticalListElementArrayList = mMIBIssue.getVerticalList();
        for (int i = 0; i < verticalListElementArrayList.size(); i++) {
            if (verticalListElementArrayList.get(i).getId().equals(parts[0])) {
                if (mReadMibBackwards) {
                    position = verticalListElementArrayList.size() - 1 - i;
                    break;
                } else {
                    position = i;
                    break;
                }
            }
        }

        setCurrentItem(position);
        // The Handler is bound to the calling main thread's looper. The background thread only
        // posts back to it, so the scroll runs on the main thread after the page change has been
        // requested.
        final Handler handler = new Handler();
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: a third part "hit:12-18-40-300-600" gives start word 12, end
                        // word 18, left 40, top 300 and right 600. This branch needs at least
                        // three parts and five numbers after the colon.
                        if (parts[2].contains(":")){
                            String token[] = parts[2].split(":");
                            String location = token[1];
                            String path[] = location.split("-");
                            int startWordPosition = Integer.parseInt(path[0]);
                            int endWordPosition = Integer.parseInt(path[1]);
                            int left = Integer.parseInt(path[2]);
                            int top = Integer.parseInt(path[3]);
                            int right = Integer.parseInt(path[4]);

                            IssueViewerAdapter issueViewerAdapter =(IssueViewerAdapter) getAdapter();
                            VerticalFragment verticalFragment = issueViewerAdapter.getFragment(getCurrentItem());
                            verticalFragment.scrollToSearchedBlock(startWordPosition, endWordPosition, left, top, right);
                        } else if (parts[1].contains("slide")){
                            // Reposted as "/$current/<segment>", so jumpToSlide treats it as a
                            // slide on the current vertical; if that fails, the jump selects the
                            // current page again and posts a scroll to a block with that name.
                            JumpEvent jumpEvent = new JumpEvent();
                            jumpEvent.mPath = "/"+ CURRENT +"/"+ parts[1];
                            EventBus.getDefault().post(jumpEvent);
                        }  else {
                            IssueViewerAdapter issueViewerAdapter =(IssueViewerAdapter) getAdapter();
                            VerticalFragment verticalFragment = issueViewerAdapter.getFragment(getCurrentItem());
                            // Any other second segment is passed to the current fragment as a
                            // block id for scrollToTowerBlock.
                            verticalFragment.scrollToTowerBlock(parts[1]);
                        }
                    }
                });
            }
        };

        new Thread(myRunnable).start();
    }
}
