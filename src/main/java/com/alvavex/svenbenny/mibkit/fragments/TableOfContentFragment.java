/*
 * Shows the issue's table-of-contents vertical, a tower and/or a deck of slides, in a dialog sized
 * to the screen, and closes the dialog when any JumpEvent arrives on the event bus. newInstance
 * stores the TOC element, issue and TOC sizes, path, GUID, version and compact flag as arguments,
 * and onCreateView reads them back. When no TOC size was given, it first parses vertical.xml only
 * to measure blocks and slides and caps the result at 90% of the screen. It then scales that size,
 * parses again and connects the deck and tower adapters to the inflated views. The fragment
 * listens on the bus only between onStart and onStop.
 */
package com.alvavex.svenbenny.mibkit.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.DeckAdapter;
import com.alvavex.svenbenny.mibkit.adapters.TowerScrollAdapter;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.parsers.VerticalParser;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;
import com.alvavex.svenbenny.mibkit.views.TowerContentView;
import com.alvavex.svenbenny.mibkit.views.TowerScrollView;
import com.alvavex.svenbenny.mibkit.views.VerticalView;

import de.greenrobot.event.EventBus;

import org.xml.sax.SAXException;

/**
 * A TableOfContentFragment showing the content of the issue. Based on the
 * table of contents vertical. Uses a similar layout as the rest of the MIB
 * but you can only jump to different sections of an issue.
 *
 */
public class TableOfContentFragment extends DialogFragment
{
    private static final String LOG_TAG = "TableOfContentFragment";
    private static final String TOC_KEY = "toc";
    private static final String IS_COMPACT_KEY = "compact";
    private static final String ISSUE_SIZE_KEY = "issue_size";
    private static final String TOC_SIZE_KEY = "toc_size";
    private static final String PATH_KEY = "path";
    private static final String GUID_KEY = "guid";
    private static final String VERSION_KEY = "version";

    /**
     * A measured TOC is capped at these fractions of the screen's pixel height and width.
     */
    private static final float DEFAULT_TOC_HEIGHT_PERCENTAGE = 0.9f;
    private static final float DEFAULT_TOC_WIDTH_PERCENTAGE = 0.9f;

