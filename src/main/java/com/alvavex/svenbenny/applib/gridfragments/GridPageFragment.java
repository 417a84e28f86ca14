/*
 * Shows one page of an issue. The page's page.json is read with a Gson set up for blocks, dates,
 * rects and tags, each block becomes a view inside a scrolling frame, and the views are laid out
 * against the screen size. Loading happens in onCreateView. Layout runs again on configuration
 * changes and whenever a block reports a new size. mPage, mBlockViews and mContentView are shared
 * with subclasses, which override createBlockViews. Block links are handled by going back, by
 * firing web, phone, mail or share intents, or by posting events on the default EventBus.
 */
package com.alvavex.svenbenny.applib.gridfragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.alvavex.designd.reader.activity.ContentReaderActivity;
import com.alvavex.semblekit.BlockSizeChangeHandler;
import com.alvavex.semblekit.InternalLinkEvent;
import com.alvavex.semblekit.LinkHandler;
import com.alvavex.semblekit.LongPressEventHandler;
import com.alvavex.semblekit.SembleWebViewClient;
import com.alvavex.semblekit.activities.PageTransition;
import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.blockviews.FeedView;
import com.alvavex.semblekit.blockviews.SembleScrollView;
import com.alvavex.semblekit.blockviews.SembleTextView;
import com.alvavex.semblekit.blockviews.SembleWebView;
import com.alvavex.semblekit.events.LinkEvent;
import com.alvavex.semblekit.model.Tags;
import com.alvavex.semblekit.model.blocks.Block;
import com.alvavex.semblekit.model.deserializer.BlockDeserializer;
import com.alvavex.semblekit.model.deserializer.DateTypeAdapter;
import com.alvavex.semblekit.model.deserializer.RectDeserializer;
import com.alvavex.semblekit.model.deserializer.TagsDeserializer;
import com.alvavex.semblekit.model.pages.Page;
import com.alvavex.semblekit.utils.LinkParser;
import com.alvavex.semblekit.utils.Rect;
import com.alvavex.svenbenny.applib.AlvaVexActivity;
import com.alvavex.svenbenny.applib.R;
import com.alvavex.svenbenny.applib.fragments.BaseFragment;
import com.alvavex.svenbenny.applib.fragments.ContentFragment;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.pkmmte.pkrss.Article;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class GridPageFragment extends BaseFragment implements BlockSizeChangeHandler, LinkHandler, LongPressEventHandler {
    public static final String EXTRA_PAGE_ID_KEY = "page-id";
    public static final String EXTRA_PAGE_CONTENT_DIRECTORY_KEY = "content-dir";
    public static final String EXTRA_PAGE_TRANSITION_TYPE_KEY = "transition-type";

    private final static String TAG = "GridPageFragment";

    /**
     * Custom deserializers are registered so that polymorphic Block entries, dates, rects and tag
     * lists in page.json map onto the model types.
     */
    private final Gson mGson = new GsonBuilder()
            .registerTypeAdapter(Block.class, new BlockDeserializer())
            .registerTypeAdapter(Date.class, new DateTypeAdapter())
            .registerTypeAdapter(Rect.class, new RectDeserializer())
            .registerTypeAdapter(Tags.class, new TagsDeserializer())
            .create();
    private SembleScrollView mScrollView;
    private File contentDirectory;
    private String issueDirectoryPath;

    private SwipeRefreshLayout mSwipeRefreshLayout;

        /**
         * Package-private so subclasses can read it. It stays null until loadContent has parsed
         * page.json, which is why the configuration handler checks it first.
         */
        Page mPage;
    /**
     * A single list kept for the fragment's whole life. loadContent clears it, createBlockViews
     * fills it, and it is then sorted into layout order.
     */
    final ArrayList<BlockView> mBlockViews = new ArrayList<BlockView>();

    /**
     * Parent frame of every block view. dispatchDisplayHint casts each child to BlockView, so only
     * block views may be added here.
     */
    FrameLayout mContentView;

    private String mPageId;
    private int mTransitionType = 0;

    public static GridPageFragment newInstance(String contentId, String contentUri, int transitionType) {
        GridPageFragment fragment = new GridPageFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_PAGE_ID_KEY, contentId);
        args.putString(EXTRA_PAGE_CONTENT_DIRECTORY_KEY, contentUri);
        args.putInt(EXTRA_PAGE_TRANSITION_TYPE_KEY, transitionType);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present; each factory always supplies the page id, content directory
        // and transition type.
        Bundle args = getArguments();
        mPageId = args.getString(EXTRA_PAGE_ID_KEY);
        contentDirectory = new File(args.getString(EXTRA_PAGE_CONTENT_DIRECTORY_KEY));
        // Drops the last path segment to get the issue folder, e.g. /data/issues/issue7/page3
        // gives /data/issues/issue7. That path is later saved to preferences and to instance
        // state.
        issueDirectoryPath = contentDirectory.getAbsolutePath().substring(0, contentDirectory.getAbsolutePath().lastIndexOf("/"));
        mTransitionType = args.getInt(EXTRA_PAGE_TRANSITION_TYPE_KEY, 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hands the activity's support fragment manager to the block view classes through their
        // static setters, before any views are built in onCreateView.
        BlockView.getFragmentManager(getActivity().getSupportFragmentManager());
        FeedView.getFragmentManager(getActivity().getSupportFragmentManager());
        SembleWebViewClient.getFragmentManager(getActivity().getSupportFragmentManager());
        SembleTextView.getFragmentManager(getActivity().getSupportFragmentManager());
        SembleWebView.getFragmentManager(getActivity().getSupportFragmentManager());
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A long press on the page toggles the host activity's action bar. Returning false leaves
        // the event unconsumed.
        mContentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(getActivity() instanceof  AlvaVexActivity) {
                    ((AlvaVexActivity) getActivity()).toggleScrubberActionBar();
                } else if(getActivity() instanceof  ContentReaderActivity) {
                    ((ContentReaderActivity) getActivity()).toggleActionBar();
                }

                return false;
            }
        });
        disableTitle();
        showPullToRefresh(false);
    }

        @Override
        public void onStart(){
            super.onStart();

        }

        @Override
        public void onStop(){
        super.onStop();

         // The issue folder is recorded only while the fragment has a view, so a fragment whose
         // view was never created does not overwrite the saved issue.
         SharedPreferences sharedPrefs = getActivity().getSharedPreferences(ContentFragment.Companion.getPREFERENCE_FILE(), Context.MODE_PRIVATE);
        if(sharedPrefs != null && issueDirectoryPath != null && getView() != null){
            SharedPreferences.Editor prefs = sharedPrefs.edit();
            prefs.putString(ContentFragment.Companion.getISSUE_KEY(), issueDirectoryPath)
                    .apply();
        }

        }


    @Override
    public void onResume() {
        super.onResume();
        // Same record as in onStop, written again on resume so the preference points at the issue
        // now in front.
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences(ContentFragment.Companion.getPREFERENCE_FILE(), Context.MODE_PRIVATE);
        if(sharedPrefs != null && issueDirectoryPath != null && getView() != null){            SharedPreferences.Editor prefs = sharedPrefs.edit();
            prefs.putString(ContentFragment.Companion.getISSUE_KEY(), issueDirectoryPath)
                    .apply();
        }
        showPullToRefresh(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_page, container, false);
                // The three views come from the shared layout's ids and must be assigned before
                // loadContent, which uses the frame and the refresh layout.
                mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(com.alvavex.semblekit.R.id.swipe_container);
        mScrollView = (SembleScrollView) view.findViewById(com.alvavex.semblekit.R.id.scrollView);
        mContentView = (FrameLayout)view.findViewById(com.alvavex.semblekit.R.id.content);

        // If the content directory is missing, the page is left empty. Read and parse failures are
        // logged and the bare layout is still returned.
        try {
            if(contentDirectory.exists()) {
                loadContent(contentDirectory);
            }
        } catch (IOException | JsonParseException e) {
            LogUtils.d(TAG, "Unable to load content", e);
        } catch (NullPointerException e) {

        }

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(mPage != null) {
            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Display metrics read here already reflect the new configuration. The available
            // height leaves out the status bar.
            layoutBlocks(mPage, mBlockViews, new Point(metrics.widthPixels, metrics.heightPixels - getStatusBarHeight()));

            int scrollY = mScrollView.getScrollY();
            // The old offset is scaled by the new width-to-height ratio, e.g. offset 1000 on a
            // 1920x1080 screen becomes 1000*1920/1080 = 1777.
            scrollY = scrollY * metrics.widthPixels / metrics.heightPixels;

            mScrollView.scrollTo(0, scrollY);
        }
    }

    @Override
    public void showPullToRefresh(boolean val) {
        // Only the main app activity has a pull-to-refresh switch; other hosts are left alone.
        if(getActivity() instanceof AlvaVexActivity) {
            ((AlvaVexActivity) getActivity()).enablePullTORefresh(val);
        }
    }

    /**
     * The base version builds each block's view with the application context and adds it to both
     * the list and the frame, in page order. Subclasses override this to change how views are
     * made.
     */
    ArrayList<BlockView> createBlockViews(File file) {
        File assetsDirectory = new File(file, "assets");

        mBlockViews.ensureCapacity(mPage.getBlocks().size());
        for (Block block : mPage.getBlocks()) {
            BlockView blockView = block.getView(getActivity().getApplicationContext(), assetsDirectory);
            mBlockViews.add(blockView);
            mContentView.addView(blockView);
        }
        return mBlockViews;
    }

    /**
     * Order matters: parse the page, apply its background, rebuild the views, then sort the list
     * and lay it out. Layout needs the sorted list and the page's bottom margin.
     */
    private void loadContent(File file) throws IOException {
        FileReader reader = new FileReader(new File(file, "page.json"));
        mPage = mGson.fromJson(reader, Page.class);
        reader.close();
        mContentView.setBackgroundColor(mPage.getBackgroundColor());
        // Clearing keeps the views of an earlier load out of the list before createBlockViews
        // appends to it.
        mBlockViews.clear();
        createBlockViews(file);

        mSwipeRefreshLayout.setEnabled(false);

        // Sorting uses BlockView's own ordering. Only the list is reordered; the frame keeps the
        // views in the order they were created.
        Collections.sort(mBlockViews, new Comparator<BlockView>() {
            public int compare(BlockView o1, BlockView o2) {
                return o1.compareTo(o2);
            }
        });
        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        layoutBlocks(mPage, mBlockViews, new Point(metrics.widthPixels, metrics.heightPixels - getStatusBarHeight()));
    }

    private void dispatchDisplayHint() {
        // A block counts as on screen when its rect overlaps 0 to the screen height. For example,
        // with a height of 1920, top 1500 and bottom 2000 is VISIBLE, while top 2000 is GONE. The
        // scroll position is not taken into account.
        final int screenHeight = getResources().getDisplayMetrics().heightPixels;

        int childCount = mContentView.getChildCount();
        for(int i = 0; i < childCount; ++i) {
            BlockView blockView = (BlockView) mContentView.getChildAt(i);
            Rect rect = blockView.getActualRect();

            if(rect.top <= screenHeight && rect.bottom >= 0f) {
                blockView.dispatchDisplayHint(View.VISIBLE);
            } else {
                blockView.dispatchDisplayHint(View.GONE);
            }
        }
    }

    /**
     * Each view is laid out relative to the one placed before it; layoutView returns the block
     * that the next view should follow. The tallest bottom edge seen sets the frame's height.
     */
    private void layoutBlocks(Page page, List<BlockView> views, Point intendedSize) {
        BlockView previousBlock = null;
        float maxBottom = 0f;

        for (BlockView blockView : views) {
            previousBlock = blockView.layoutView(previousBlock, intendedSize);
            float bottom = blockView.getActualRect().bottom;

            if(bottom > maxBottom) {
                maxBottom = bottom;
            }
        }

        // The bottom margin is scaled by the screen width, e.g. 2400 - 0.05*1080 = 2346. The frame
        // is never shorter than the available screen height.
        maxBottom -= page.getBottomMargin() * intendedSize.x;
        mContentView.setMinimumHeight(Math.max(Math.round(maxBottom), intendedSize.y));

        // Run after every layout so each block learns, from its new position, whether it is on
        // screen.
        dispatchDisplayHint();
    }

    @Override
    public void onLinkActivated(Block block, BlockView blockView) {
        // Link types: 1 back, 3 web, 4 share, 5 telephone, 6 e-mail; others go to the event bus.
        switch (block.getLinkType()) {
            // Back counts the activity's stored grid-fragment count plus the back-stack entries
            // named as grid content. For example, a stored 0 plus two such entries gives 2, so
            // only this fragment is removed, with true. With exactly one, it is removed with false
            // and the issues screen is shown. With none, the issues screen is shown directly.
            case 1: {
                if (getActivity() instanceof AlvaVexActivity) {
                    int gridViewCount = AlvaVexActivity.Companion.getGridFragCount();
                    int backStackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
                    int entryIndex = backStackCount;
                    while(entryIndex > 0) {
                        if(getActivity().getSupportFragmentManager().getBackStackEntryAt(entryIndex-1).getName().equals(getResources().getString(R.string.grid_content))) {
                            gridViewCount++;
                        }

                        entryIndex--;
                    }

                    if(gridViewCount > 1) {
                        ((AlvaVexActivity) getActivity()).removeGridFragment(this, true);
                    } else if(gridViewCount == 1){
                        ((AlvaVexActivity) getActivity()).removeGridFragment(this, false);
                        ((AlvaVexActivity) getActivity()).switchVisibleFragment(getResources().getString(R.string.issues_title), 0);
                    } else{
                        ((AlvaVexActivity) getActivity()).switchVisibleFragment(getResources().getString(R.string.issues_title), 0);
                    }
                }else if (getActivity() instanceof ContentReaderActivity) {
                    // The reader activity uses the same counting, but pops the back stack at once
                    // instead of switching to the issues screen.
                    int gridViewCount = ContentReaderActivity.Companion.getGridFragCount();
                    int backStackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
                    int entryIndex = backStackCount;
                    while(entryIndex > 0) {
                        if(getActivity().getSupportFragmentManager().getBackStackEntryAt(entryIndex-1).getName().equals(getResources().getString(R.string.grid_content))) {
                            gridViewCount++;
                        }

                        entryIndex--;
                    }

                    if(gridViewCount > 1) {
                        ((ContentReaderActivity) getActivity()).removeGridFragment(this, true);
                    } else if(gridViewCount == 1){
                        ((ContentReaderActivity) getActivity()).removeGridFragment(this, false);
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                    } else{
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                    }
                }
                    break;
            }
            case 3: {
                // Web, phone and mail links do nothing when their target string is empty.
                if(!TextUtils.isEmpty(block.getWebLink())) {
                    openWebLink(block.getWebLink(), block.getTransition());
                }
                break;
            }
            case 5: {
                if(!TextUtils.isEmpty(block.getPhoneNumber())) {
                    makePhoneCall(block.getPhoneNumber());
                }
                break;
            }
            case 6: {
                if(!TextUtils.isEmpty(block.getEmailLink())) {
                    sendEmail(block.getEmailLink());
                }
                break;
            }
            case 4: {
                // A share link is sent as plain text through a chooser. Without one, a screenshot
                // of the page is shared instead.
                if(!TextUtils.isEmpty(block.getShareLink())) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, block.getShareLink());
                    startActivity(Intent.createChooser(sharingIntent, null));
                } else {
                    shareScreenShot();
                }
                break;
            }
            default: {
                // Any other link type is passed on as an event carrying its type, transition,
                // target link id and this page's id.
                EventBus.getDefault().post(new LinkEvent(block.getLinkType(), block.getTransition(), block.getLinkId(), mPageId, getActivity()));
                break;
            }
        }
    }

    @Override
    public void onRssLinkActivated(Block block, BlockView blockView, Article feaItem) {
        // Feed links are posted with the fixed type -1 and the article attached, so receivers can
        // tell them apart from page-defined link types.
        EventBus.getDefault().post(new LinkEvent(-1, block.getTransition(), block.getLinkId(), mPageId, getActivity(), feaItem));
    }

    @Override
    public void onInternalLinkActivated(String link) {
        // Links that LinkParser cannot turn into an event give null and are dropped.
        InternalLinkEvent intent = LinkParser.getInternalLinkEvent(link, mPageId, getActivity());
        if(intent != null) {
            EventBus.getDefault().post(intent);
        }
    }

    @Override
    public void openWebLink(String url, int transitionType) {
        // The transition style array supplies exit animations at indexes 0 and 1 and start
        // animations at indexes 2 and 3.
        int[] styles = PageTransition.getTransitionStyle(transitionType);

        final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setStartAnimations(getActivity().getApplicationContext(), styles[2], styles[3])
                .setExitAnimations(getActivity().getApplicationContext(), styles[0], styles[1])
                .setToolbarColor(ContextCompat.getColor(getActivity().getApplicationContext(), com.alvavex.semblekit.R.color.primary))
                .build();

        // The tab is launched from the application context rather than an activity, and Android
        // requires FLAG_ACTIVITY_NEW_TASK when starting an activity that way.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        customTabsIntent.launchUrl(getActivity().getApplicationContext(), Uri.parse(url));
    }

    @Override
    public void onBlockSizeChange(float width, float height, BlockView blockView, Block block) {
        // Relayout is posted to the UI thread because it changes view sizes. Every block is laid
        // out again, not just the one that changed, and the reported width and height are not
        // used.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                assert mPage != null;
                layoutBlocks(mPage, mBlockViews, new Point(metrics.widthPixels, metrics.heightPixels - getStatusBarHeight()));
            }
        });
    }

    @Override
    public void onLongPressActivated() {
        if(getActivity() instanceof  AlvaVexActivity) {
            ((AlvaVexActivity) getActivity()).toggleScrubberActionBar();
        } else if(getActivity() instanceof  ContentReaderActivity) {
            ((ContentReaderActivity) getActivity()).toggleActionBar();
        }
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar height resource and gives 0 if the resource is not
        // found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void makePhoneCall(String telephone) {
        // The block's value is parsed as a full URI, so it needs its scheme, such as tel:, for an
        // app to handle the view intent.
        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(telephone)));
    }

    private void sendEmail(String emailLink) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW);
        // As with phone links, the value must already be a complete URI such as a mailto: link.
        emailIntent.setData(Uri.parse(emailLink));
        startActivity(Intent.createChooser(emailIntent, ""));
    }

    private void shareScreenShot() {
        File file = takeScreenShot();
        Uri fileWithinMyDir = Uri.fromFile(file);

        Intent intentShareFile = new Intent(Intent.ACTION_SEND);

        intentShareFile.setType("image/*");
        intentShareFile.putExtra(Intent.EXTRA_STREAM, fileWithinMyDir);

        startActivity(Intent.createChooser(intentShareFile, null));
    }

    private File takeScreenShot() {
        View view = mContentView; // This is the view you want to take a screenshot of
        // The bitmap covers the whole content frame, not only the part on screen, and is sized
        // from the frame's current width and height.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        view.layout(0, 0, view.getWidth(), view.getHeight());
        view.draw(c);

        // A fixed file name is used, so each share replaces the previous image.
        File imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "semble-share.jpg");

        OutputStream fout = null;
        try {
            fout = new FileOutputStream(imageFile);

            // JPEG at quality 90. The stream is closed and the bitmap recycled in finally, whether
            // or not the write succeeded.
            b.compress(Bitmap.CompressFormat.JPEG, 90, fout);
            fout.flush();

        } catch (IOException e) {
        } finally {
            IOUtils.closeQuietly(fout);
            b.recycle();
        }

        return imageFile;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the menuItemGroup items while this page is shown.
        menu.setGroupVisible(R.id.menuItemGroup, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the issue folder under the same key used in the shared preferences.
        outState.putString(ContentFragment.Companion.getISSUE_KEY(), issueDirectoryPath);
    }
}
