package com.alvavex.svenbenny.mibkit;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.alvavex.svenbenny.mibkit.adapters.IssueViewerAdapter;
import com.alvavex.svenbenny.mibkit.adapters.OverlayAdapter;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.ScrubberEvent;
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.MIBIssue.NavigationType;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.views.IssueViewPager;
import com.alvavex.svenbenny.mibkit.views.OverlayViewPager;
import com.alvavex.svenbenny.mibkit.views.RectPageIndicator;
import com.alvavex.svenbenny.mibkit.views.ScrubberDrawer;

import de.greenrobot.event.EventBus;

public class MIBKit {

    private final static String LOG_TAG = MIBKit.class.getSimpleName();

    /**
     * @param parentFragment fragment whose child fragment manager hosts the adapters
     * @param cbs          favorite callbacks passed to the adapter
     * @param position     index of current article
     * @param theIssue     the cached issue object
     * @param isReadonly   whether the issue is shown read-only
     * @return the root view
     */
    public View createIssueView (final android.support.v4.app.Fragment parentFragment, final FavoriteCallbacks cbs, final int position, final MIBIssue theIssue,  boolean isReadonly)
    {
        // Delegates with no playback path and no quick-landing URL.
        return createIssueView(parentFragment, cbs, position, theIssue, null, null, isReadonly);
    }
    /**
     *
     * @param parentFragment fragment whose child fragment manager hosts the adapters
     * @param favoriteCallbacks favorite callbacks passed to the adapter
     * @param position     index of current article
     * @param theIssue     the cached issue object
     * @param playBackPath playback path passed to the adapter
     * @param launchedFromQuickLandingURL a special url for handling the quick launch of an issue.
     * @param isReadonly   whether the issue is shown read-only
     *
     * @return the root view
     */
    public View createIssueView (final Fragment parentFragment, final FavoriteCallbacks favoriteCallbacks, final int position, final MIBIssue theIssue, final String playBackPath, final String launchedFromQuickLandingURL, boolean isReadonly)
    {

        // The child fragment manager ties the adapters' page fragments to parentFragment's
        // lifecycle.
        final FragmentManager fragmentManager = parentFragment.getChildFragmentManager();

        final LayoutInflater layoutInflater = parentFragment.getLayoutInflater(null);

        // Inflated without a parent, so the root's own layout_* attributes are not applied. The
        // root must be a RelativeLayout, because it is cast to one when the scrubber is added.
        final View theView = layoutInflater.inflate(R.layout.main_content, null);

        final IssueViewPager pager = (IssueViewPager ) theView.findViewById( R.id.pager );

        // note that this is where we set the primary data for the IssueViewPager (and slowly gutting this object)
        pager.setMIBIssue(theIssue, isReadonly);


        int newIssueHeight;
        int newIssueWidth;

        //We will have to determine if a directive contains any widescreen assets before
        //we can accurately determine the output size of the viewport.
        IssueSize maxSize = new IssueSize(theIssue.getIssueHeight(), theIssue.getIssueWidth());
        float scale = RenderUtils.calcScaleFactor(parentFragment.getResources().getDisplayMetrics(), maxSize);

        // calculate out relevant dimensions
        newIssueHeight = (int) (theIssue.getIssueHeight() * scale);
        // Both sides use the same scale, so the aspect ratio is kept, and the cast truncates. For
        // example, a 2048-high, 1536-wide issue at scale 0.4 gives 819 by 614.
        newIssueWidth = (int) (theIssue.getIssueWidth() * scale);

        /*
           Look at the orientation and decide if we should be setting the issue and the pager to the compact size
           or to the full size
        */
        // Checks the orientation of the screen
        int orientation = parentFragment.getResources().getConfiguration().orientation;

        IssueViewerAdapter adapter = new IssueViewerAdapter(
                fragmentManager,
                theIssue,
                favoriteCallbacks,
                parentFragment.getActivity().getApplicationContext(),
                playBackPath,
                launchedFromQuickLandingURL,
                isReadonly);


        //determine which is the larger dimension.
        int layoutHeight = newIssueHeight >= newIssueWidth ? newIssueHeight : newIssueWidth;
        // Except for compact verticals in portrait, the pager becomes a square whose side is the
        // larger scaled dimension. For example, 819 by 614 gives 819 by 819.
        if (!( (theIssue.isVerticalsCompact() ) && ( (orientation == Configuration.ORIENTATION_PORTRAIT) ) ) ){
            // Changes the size of the pager depending on the orientation of the device
            ViewGroup.LayoutParams params = pager.getLayoutParams();
            params.height = layoutHeight;
            params.width  = layoutHeight;
            pager.setLayoutParams(params);
        }


        final FrameLayout issueFrame = (FrameLayout)theView.findViewById(R.id.issueViewFrame);
        //Set the size of the issueFrame so the pager will center

        RelativeLayout.LayoutParams newIssueFrameParams = orientation == Configuration.ORIENTATION_PORTRAIT ? new RelativeLayout.LayoutParams(newIssueWidth, newIssueHeight) :
                new RelativeLayout.LayoutParams(newIssueHeight, newIssueWidth);
        // In landscape, width and height are swapped, so an issue 614 wide and 819 high gets a
        // frame 819 wide and 614 high.
        issueFrame.setLayoutParams(newIssueFrameParams);


        // The adapter must be set before setCurrentItem, which has no effect on a pager without
        // one.
        pager.setAdapter(adapter);
        final Resources resources = pager.getResources();
        // The main pager and the overlay pager read the same offscreen limit resource.
        pager.setOffscreenPageLimit(resources.getInteger(R.integer.offscreenPageLimit));
        pager.setCurrentItem(position);



        // Inflated for every issue but only attached in the scrubber branches; the other branches
        // just hide it. Every navigation branch needs more than one vertical, so an issue with
        // zero or one always ends up without a scrubber.
        final ScrubberDrawer navigationView = (ScrubberDrawer) layoutInflater.inflate(R.layout.scrubber_view, null);

        // create and hook up the indicators of article progress
        if (theIssue.getNavigationType() == NavigationType.Default
                && theIssue.getVerticalList().size() > 1) {
            ///////////////////////////////////////////
            // Show standard scrubber
            navigationView.setMIBIssue(theIssue, isReadonly);

            int scrubberHeight = (int)(parentFragment.getResources().getDimension(R.dimen.default_scrubber_height));

            RelativeLayout.LayoutParams scrubberLayout = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, scrubberHeight);
            ((RelativeLayout) theView).addView(navigationView, scrubberLayout);


            // The view keeps this same params object, so rules added after addView still take
            // effect at its next layout.
            scrubberLayout.addRule(RelativeLayout.BELOW, R.id.pager);
            scrubberLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            // page indicators ( a string of dots ... now rectangles) unless they are disabled for the issue
            if( !theIssue.isIssueNavigationIndicatorsDisabled() )
            {
                //integration of the page indicators
                RectPageIndicator indicator = (RectPageIndicator) theView.findViewById(R.id.indicator);
                indicator.setViewPager(pager);
                indicator.setRectHeights( theIssue.getVerticalHeightList() );
                // The scrubber is handed to the indicator as its page-change listener. When
                // indicators are disabled for the issue, this link is never made.
                indicator.setOnPageChangeListener(navigationView);
            }
        } else if (( theIssue.getNavigationType() == NavigationType.Links ||theIssue.getNavigationType() == NavigationType.LinksNoChrome)
                && theIssue.getVerticalList().size() > 1) {
            ///////////////////////////////////////////
            // No scrubber, disable paging swipe.
            pager.setUserCanSwipe(false);
            navigationView.setVisibility(View.GONE);
        } else if (theIssue.getNavigationType() == NavigationType.LinksScrubber
                && theIssue.getVerticalList().size() > 1) {
            ///////////////////////////////////////////
            // Only show scrubber, disable paging swipe.
            pager.setUserCanSwipe(false);

            navigationView.setMIBIssue(theIssue, isReadonly);


            int scrubberHeight = (int)(parentFragment.getResources().getDimension(R.dimen.default_scrubber_height));

            RelativeLayout.LayoutParams scrubberLayout = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, scrubberHeight);
            ((RelativeLayout) theView).addView(navigationView, scrubberLayout);