    /**
     * Creates a new instance of the {@link TableOfContentFragment}.
     *
     * @param mibIssue The issue to display in the TableOfContentFragment.
     * @return The newly created fragment.
     */
    public static TableOfContentFragment newInstance(MIBIssue mibIssue)
    {
        TableOfContentFragment tableOfContentFragment = new TableOfContentFragment();

        // The style is set in the factory, before the dialog exists, so onCreateDialog already
        // builds a title-less TOCDialogStyle window.
        tableOfContentFragment.setStyle(DialogFragment.STYLE_NO_TITLE,
                                        R.style.TOCDialogStyle);

        Bundle args = new Bundle();
        args.putParcelable(TOC_KEY, mibIssue.getTOC());
        // IssueSize takes height first, then width; this order is kept wherever sizes are built.
        args.putParcelable(ISSUE_SIZE_KEY, new IssueSize(mibIssue.getIssueHeight(),
                                                         mibIssue.getIssueWidth()));
        args.putParcelable(TOC_SIZE_KEY, new IssueSize(mibIssue.getTocHeight(),
                                                       mibIssue.getTocWidth()));
        args.putString(GUID_KEY, mibIssue.getIssueGUID());
        args.putString(PATH_KEY, mibIssue.getMIBPath());
        args.putString(VERSION_KEY, mibIssue.getVersion());
        args.putBoolean(IS_COMPACT_KEY,
                        mibIssue.isVerticalsCompact());

        tableOfContentFragment.setArguments(args);

        return tableOfContentFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Uses custom open and close animations, a transparent window so only the TOC content is
        // visible, and dismissal on a touch outside it.
        dialog.getWindow().getAttributes().windowAnimations = R.style.TOCAnimationStyle;
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Creates the view of the {@link TableOfContentFragment}.
     *
     * @param inflater           Will inflate the view.
     * @param container          The parent container for the view.
     * @param savedInstanceState The previous instance of the fragment.
     * @return The fully created view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        Bundle args = getArguments();

        int mibOrientation = getResources().getConfiguration().orientation;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        VerticalListElement vle = args.getParcelable(TOC_KEY);
        // For path P and link L this is P/verticals/L/vertical.xml, the file parsed in both
        // passes.
        String verticalPath = args.getString(PATH_KEY) + "/verticals/" +
                vle.getLink() + "/vertical.xml";

        IssueSize fullSize = args.getParcelable(ISSUE_SIZE_KEY);

        // Calculated from the full issue size and reused to scale the TOC size and both parses.
        float scaleFactor = RenderUtils.calcScaleFactor(displayMetrics, fullSize);

        IssueSize tocSize = args.getParcelable(TOC_SIZE_KEY);

        /**
         * in case the toc-size was not manually set, we require to calculate it
         */
        if (tocSize.mIssueHeight < 0 || tocSize.mIssueWidth < 0)
        {
            Vertical toc = null;
            try
            {
                // This first parse is used only for measuring. On a parse error or a null result,
                // onCreateView returns null and the dialog shows no content view.
                toc = VerticalParser.parse(verticalPath, mibOrientation, false, scaleFactor, args.getString(PATH_KEY), args
                    .getString
                    (GUID_KEY));
            } catch (SAXException e)
            {
                e.printStackTrace();
                return null;
            }

            if(toc == null)
                return null;

            int tocWidth = 0;
            int tocHeight = 0;
            int tocSlidesHeight = 0;

            // Tower height sums only blocks whose hang offset is -1, and width is the widest
            // block.
            if (toc.getActiveTower() != null)
            {
                for (Block block : toc.getActiveTower().getBlockList())
                {
                    if(block.getHangOffset() == -1)
                        tocHeight += block.getHeight();
                    if (tocWidth < block.getWidth())
                        tocWidth = block.getWidth();
                }
            }

            // Deck height sums every slide's height, and slide blocks can widen the TOC further.
            if (toc.getActiveDeck() != null)
            {
                for (Slide slide : toc.getActiveDeck().getSlideList())
                {
                    tocSlidesHeight += slide.getHeight();
                    for (Block block : slide.getBlockList())
                    {
                        if (tocWidth < block.getWidth())
                            tocWidth = block.getWidth();
                    }
                }
            }

            final float maxWidth = displayMetrics.widthPixels;
            final float maxHeight = displayMetrics.heightPixels;

            // If either height is zero or less, it takes the other, so a TOC with only a tower or
            // only a deck still gets a height.
            if (tocSlidesHeight <= 0)
                tocSlidesHeight = tocHeight;

            if (tocHeight <= 0)
                tocHeight = tocSlidesHeight;

            // For example, a tower of 1200, slides of 1800 and a screen 1000 high give
            // min(1200,1800)=1200, then min(1200,900)=900. A 800-wide block on a 1080 screen stays
            // 800, below the 972 cap.
            tocHeight = Math.min(tocHeight, tocSlidesHeight);
            tocWidth = Math.min(tocWidth, (int) (maxWidth * DEFAULT_TOC_WIDTH_PERCENTAGE));
            tocHeight = Math.min(tocHeight, (int) (maxHeight * DEFAULT_TOC_HEIGHT_PERCENTAGE));
            // The measured values are written back into tocSize, which feeds the scaling below.
            tocSize.mIssueHeight = tocHeight;
            tocSize.mIssueWidth = tocWidth;
        }

        // fullSize now holds the TOC size in screen pixels, and both adapters and the layout size
        // are based on it.
        fullSize = new IssueSize((int) (tocSize.mIssueHeight * scaleFactor),
                (int) (tocSize.mIssueWidth * scaleFactor));

        LogUtils.d(LOG_TAG, "tocSize[" + fullSize.mIssueWidth + "," + fullSize.mIssueHeight
                   + "] scaled from [" + tocSize.mIssueWidth + "," + tocSize.mIssueHeight
                   + "] using scaleFactor: " + scaleFactor);

        Vertical toc = null;
        try
        {
            // The second parse passes true where the measuring parse passed false; its result is
            // what gets rendered.
            toc = VerticalParser.parse(verticalPath,
                                       mibOrientation,
                                       true,
                                       scaleFactor,
                                       args.getString(PATH_KEY),
                                       args.getString(GUID_KEY));
        } catch (SAXException e)
        {
            e.printStackTrace();
            return null;
        }

        if (toc == null)
            return null;

        // Inflated without attaching, because the dialog framework adds the returned view to its
        // window itself.
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout
                .toc_dialog, container, false);

        VerticalView verticalView = (VerticalView) view.findViewById(R.id.verticalFrame);

        // The border is computed for the scaled size but then zeroed, so the tower's top margin
        // and adapter get no extra border space.
        IssueBorder issueBorder = new IssueBorder(displayMetrics,
                                                  mibOrientation,
                                                  fullSize.mIssueHeight,
                                                  fullSize.mIssueWidth);

        // we don't want to have some extra border area around our TOC
        issueBorder.mBorderHeight = 0;
        issueBorder.mBorderWidth = 0;

        DeckViewPager deckViewPager = (DeckViewPager) verticalView
            .findViewById(R.id.deckViewPager);
        // Marks the pager as part of a TOC. It gets an adapter only when the vertical has a deck.
        deckViewPager.setTOC(true);

        if (toc.getActiveDeck() != null)
        {
            DeckAdapter deckAdapter = new DeckAdapter(toc.getActiveDeck().getSlideList(),
                                                      getActivity(),
                                                      fullSize,
                                                      scaleFactor);
            deckViewPager.setAdapter(deckAdapter);
        }

        Tower towerToDisplay = toc.getActiveTower();

        TowerScrollView towerScrollView = (TowerScrollView) verticalView.findViewById(R.id
            .TowerView);
        towerScrollView.setTOC(true);

        /**
         * Initialize the TowerScrollView with the given parameters.
         */
        towerScrollView.init(fullSize, args.getBoolean(IS_COMPACT_KEY), args.getString(GUID_KEY), 0f);

        if (towerToDisplay != null)
        {

            FrameLayout.LayoutParams scrollLayoutParams = (FrameLayout.LayoutParams)
                towerScrollView.getLayoutParams();
            scrollLayoutParams.topMargin += issueBorder.mBorderHeight;
            // The scroll view is no taller than the screen or the scaled TOC, whichever is
            // smaller.
            scrollLayoutParams.height = Math.min(displayMetrics.heightPixels, fullSize.mIssueHeight);

            towerScrollView.setLayoutParams(scrollLayoutParams);

            TowerScrollAdapter towerAdapter = new TowerScrollAdapter(getActivity(),
                                                                     scaleFactor,
                                                                     null,
                                                                     towerToDisplay.getBlockList(),
                                                                     issueBorder,
                                                                     args.getString(VERSION_KEY,
                                                                                    ""));

            TowerContentView towerContentView = (TowerContentView) inflater.inflate(R.layout.tower, towerScrollView, false);

            towerContentView.setTowerModel(towerToDisplay);
            // The content view gets the adapter's total height as its minimum, so the scroll view
            // can scroll through every block.
            towerContentView.setMinimumHeight(towerAdapter.getTotalHeight());

            towerScrollView.addView(towerContentView);
            towerScrollView.setAdapter(towerAdapter);
        } else
            {
                // Without a tower, the scroll view is hidden so only the deck is visible.
                towerScrollView.setVisibility(View.GONE);
            }


        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)
            verticalView.getLayoutParams();

        // The whole vertical frame is sized to exactly the scaled TOC size.
        layoutParams.height = fullSize.mIssueHeight;
        layoutParams.width = fullSize.mIssueWidth;

        verticalView.setLayoutParams(layoutParams);

        return (View) view;
    }

    /**
     * Registers the fragment to the event bus when started.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Registering in onStart and unregistering in onStop means JumpEvents are received only
        // while the dialog is started.
        EventBus.getDefault().register(this);
    }

    /**
     * Unregisters the fragment from the event bus when stopped.
     */
    @Override
    public void onStop()
    {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    /**
     * When a jump event occurs the Table of Content fragment should be removed.
     */
    public void onEventMainThread(JumpEvent jumpEvent)
    {
        // Delivered on the main thread, so dismiss can run directly; any jump closes the TOC.
        dismiss();
    }
}