            scrubberLayout.addRule(RelativeLayout.BELOW, R.id.pager);
            scrubberLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);


        } else {
            ///////////////////////////////////////////
            // No scrubber.
            navigationView.setVisibility(View.GONE);
        }

        final OverlayViewPager overlayPager = (OverlayViewPager)theView.findViewById(R.id.overlay);

        // A null or empty overlay list hides the overlay pager.
        if( theIssue.getOverlay() != null && theIssue.getOverlay().size() > 0) {

            final OverlayAdapter overlayAdapter = new OverlayAdapter(fragmentManager, theIssue, isReadonly);

            overlayPager.setAdapter(overlayAdapter);
            overlayPager.setOffscreenPageLimit(resources.getInteger(R.integer.offscreenPageLimit));
            // Starts at the same position as the main pager and gets the same square size below,
            // so both pagers match.
            overlayPager.setCurrentItem(position);

            //Set the size of the overLayPager so it will work in landscape mode with compact view
            if (!((theIssue.isVerticalsCompact()) && ((orientation == Configuration.ORIENTATION_PORTRAIT)))) {
                // Changes the size of the pager depending on the orientation of the device
                ViewGroup.LayoutParams params = overlayPager.getLayoutParams();
                params.height = layoutHeight;
                params.width = layoutHeight;
                overlayPager.setLayoutParams(params);
            }
        }
        else{
            overlayPager.setVisibility(View.GONE);
        }

        // An open event is posted each time this view is built, so rebuilding the view for the
        // same issue reports another open.
        OpenCloseIssueAnalytics( theIssue.getIssueGUID(), true );

        //
        // Check if issue contains articles, if empty set a black background that toggles the scrubber on click
        //
        if(theIssue.getVerticalList().isEmpty()) {
            issueFrame.setBackgroundColor(Color.BLACK);

            issueFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ScrubberEvent scrubberEvent = new ScrubberEvent();
                    scrubberEvent.mAction = "toggle";
                    EventBus.getDefault().post(scrubberEvent);
                }
            });
       }

        return theView;
    }

    /**
     * The flag chooses between "Issue Opened" and "Issue Closed". Nothing in this class passes
     * false.
     */
    private void OpenCloseIssueAnalytics( final String theIssueGuid, boolean openAnalytics)
    {
        final AnalyticsEvent analyticsEvent = new AnalyticsEvent();
        if( openAnalytics )
            analyticsEvent.mEventDescription = "Issue Opened";
        else
            analyticsEvent.mEventDescription = "Issue Closed";
        analyticsEvent.mParameters.put("issue", theIssueGuid);
        analyticsEvent.mParameters.put("article", theIssueGuid);
        EventBus.getDefault().post(analyticsEvent);
    }

}
