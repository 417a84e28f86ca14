/*
 * Shows one vertical of an issue: it parses the vertical's vertical.xml, builds a horizontal deck
 * of slides and a vertical tower of blocks, and drives their media, highlights and analytics.
 * newInstance packs the inputs into an arguments Bundle, onCreate turns them into fields (scale
 * factor, scaled issue size, border, audio player), onCreateView parses the vertical and wires the
 * views, and onViewCreated registers on the EventBus and restores saved media state. Selection
 * arrives as a VerticalSelectedEvent: onVerticalSelected and onSlideSelected start autostart media
 * and visibility triggers, while onVerticalUnselected and onSlideUnselected pause media and record
 * which videos were playing. The shared audio player, the sound effect players, their saved
 * Bundles and the played-once id lists carry state across pause, resume, rotation and recreation.
 */
package com.alvavex.svenbenny.mibkit.fragments;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.DeckAdapter;
import com.alvavex.svenbenny.mibkit.adapters.TowerScrollAdapter;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.DoubleTapEvent;
import com.alvavex.svenbenny.mibkit.events.HotZoneEvent;
import com.alvavex.svenbenny.mibkit.events.ImageSequenceDelayStartEvent;
import com.alvavex.svenbenny.mibkit.events.InlineVideoEvent;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents;
import com.alvavex.svenbenny.mibkit.events.MediaVideoEvent;
import com.alvavex.svenbenny.mibkit.events.ScrollToBlockEvent;
import com.alvavex.svenbenny.mibkit.events.SearchPageEvent;
import com.alvavex.svenbenny.mibkit.events.SlideShowVisibilityEvent;
import com.alvavex.svenbenny.mibkit.events.TransitionEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath;
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB;
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.AdBlock;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock.ClickableAreaTrigger;
import com.alvavex.svenbenny.mibkit.model.Deck;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.PanoramaBlock;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.model.Transition;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.model.Vertical.BlockVisitor;
import com.alvavex.svenbenny.mibkit.notificationVideoView.VideoViewServiceHandler;
import com.alvavex.svenbenny.mibkit.parsers.VerticalParser;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;
import com.alvavex.svenbenny.mibkit.utils.AlvaVexSingletonManager;
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.utils.ReviewerPreferences;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler.SoundEffectPlayerCreator;
import com.alvavex.svenbenny.mibkit.views.DeckViewPager;
import com.alvavex.svenbenny.mibkit.views.DeckViewSlideIndicator;
import com.alvavex.svenbenny.mibkit.views.HighlightBlockLayout;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;
import com.alvavex.svenbenny.mibkit.views.TowerContentView;
import com.alvavex.svenbenny.mibkit.views.TowerScrollView;
import com.alvavex.svenbenny.mibkit.views.VerticalView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.xml.sax.SAXException;

/**
 * Implements TowerScrollListener so that onScrollChanged can fade the deck as the tower scrolls
 * over it; onCreateView registers this listener only when the vertical has knockback, so the
 * callback never fires for other verticals.
 */
public class VerticalFragment extends Fragment implements
        TowerScrollView.TowerScrollListener {
    private static final String LOG_TAG = "VerticalFragment";

    public static final String PREFERENCE_FILE = "com.alvavex.svenbenny.mibkit.VerticalFragment";
    /**
     * Keys for the arguments Bundle written by newInstance and for the saved-state Bundle written
     * by onSaveInstanceState; a reader must use the same string as its writer, since Bundle
     * lookups fall back to defaults (false, 0, null) on a missing key.
     */
    private static final String ISSUE_SIZE = "Issue size";
    private static final String POSITION = "pos";
    private static final String PATH = "path";
    private static final String ISSUE_GUID = "issueGuid";
    private static final String MIB_PATH = "mibPath";
    private static final String VERTICAL_KEY = "vertical";
    private static final String ORIENTATION = "orientation";
    private static final String MIB_ORIENTATION = "mib_orientation";
    private static final String LANDSCAPE_VERTICAL = "landscape vertical";
    private static final String PORTRAIT_VERTICAL = "portrait vertical";
    private static final String VERTICAL_NAME = "verticalName";
    private static final String IS_SELECTED = "isSelected";
    private static final String SELECTION_TRIGGERED = "selectionTriggered";
    private static final String WAS_SELECTED = "wasSelected";
    private static final String HOTZONE_MARGIN = "hotzoneMargin";
    private static final String COMPACT_VERTICAL = "compactVertical";
    private static final String DECKVIEW_SLIDE_INDICATORS_DISABLED = "deckViewSlideIndicatorsDisabled";
    private static final String ENABLE_BOOKMARK = "enableBookmark";
    private static final String TOWER_VISIBILITY = "towerVisibility";
    private static final String TOWER_SCROLL_POSITION = "towerPosition";
    private static final String SELECTED_SLIDE_ID = "selectedSlideId";
    private static final String SELECTED_SLIDE = "selectedSlide";
    private static final String MEDIA_PLAYED_ISSUE_LIST = "media has played once issue list";
    private static final String MEDIA_PLAYED_VERTICAL_LIST = "media has played once vertical list";
    private static final String MIB_VERSION = "mibVersion";
    private static final String MIB_ISSUE = "mib_issue";
    private static final String HIDE_IF_INVALID_ORIENTATION = "hide_if_invalid_orientation";
    private static final String RETURN_FROM_EXT_MEDIA = "return from external media";

    private Vertical mVertical;
    /**
     * Static, so every instance shares one callback object: each newInstance call or
     * setFavoriteCallbacks call replaces it for all fragments, and it is not part of the arguments
     * Bundle.
     */
    private static FavoriteCallbacks mFavoriteCallbacks;
    private String mIssueGuid;
    private String mMibVersion;
    private MIBIssue mMibIssue;

    /**
     * The path of the parent folder for this vertical. (Ie, the folder
     * containing the vertical.xml file.)
     */
    private String mVerticalPath;
    /**
     * True only between a matching VerticalSelectedEvent and the next non-matching one, and never
     * while mInvalidOrientation is true; onResume and onSlideUnselected branch on it.
     */
    private boolean mVerticalIsSelected;
    /**
     * Gate for media type 2: the first autostart or handleMediaEvent call for such media sets it,
     * and later attempts are skipped until onResume resets it or blockVisibilityCheck returns
     * false.
     */
    private boolean mReturningFromFullscreen = false;
    /**
     * Index of this vertical in the issue; incoming events carry a position and are ignored unless
     * it equals this value.
     */
    private int mPosition;
    private float mHotZoneMargin;
    private String mMibPath;
    private VerticalView mVerticalView;
    private FrameLayout mOverlayVerticalView;
    private TextView mOverlayVerticalViewText;
    private String mVerticalName;
    private DeckViewPager mDeckViewPager;
    private TowerScrollView mTowerScrollView;
    private TowerContentView mTowerContentView;
    private HighlightBlockLayout mHighlightBlockLayout;
    /**
     * Issue size after multiplying the arguments' IssueSize by mScaleFactor, in pixels; layout,
     * highlight and knockback math all use these scaled values.
     */
    private IssueSize mIssueSize;
    private IssueBorder mIssueBorder;
    private boolean mCompact;
    private boolean mdeckviewSlideIndicatorsDisabled;
    private boolean mEnableBookmark;
    private View mBookmarkIcon;
    /**
     * Created in onCreate with mPosition as its id; onPause saves its state into mAudioPlayerState
     * and destroys it, and onResume restores it only while the vertical is selected.
     */
    private AlvavexMediaPlayer mAudioPlayer;
    /**
     * Parking place for the audio player's state while the player is destroyed or the vertical is
     * hidden; onResume consumes it and sets it back to null.
     */
    private Bundle mAudioPlayerState;
    /**
     * Live sound effect players; entries are added by createSoundEffectPlayer and removed on
     * completion, and onPause and onVerticalUnselected destroy every entry.
     */
    private ArrayList<AlvavexMediaPlayer> mSoundEffectPlayers = new ArrayList<AlvavexMediaPlayer>();
    /**
     * Saved states of the sound effect players that were live at onPause, in list order; onResume
     * recreates one player per entry only while the vertical is selected, so states can pile up
     * across pauses while it is not.
     */
    private ArrayList<Bundle> mSoundEffectPlayerStates = new ArrayList<Bundle>();
    /**
     * Minimum deck opacity is 1 - mKnockbackAlpha; set in onCreateView from the vertical when it
     * has knockback and left at 0 otherwise.
     */
    private float mKnockbackAlpha;
    /**
     * Factor computed from the display metrics and the unscaled issue size; every model coordinate
     * is multiplied by it before reaching a view.
     */
    private float mScaleFactor;
    /**
     * Restored from saved state in onCreate; onViewCreated uses it to decide whether a saved audio
     * state must be parked for later.
     */
    private boolean mVerticalWasSelected = false;
    /**
     * Set at the end of onVerticalSelected so onResume does not fire the selection analytics and
     * media a second time.
     */
    private boolean mVerticalSelectionTriggered = false;
    // True if the orientation of the vertical is not the same as current
    // orientation of the device.
    private boolean mInvalidOrientation = false;
    // If true, the view should not be created if the orientation is invalid.
    private boolean mHideOnOrientationInvalid = false;
    /**
     * Playing flag per media block id, recorded just before videos are paused and read when a
     * slide or slideshow item becomes visible again to restart videos that had been playing.
     */
    private Map<String, VideoState> mVideoStates = new HashMap<String, VideoState>();
    /**
     * Ids of media with autostart 4 that have already played; saved and restored on every
     * recreation, so they stay played across rotation.
     */
    private ArrayList<String> mHasPlayedOnceIssueList = new ArrayList<String>();
    /**
     * Ids of media with autostart 3 that have already played; onViewCreated restores this list
     * only when the orientation changed.
     */
    private ArrayList<String> mHasPlayedOnceVerticalList = new ArrayList<String>();
    private String mCurrentSlideId;
    /**
     * Time of the last onVerticalSelected, used by onVerticalUnselected to report how long the
     * vertical was in view.
     */
    private Time mStoredArticleViewTime;
    /**
     * Orientation required by the issue as a whole; 0 means no requirement, and onViewCreated
     * compares any other value with the configuration orientation.
     */
    private int mMibOrientation = 0;
    /**
     * Restored in onCreate but always written back as 0 in onSaveInstanceState.
     */
    public int mCheckPreview = 0;


    /**
     * Receives touches from the turn overlay shown in onViewCreated and turns taps and long
     * presses into bus events through HotZoneGestureListener.
     */
    private GestureDetector mOverlayGestureDetector;
    private static final String CHECK_PREVIEW = "check_preview";

    // Unselects the other slides and selects the new current slide.
    private ViewPager.OnPageChangeListener mOnSlideChanged = new ViewPager.SimpleOnPageChangeListener() {
        // Called by the slide indicator when the pager moves; it does nothing unless the vertical
        // is selected and has a deck.
        @Override
        public void onPageSelected(int position) {
            if (mVerticalIsSelected && mVertical.getActiveDeck() != null) {
                LogUtils.d(LOG_TAG, "Slide is now: " + position);
                Slide currentSlide = ((DeckViewPager) getView().findViewById(R.id.deckViewPager))
                        .getCurrentSlide();
                // Every other slide is unselected before the new one is selected, so videos and
                // slideshows on the old slide are paused before autostart media on the new slide
                // begins; slides are compared by id, not by reference.
                for (Slide slide : mVertical.getActiveDeck().getSlideList()) {
                    if (!slide.getId().equals(currentSlide.getId())) {
                        onSlideUnselected(slide);
                    }
                }
                onSlideSelected(currentSlide);
            }
        }
    };

    /**
     * Same as the full overload with hideOnOrientationInvalid set to false, so a vertical that
     * does not match the device orientation is still built and a turn overlay is shown instead.
     */
    public static VerticalFragment newInstance(int position, String verticalPath,
                                               FavoriteCallbacks favoriteCallbacks, String issueGuid, String mibPath,
                                               float hotZoneMargin, String verticalName, IssueSize issueSize, boolean compact,
                                               boolean deckviewSlideIndicatorsDisabled, boolean enableBookmark,
                                               String mibVersion, int mibOrientation, MIBIssue mibIssue) {
        return newInstance(position, verticalPath, favoriteCallbacks, issueGuid, mibPath, hotZoneMargin,
                verticalName, issueSize, compact, deckviewSlideIndicatorsDisabled, enableBookmark, mibVersion,
                mibOrientation, false, mibIssue);
    }

    /**
     * Everything except the favorite callbacks goes into the arguments Bundle so Android can
     * recreate the fragment with the same inputs; issueSize must not be null, since onCreate
     * dereferences it.
     */
    public static VerticalFragment newInstance(int position, String verticalPath,
                                               FavoriteCallbacks favoriteCallbacks, String issueGuid, String mibPath,
                                               float hotZoneMargin, String verticalName, IssueSize issueSize, boolean compact,
                                               boolean deckviewSlideIndicatorsDisabled, boolean enableBookmark,
                                               String mibVersion, int mibOrientation, boolean hideOnOrientationInvalid, MIBIssue mibIssue) {
        VerticalFragment fragment = new VerticalFragment();
        Bundle args = new Bundle();
        args.putInt(POSITION, position);
        args.putString(PATH, verticalPath);
        args.putString(ISSUE_GUID, issueGuid);
        args.putString(MIB_PATH, mibPath);
        args.putFloat(HOTZONE_MARGIN, hotZoneMargin);
        args.putString(VERTICAL_NAME, verticalName);
        args.putParcelable(ISSUE_SIZE, issueSize);
        args.putBoolean(DECKVIEW_SLIDE_INDICATORS_DISABLED,
                deckviewSlideIndicatorsDisabled);
        args.putBoolean(COMPACT_VERTICAL, compact);
        args.putBoolean(ENABLE_BOOKMARK, enableBookmark);
        args.putString(MIB_VERSION, mibVersion);
        args.putInt(MIB_ORIENTATION, mibOrientation);
        // This literal equals the value of HIDE_IF_INVALID_ORIENTATION and must stay identical to
        // the literal read back in onCreate.
        args.putBoolean("hide_if_invalid_orientation",
                hideOnOrientationInvalid);
        args.putParcelable(MIB_ISSUE, mibIssue);
        fragment.setArguments(args);
        // Stored in the static field rather than the Bundle because the callbacks are not
        // parcelable; the most recent newInstance call wins for all instances.
        mFavoriteCallbacks = favoriteCallbacks;
        return fragment;
    }

    public void setFavoriteCallbacks(FavoriteCallbacks favoriteCallbacks){
        mFavoriteCallbacks = favoriteCallbacks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve the input parameters for the fragment and store them in
        // instance variables.
        IssueSize issueSize = null;
        // Arguments are read again on every creation, including recreation after rotation, so
        // these fields always reflect what newInstance stored.
        Bundle args = getArguments();
        if (args != null) {
            mPosition = args.getInt(POSITION);
            mVerticalPath = args.getString(PATH);
            mIssueGuid = args.getString(ISSUE_GUID);
            mMibPath = args.getString(MIB_PATH);
            mHotZoneMargin = args.getFloat(HOTZONE_MARGIN);
            mVerticalName = args.getString(VERTICAL_NAME);
            issueSize = args.getParcelable(ISSUE_SIZE);
            mCompact = args.getBoolean(COMPACT_VERTICAL);
            mdeckviewSlideIndicatorsDisabled = args
                    .getBoolean(DECKVIEW_SLIDE_INDICATORS_DISABLED);
            mEnableBookmark = args.getBoolean(ENABLE_BOOKMARK);
            // newInstance does not write this key, so with its arguments the value read here is
            // false.
            mReturningFromFullscreen = args.getBoolean(RETURN_FROM_EXT_MEDIA);
            mMibVersion = args.getString(MIB_VERSION);
            mMibOrientation = args.getInt(MIB_ORIENTATION);
            mHideOnOrientationInvalid = args
                    .getBoolean("hide_if_invalid_orientation");
            mMibIssue = args.getParcelable(MIB_ISSUE);
        }

        // Restore the selection state of the fragment.
        if (savedInstanceState != null) {
            mVerticalWasSelected = savedInstanceState.getBoolean(
                    WAS_SELECTED, false);
            mVerticalSelectionTriggered = savedInstanceState.getBoolean(
                    SELECTION_TRIGGERED, false);
            mCheckPreview = savedInstanceState.getInt(CHECK_PREVIEW,0);
        }

        // The detector needs the activity, so it is built here rather than in a field initializer.
        mOverlayGestureDetector = new GestureDetector(getActivity(),
                new HotZoneGestureListener());

        // Note: audio player is initialized in onCreate(), before the view
        // is created.
        mAudioPlayer = new AlvavexMediaPlayer(getActivity(), mPosition);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int orientation = getResources().getConfiguration().orientation;

        // The scale maps the issue's design size onto this display; for example, a design height
        // of 1024 and width of 768 with a factor of 1.5 gives a scaled IssueSize of 1536 by 1152,
        // truncated by the int casts.
        mScaleFactor = RenderUtils.calcScaleFactor(getResources()
                .getDisplayMetrics(), issueSize);
        // The IssueSize constructor takes height first, then width, both already scaled.
        mIssueSize = new IssueSize((int) (issueSize.mIssueHeight * mScaleFactor),
                (int) (issueSize.mIssueWidth * mScaleFactor));

        // The border is derived from the raw display metrics, the current orientation and the
        // scaled issue size; later layout code adds its width and height to margins.
        mIssueBorder = new IssueBorder(dm, orientation,
                mIssueSize.mIssueHeight, mIssueSize.mIssueWidth);

        // The return value is not kept; the VerticalSelectedEvent handler uses the static
        // ReviewerPreferences methods afterwards.
        ReviewerPreferences.getInstance(getActivity().getApplicationContext());
        // Needed by the VerticalSelectedEvent handler to decide whether reviewer positions are
        // recorded.
        mLoginPreferences = new LoginPreferences(getActivity().getApplicationContext());

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Returning before anything is written means the next onCreate and onViewCreated see their
        // defaults: not selected, not triggered, no played-once lists.
        if (mVertical == null) {
            // If the vertical hasn't been loaded yet, it's not possible to
            // store the fragment status, and also no
            // need to do so, since
            // the fragment is in its initial state.
            return;
        }

        outState.putBoolean(SELECTION_TRIGGERED, mVerticalSelectionTriggered);
        outState.putBoolean(WAS_SELECTED, mVerticalWasSelected);
        outState.putBoolean(RETURN_FROM_EXT_MEDIA, mReturningFromFullscreen);
        // onViewCreated compares this against the configuration orientation to tell whether the
        // recreation was caused by a rotation.
        outState.putInt(ORIENTATION, mVertical.getLayoutOrientation());
        outState.putInt(CHECK_PREVIEW,0);

        // Save the slide ID of the current slide, if necessary.
        if (mVertical.isDualLayout() && mDeckViewPager != null) {
            if(mDeckViewPager.getCurrentSlide() != null) {
                outState.putString(SELECTED_SLIDE_ID,
                        mDeckViewPager.getCurrentSlide().getSyncSlideId());
            }
        }

        outState.putStringArrayList(MEDIA_PLAYED_ISSUE_LIST, mHasPlayedOnceIssueList);
        outState.putStringArrayList(MEDIA_PLAYED_VERTICAL_LIST, mHasPlayedOnceVerticalList);

        // When the player is destroyed (after onPause) or hidden by an orientation mismatch, its
        // live state is not current, so the parked copy from mAudioPlayerState is written under
        // this fragment's position instead.
        if (mInvalidOrientation || !mAudioPlayer.isInitialized()) {
            // If the vertical doesn't match the orientation, we need to
            // preserve the hidden audio player state until the orientation
            // matches again.
            if (mAudioPlayerState != null) {
                AlvavexMediaPlayer.copyInstanceState(mAudioPlayerState,
                        outState, mPosition);
            }
        } else {
            mAudioPlayer.saveInstanceState(outState);
        }

        // Save the playing state for all videos in the vertical. This will be
        // read in onViewCreated to restart videos that were already playing.
        for (Map.Entry<String, VideoState> entry : mVideoStates.entrySet()) {
            outState.putBoolean(entry.getKey() + "_playing",
                    entry.getValue().playing);
        }
    }

    /**
     * Runs after onCreateView, so mVertical is non-null here only if parsing succeeded; when
     * onCreateView returned null this method is not called.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sticky registration delivers the latest sticky events, such as a VerticalSelectedEvent
        // posted before this view existed; the handlers remove the sticky events they consume so
        // they are not replayed.
        EventBus.getDefault().registerSticky(this);

        // A missing ORIENTATION key defaults to the current orientation, so a saved state from
        // before the vertical was loaded counts as no rotation.
        boolean orientationChanged = false;
        if (savedInstanceState != null) {
            int currentOrientation = getResources().getConfiguration().orientation;
            orientationChanged = savedInstanceState.getInt(
                    ORIENTATION, currentOrientation) != currentOrientation;
            // The per-vertical played list is restored only after a rotation; any other recreation
            // starts it empty, so autostart 3 media can play again.
            if(orientationChanged){
                mHasPlayedOnceVerticalList = savedInstanceState.getStringArrayList(MEDIA_PLAYED_VERTICAL_LIST);
            }

            mHasPlayedOnceIssueList = savedInstanceState.getStringArrayList(MEDIA_PLAYED_ISSUE_LIST);
        }

        // If the orientation changed, manually scroll the ViewPager to the
        // correct slide.
        if (orientationChanged
                && mVertical != null
                && mVertical.isDualLayout()) {
            // Scroll to the stored slide ID, if any.
            String storedSlideId = savedInstanceState.getString(
                    SELECTED_SLIDE_ID, null);
            // scrollToSlide(String) looks the stored value up among the active deck's slide ids
            // and does nothing when none matches.
            if (storedSlideId != null) {
                scrollToSlide(storedSlideId);
            }
        }

        if (mVertical != null && savedInstanceState != null) {
            // mVerticalIsSelected starts false after recreation and becomes true here only if a
            // selection event already reached this instance, for example a sticky one delivered by
            // registerSticky above.
            if (mInvalidOrientation || !mVerticalWasSelected
                    || !mVerticalIsSelected) {
                // If the vertical isn't in view or doesn't match orientation,
                // we need to preserve the hidden audio player state until the
                // vertical is viewed again.
                if (mVerticalWasSelected) {
                    if (mAudioPlayerState == null) {
                        mAudioPlayerState = new Bundle();
                    }
                    // Store the audio player state in a local variable.
                    AlvavexMediaPlayer.copyInstanceState(savedInstanceState,
                            mAudioPlayerState, mPosition);
                }
            } else {
                mAudioPlayer.restoreInstanceState(savedInstanceState);
            }

            // The video flags are read for every media block in the active deck and tower, so the
            // first slide or slideshow selection can restart videos that were playing before
            // recreation.
            if (mVertical.getActiveDeck() != null) {
                for (Slide slide : mVertical.getActiveDeck().getSlideList()) {
                    for (Block block : slide.getBlockList()) {
                        getVideoStatesForBlock(block, savedInstanceState);
                    }
                }
            }
            if (mVertical.getActiveTower() != null) {
                for (Block block : mVertical.getActiveTower().getBlockList()) {
                    getVideoStatesForBlock(block, savedInstanceState);
                }
            }
        }
        // Values of 0 for either orientation mean no requirement; the overlay is not needed when
        // hidden verticals already return a GONE view from onCreateView.
        if (null != mVertical) {
            if (!mHideOnOrientationInvalid
                    && (mVertical.getOrientation() != 0 || mMibOrientation != 0)) {
                View turnOverlay = view.findViewById(R.id.turn_overlay);
                int currentOrientation = getResources().getConfiguration().orientation;
                // For example, with vertical orientation 0 and issue orientation
                // ORIENTATION_PORTRAIT on a landscape device, the second clause is true and the
                // turn overlay is shown.
                if ((currentOrientation != mVertical.getOrientation() && mVertical
                        .getOrientation() != 0)
                        || (currentOrientation != mMibOrientation && mMibOrientation != 0)) {
                    turnOverlay.setVisibility(View.VISIBLE);
                    // Returning true consumes every touch, so nothing under the overlay reacts;
                    // taps still reach the gesture detector, which posts hot zone and long press
                    // events.
                    turnOverlay.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            mOverlayGestureDetector.onTouchEvent(event);
                            return true;
                        }
                    });
                }
            }
        }
    }

    /**
     * Reads the stored playing state for all MediaBlocks in the given block.
     */
    void getVideoStatesForBlock(Block block, Bundle savedInstanceState) {
        for (AbstractBlockItem item : block.getBlockItemList()) {
            if (MediaBlock.class.isInstance(item)) {
                MediaBlock mediaBlock = (MediaBlock) item;
                VideoState state = new VideoState();
                state.playing = savedInstanceState.getBoolean(
                        mediaBlock.getId() + "_playing", false);

                mVideoStates.put(mediaBlock.getId(), state);
            }
        }
    }

    /**
     * Players hold native media resources, so both the audio player and every sound effect player
     * are saved to Bundles and destroyed here; onResume rebuilds them.
     */
    @Override
    public void onPause() {
        super.onPause();
        // An uninitialized player has nothing to save, so any previously parked state in
        // mAudioPlayerState is left as it was.
        if (mAudioPlayer.isInitialized()) {
            if (mAudioPlayerState == null) {
                mAudioPlayerState = new Bundle();
            }

            mAudioPlayer.saveInstanceState(mAudioPlayerState);
            mAudioPlayer.destroy();
        }

        for (AlvavexMediaPlayer player : mSoundEffectPlayers) {
            Bundle bundle = new Bundle();
            player.saveInstanceState(bundle);
            player.destroy();
            mSoundEffectPlayerStates.add(bundle);
        }

        // Clearing keeps destroyed players out of the list; their saved Bundles now live only in
        // mSoundEffectPlayerStates.
        mSoundEffectPlayers.clear();

        if (mVertical == null) {
            // The vertical hasn't been loaded yet, so there are no blocks
            // to notify.
            return;
        }

        // Only HTML, panorama and ad blocks get pause calls, and ad blocks only for the two type
        // strings matched below; other ad types are not paused.
        mVertical.visitAllBlocks(new BlockVisitor() {
            @Override
            public void visit(AbstractBlockItem item) {
                if (HtmlBlock.class.isInstance(item)) {
                    ((HtmlBlock) item).onPause();
                } else if (PanoramaBlock.class.isInstance(item)) {
                    ((PanoramaBlock) item).onPause();
                } else if (AdBlock.class.isInstance(item)) {
                    if (((AdBlock) item).getType().equals("admarvel")) {
                        ((AdBlock) item).onPause();
                    } else if (((AdBlock) item).getType().equals("googleadmob")) {
                        ((AdBlock) item).onPause();
                    }
                }
            }
        });
    }

    /**
     * The view is still attached at onStop, so video views can be found by the view ids stored on
     * each media block.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mVertical != null) {
            mVertical.visitAllBlocks(new BlockVisitor() {
                @Override
                public void visit(AbstractBlockItem item) {
                    if (MediaBlock.class.isInstance(item)) {
                        final MediaBlock blockItem = (MediaBlock) item;
                        AlvaVexVideoView videoView = (AlvaVexVideoView) getView()
                                .findViewById(blockItem.getViewId());
                        // When the boolean resource play_background_video is true, video keeps
                        // playing after the activity stops.
                        boolean play_background_video = getResources().getBoolean(
                                R.bool.play_background_video);
                        if (videoView != null && videoView.isPlaying() && !play_background_video) {
                            videoView.pause();
                        }

                        // Media of type 3 that is not marked for the playlist is paused through
                        // the shared audio player; playlist media keeps playing.
                        if (blockItem.getMediaType() == 3 && !blockItem.isAddToPlayList()) {
                            VerticalActionHandler.handleMediaAction(getActivity(), getView(),
                                    mAudioPlayer, blockItem, "pause",
                                    mVertical.getVerticalId(), mIssueGuid);
                        }
                    }
                }
            });
        }
    }

    /**
     * State is restored before super.onResume and before the blocks are resumed, and only for a
     * selected vertical; an unselected one keeps its parked state until selection.
     */
    @Override
    public void onResume() {
        if (mVerticalIsSelected) {
            if (mAudioPlayerState != null) {
                // The parked state is consumed once and cleared, so a later onSaveInstanceState
                // saves the live player instead.
                mAudioPlayer.restoreInstanceState(mAudioPlayerState);
                mAudioPlayerState = null;
            }

            // Unlike createSoundEffectPlayer, no completion listener is attached here, so these
            // players stay in mSoundEffectPlayers until onPause or onVerticalUnselected destroys
            // them.
            for (Bundle bundle : mSoundEffectPlayerStates) {
                AlvavexMediaPlayer player = new AlvavexMediaPlayer(
                        getActivity(), AlvavexMediaPlayer.NO_ID);

                player.restoreInstanceState(bundle);
                mSoundEffectPlayers.add(player);
            }

            mSoundEffectPlayerStates.clear();

            // After the state has been restored, trigger the selection if it
            // hasn't happened yet.
            if (!mVerticalSelectionTriggered) {
                onVerticalSelected();
            }
        }
        // Cleared after any selection above, so the next explicit selection can autostart type 2
        // media again.
        mReturningFromFullscreen = false;
        super.onResume();
        if (mVertical != null) {
            mVertical.visitAllBlocks(new BlockVisitor() {

                @Override
                public void visit(AbstractBlockItem item) {
                    if (HtmlBlock.class.isInstance(item)) {
                        ((HtmlBlock) item).onResume();
                    } else if (PanoramaBlock.class.isInstance(item)) {
                        ((PanoramaBlock) item).onResume();
                    } else if (AdBlock.class.isInstance(item)) {
                        if (((AdBlock) item).getType().equals("admarvel")) {
                            ((AdBlock) item).onResume();
                        } else if (((AdBlock) item).getType().equals("googleadmob")) {
                            ((AdBlock) item).onResume();
                        }
                    }
                }
            });
        }
        // The static share path stays set after this runs, so the check repeats on every resume;
        // the folder is the directory part of the path as returned by FilenameUtils.getPath, and a
        // failed delete is only logged.
        if (mDeleteSharePath != null) {
            File file = new File(mDeleteSharePath);
            if (file.exists()) {
                String path = FilenameUtils.getPath(file.getPath());
                File folder = new File(path);
                if (folder.exists()) {
                    try {
                        FileUtils.deleteDirectory(folder);
                    } catch (IOException e) {
                        e.printStackTrace();
                        LogUtils.e(LOG_TAG, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Only a show event refreshes the HTML blocks; a hide event does nothing.
     */
    public void onEventMainThread(SearchPageEvent event) {
        if (event.show && mVertical != null) {
            mVertical.visitAllBlocks(new Vertical.BlockVisitor() {
                @Override
                public void visit(AbstractBlockItem item) {
                    if(HtmlBlock.class.isInstance(item)) {
                        ((HtmlBlock) item).refreshView();
                    }
                }
            });
        }
    }

    /**
     * The path used for deleting the share data.
     */
    private static String mDeleteSharePath;

    private LoginPreferences mLoginPreferences;

    /**
     * Removes the temp_pdf folder under the app's external downloads directory; a failed delete is
     * logged and the destroy continues.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        File mediaStorageDir = new File(getActivity().
                getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/temp_pdf/");

        if (mediaStorageDir.exists() && mediaStorageDir.isDirectory()) {
            try {
                FileUtils.deleteDirectory(mediaStorageDir);
            } catch (IOException e) {
                e.printStackTrace();
                LogUtils.e(LOG_TAG, e.getMessage());
            }
        }
    }

    /**
     * The sticky event is removed only by the fragment whose position matches, so other fragments
     * leave it for the right recipient, and it is not replayed when this fragment registers again.
     */
    public void onEventMainThread(ScrollToBlockEvent event) {
        if (getPosition() != event.mPosition) {
            return;
        } else {
            EventBus.getDefault().removeStickyEvent(event);
        }

        scrollToBlock(event.mBlockID, event.mAction);
    }

    /**
     * Double tap toggles the tower between visible and invisible, unless a search highlight is
     * showing, in which case the tower stays put.
     */
    public void onEventMainThread(DoubleTapEvent event) {
        if (getPosition() != event.mPosition) {
            return;
        }

        if (mVertical.isDoubleTapEnabled() && mVertical.getActiveDeck() != null && mTowerScrollView != null) {
            // Read before the toggle, so it says whether the tower is being hidden (true) or shown
            // (false).
            boolean bVisible = mTowerScrollView.getVisibility() != View.INVISIBLE;

            if (mHighlightBlockLayout == null || mHighlightBlockLayout.getVisibility() != View.VISIBLE) {
                mTowerScrollView.setVisibility(bVisible ? View.INVISIBLE : View.VISIBLE);
            }

            if (mVertical.hasKnockback() && mDeckViewPager != null) {
                // Opacity shrinks as the tower scrolls and is clamped at 1 - mKnockbackAlpha; for
                // example, with mKnockbackAlpha 0.6, scrollY 0 and issue height 1000 the result is
                // 0.6, while scrollY 250 gives 0.3, clamped to 0.4; a hidden tower restores full
                // opacity.
                double alpha = (1 - 2f * mTowerScrollView.getScrollY() / mIssueSize.mIssueHeight) * mKnockbackAlpha;
                float fAlpha = (float) (alpha < 1 - mKnockbackAlpha ? 1 - mKnockbackAlpha : alpha);
                mDeckViewPager.setAlpha(bVisible ? 1 : fAlpha);
            }

        }
    }

    public void onEventMainThread(TransitionEvent event) {
        if (getPosition() != event.mPosition) {
            return;
        }
        LogUtils.d(LOG_TAG,
                "TransitionEvent received!");
        // A null transition means return to the first slide, which is skipped if the pager is
        // already there and idle.
        if (event.mTransition == null) {
            LogUtils.d(LOG_TAG,
                    "Empty TransitionEvent!");
            if (mDeckViewPager.getCurrentItem() != 0 || mDeckViewPager.isTransitioning()) {
                LogUtils.d(LOG_TAG,
                        "Changing to view 0!");
                mDeckViewPager.setCurrentItem(0, new Transition());
            }
        } else {
            /*
             * This means that we did receive a transition.
             */
            Deck deck = mVertical.getActiveDeck();
            if (deck != null) {
                ArrayList<Slide> slides = deck.getSlideList();
                int countPosition = 0;
                // The loop does not stop early, so the last case-insensitive match wins; for
                // example, target "A" over slide ids a, b, a moves to index 2, and no match moves
                // to index 0.
                for (int i = 0; i < slides.size(); ++i) {
                    if (slides.get(i).getId()
                            .equalsIgnoreCase(event.mTransition.getTarget())) {
                        countPosition = i;
                    }
                }
                LogUtils.d(LOG_TAG,
                        "not empty, changing to position "
                                + countPosition);

                mDeckViewPager.setCurrentItem(countPosition,
                        event.mTransition);
            }
        }
    }

    /**
     * Every fragment receives this event; the one whose position and issue id match becomes
     * selected, and any other fragment that was selected becomes unselected.
     */
    public void onEventMainThread(VerticalSelectedEvent event) {
        if (event.mPosition == getPosition()
                && mIssueGuid.equals(event.mIssueGUID)) {
            // Remove the sticky event, since we're now receiving it.
            EventBus.getDefault().removeStickyEvent(event);

            // True only when the vertical is becoming selected now, so a repeated event for an
            // already selected vertical does not rerun onVerticalSelected; with an invalid
            // orientation it is never selected.
            boolean wasSelected = !mInvalidOrientation && !mVerticalIsSelected;
            mVerticalIsSelected = !mInvalidOrientation;
            if (wasSelected) {
                onVerticalSelected();
            }
            // For reviewer users the position is saved, then the overlay is shown or hidden by
            // scanning the saved positions: the loop stops at the first one equal to this position
            // and leaves it GONE, otherwise the last assignment leaves it VISIBLE; a non-numeric
            // stored id throws NumberFormatException.
            if (mLoginPreferences.getUserRole() != null && !mLoginPreferences.isAlvaVexUser()) {
                ReviewerPreferences.saveVerticalIds(String.valueOf(getPosition()));
                if (mOverlayVerticalView != null) {
                    if (!ReviewerPreferences.getVerticalPositions().isEmpty()) {
                        for (String verticalId : ReviewerPreferences.getVerticalPositions()) {
                            int verticalPosition = Integer.parseInt(verticalId);
                            if (verticalPosition == getPosition()) {
                                mOverlayVerticalView.setVisibility(View.GONE);
                                break;
                            } else {
                                mOverlayVerticalView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }

        } else if (mVerticalIsSelected) {
            mVerticalIsSelected = false;
            onVerticalUnselected();
        }
        // Runs for every fragment on every selection change, so a search highlight never survives
        // switching verticals.
        removeHighlightedBlock();
    }

    /**
     * A null argument is ignored, so this cannot clear a path set earlier.
     */
    public static void deleteSharePath(String shareMainFolder) {
        if (shareMainFolder != null) {
            VerticalFragment.mDeleteSharePath = shareMainFolder;
        }
    }

    /**
     * Posted globally, so the handler first checks by reference whether the slideshow block
     * belongs to this vertical; the one-element array lets the anonymous visitor write the result.
     */
    public void onEventMainThread(SlideShowVisibilityEvent event) {
        // Verify that this is actually for this Vertical.
        boolean[] wasUs = {false};
        mVertical.visitAllBlocks(new BlockVisitor() {
            @Override
            public void visit(AbstractBlockItem item) {
                if (item == event.getSlideShowBlock()) {
                    wasUs[0] = true;
                }
            }
        });

        if (!wasUs[0]) {
            return;
        }

        View container = event.getContainer();
        if (container == null) {
            return;
        }

        List<Block> blocks = event.getSlideShowBlock().getBlocks();
        Block visibleBlock = null;
        int visibleItem = event.getVisibleItem();
        // An out-of-range index, such as the -1 sent by onSlideUnselected, leaves visibleBlock
        // null, so no item is started and every block is paused below.
        if (visibleItem >= 0 && visibleItem < blocks.size()) {
            visibleBlock = blocks.get(event.getVisibleItem());
            for (AbstractBlockItem item : visibleBlock.getBlockItemList()) {
                if (ClickableAreaBlock.class.isInstance(item)) {
                    ClickableAreaBlock block = (ClickableAreaBlock) item;
                    if (block.getTrigger() == ClickableAreaTrigger.Visible) {
                        block.trigger(getActivity());
                    }
                } else if (MediaBlock.class.isInstance(item)) {
                    MediaBlock blockItem = (MediaBlock) item;
                    // Uses the same autostart gating as onSlideSelected; continue skips only the
                    // current item, so the rest of the block is still processed.
                    if (blockItem.getAutoStart() != 0) {
                        if (blockItem.getMediaType() == 4) {
                            VerticalActionHandler.handleMediaAction(getActivity(), getView(),
                                    createSoundEffectPlayer(), blockItem,
                                    "play", mVertical.getVerticalId(), mIssueGuid);
                        } else {
                            if (blockItem.getMediaType() == 2) {
                                // If returning from fullscreen mode, don't play
                                // from
                                // orientation plays.
                                if (mReturningFromFullscreen) {
                                    continue;
                                }
                                mReturningFromFullscreen = true;
                            }
                            if (blockItem.getAutoStart() == 4) {
                                // Autostart 4 plays once per issue and autostart 3 once per
                                // vertical; for example, the first time item "m1" with autostart 4
                                // becomes visible it is added to the issue list and played, and
                                // after that it is skipped.
                                if (mHasPlayedOnceIssueList.contains(blockItem.getId())) {
                                    continue;
                                }
                                mHasPlayedOnceIssueList.add(blockItem.getId());
                            }
                            if (blockItem.getAutoStart() == 3) {
                                if (mHasPlayedOnceVerticalList.contains(blockItem.getId())) {
                                    continue;
                                }
                                mHasPlayedOnceVerticalList.add(blockItem.getId());
                            }

                            VerticalActionHandler.handleMediaAction(getActivity(), getView(),
                                    mAudioPlayer, blockItem, "play",
                                    mVertical.getVerticalId(), mIssueGuid);
                        }
                    } else {
                        // With autostart 0 a video restarts only if its recorded state says it was
                        // playing and it is not already playing.
                        AlvaVexVideoView videoView = (AlvaVexVideoView) getView().findViewById(
                                blockItem.getViewId());
                        if (videoView != null) {
                            VideoState videoState = mVideoStates.get(blockItem.getId());
                            if (videoState != null && videoState.playing && !videoView.isPlaying()) {
                                videoView.start();
                            }
                        }
                    }
                } else if (HtmlBlock.class.isInstance(item)) {
                    ((HtmlBlock) item).notifyInView(true);
                    AlvaVexSingletonManager.getInstance().setPosition(getPosition());
                }
            }
        }

        // Pause all possibly playing videos.
        for (Block block : blocks) {
            if (block != visibleBlock) {
                for (AbstractBlockItem item : block.getBlockItemList()) {
                    if (MediaBlock.class.isInstance(item)) {
                        MediaBlock mediaBlock = (MediaBlock) item;
                        if (mediaBlock.getMediaType() == 0) {
                            AlvaVexVideoView videoView = (AlvaVexVideoView) getView().findViewById(
                                    mediaBlock.getViewId());
                            if (videoView != null) {
                                VideoState state = new VideoState();
                                state.playing = videoView.isPlaying();
                                mVideoStates.put(mediaBlock.getId(), state);
                            }
                            VerticalActionHandler.handleMediaAction(getActivity(), container,
                                    mAudioPlayer, mediaBlock, "pause",
                                    mVertical.getVerticalId(), mIssueGuid);
                        }
                    } else if (HtmlBlock.class.isInstance(item)) {
                        ((HtmlBlock) item).notifyInView(false);
                    }
                }
            }
        }
    }

    /**
     * Only a pause event acts: every media view of type 0 that is playing is paused, and a resume
     * event does nothing.
     */
    public void onEventMainThread(InlineVideoEvent event) {
        if (event.mPause) {
            if (mVertical != null) {
                mVertical.visitAllBlocks(new BlockVisitor() {
                    @Override
                    public void visit(AbstractBlockItem item) {
                        if (MediaBlock.class.isInstance(item)) {
                            MediaBlock mediaBlock = (MediaBlock) item;
                            if (mediaBlock.getMediaType() == 0) {
                                AlvaVexVideoView video = (AlvaVexVideoView) getView().findViewById(
                                        mediaBlock.getViewId());
                                if (video != null && video.isPlaying()) {
                                    video.pause();
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * mDeckViewPager and mVertical must already be set by onCreateView; the current slide is
     * selected only once the pager has laid out, since its views do not exist before that.
     */
    private void onVerticalSelected() {
        LogUtils.d(LOG_TAG, "onVerticalSelected " + getPosition());
        Slide currentSlide = mDeckViewPager.getCurrentSlide();
        if (currentSlide != null && mDeckViewPager.hasLayout()) {
            onSlideSelected(currentSlide);
        }

        if (mTowerScrollView != null) {
            // blockVisibilityCheck gets the current fullscreen flag and returns its new value,
            // letting the tower decide whether type 2 media may autostart again.
            mReturningFromFullscreen = mTowerScrollView.blockVisibilityCheck(mReturningFromFullscreen);
        }

        // The start time is stored so onVerticalUnselected can report how long the vertical was in
        // view.
        mStoredArticleViewTime = new Time();
        mStoredArticleViewTime.setToNow();
        AnalyticsEvent event = new AnalyticsEvent();
        event.mEventDescription = "Article Entered";
        event.mParameters.put("issue", mIssueGuid);
        event.mParameters.put("article", mVertical.getVerticalId());
        EventBus.getDefault().post(event);

        // A database row records the view with the event id looked up by name, the issue id taken
        // from mMibPath and this vertical's id.
        VerticalEvents verticalEvents = new VerticalEvents();
        verticalEvents.setAnalytics_event_id(new AlvaVexAnalyticsEvents().getEventId("View vertical"));
        verticalEvents.setIssue_id(IssueIdFromPath.getIssueID(mMibPath));
        verticalEvents.setVertical_id(getVerticalId());
        PushEventInDB.getInstance().insertInDB(getActivity(), verticalEvents);
        // Set last, so a failure above leaves onResume free to retry the selection.
        mVerticalSelectionTriggered = true;
    }

    /**
     * mVerticalIsSelected is already false when the selection handler calls this, which is why
     * onSlideUnselected fires Hidden triggers here but not during slide changes.
     */
    private void onVerticalUnselected() {
        mVertical.visitAllBlocks(new BlockVisitor() {
            @Override
            public void visit(AbstractBlockItem item) {
                if (MediaBlock.class.isInstance(item)) {
                    final MediaBlock blockItem = (MediaBlock) item;
                    if (blockItem.getMediaType() == 3 && !blockItem.isAddToPlayList()) {
                        VerticalActionHandler.handleMediaAction(getActivity(), getView(),
                                mAudioPlayer, blockItem, "pause",
                                mVertical.getVerticalId(), mIssueGuid);
                    }
                }
            }
        });
        LogUtils.d(LOG_TAG,
                "onVerticalUnselected " + getPosition());
        if (mDeckViewPager != null) {
            Slide currentSlide = mDeckViewPager.getCurrentSlide();
            if (currentSlide != null) {
                onSlideUnselected(currentSlide);
            }
        }

        if (mTowerScrollView != null) {
            mTowerScrollView.blockVisibilityCheck();
        }

        // Only the shared player is paused, so its state survives; sound effect players are
        // destroyed and dropped.
        mAudioPlayer.pause();

        for (AlvavexMediaPlayer player : mSoundEffectPlayers) {
            player.destroy();
        }

        mSoundEffectPlayers.clear();

        AnalyticsEvent event = new AnalyticsEvent();
        event.mEventDescription = "Article Viewed";
        if (mVertical != null) {
            event.mParameters.put("article", mVertical.getVerticalId());
        }
        event.mParameters.put("issue", mIssueGuid);

        // The duration is reported in milliseconds; for example, leaving 12.5 seconds after
        // selection sends "12500", and the int cast holds up to about 24 days.
        if (mStoredArticleViewTime != null) {
            Time now = new Time();
            now.setToNow();
            int milisec_in_view = (int) (now.toMillis(false)
                    - mStoredArticleViewTime.toMillis(false));

            event.mParameters.put("duration",
                    String.valueOf(milisec_in_view));
        }
        EventBus.getDefault().post(event);
    }

    /**
     * The overlay id comes from the first entry of the issue's vertical list whose id equals this
     * vertical's id; it stays null when there is no match or the entry has no overlay.
     */
    private void onSlideSelected(Slide slide) {
        mCurrentSlideId = slide.getId();

        String overlayId = null;
        for (int i = 0; i < mMibIssue.getVerticalList().size(); i++) {
            if (mVertical.getVerticalId().equals(
                    mMibIssue.getVerticalList().get(i).getId())) {
                if (mMibIssue.getVerticalList().get(i).getOverlay() != null) {
                    overlayId = mMibIssue.getVerticalList().get(i)
                            .getOverlay();
                }
                break;
            }
        }

        ArrayList<Block> blockList = VerticalParser.getOverlayBlocks(overlayId);

        // The slide's own blocks are processed only when VerticalParser.isMainVerticalHasOverlay
        // returns true for this vertical id; overlay blocks are handled afterwards either way.
        if (VerticalParser.isMainVerticalHasOverlay(mVertical.getVerticalId())) {
            for (int i = 0; i < slide.getBlockList().size(); i++) {
                // Blocks without popup info are always on screen; popup blocks count only when
                // they are initially visible.
                if (slide.getBlockList().get(i).getPopupInfo() == null
                        || slide.getBlockList().get(i).getPopupInfo()
                        .isInitiallyVisible()) {
                    for (AbstractBlockItem item : slide.getBlockList().get(i)
                            .getBlockItemList()) {
                        if (MediaBlock.class.isInstance(item)) {
                            MediaBlock blockItem = (MediaBlock) item;
                            if (blockItem.getAutoStart() != 0) {
                                // Type 4 media gets a fresh player from createSoundEffectPlayer,
                                // so several can overlap; every other type shares mAudioPlayer.
                                if (blockItem.getMediaType() == 4) {
                                    VerticalActionHandler.handleMediaAction(getActivity(),
                                            getView(), createSoundEffectPlayer(), blockItem,
                                            "play", mVertical.getVerticalId(), mIssueGuid);
                                } else {
                                    // Only the first type 2 autostart runs until
                                    // mReturningFromFullscreen is reset; later ones are skipped
                                    // with continue.
                                    if (blockItem.getMediaType() == 2) {
                                        // If returning from fullscreen mode,
                                        // don't
                                        // play from orientation plays.
                                        if (mReturningFromFullscreen) {
                                            continue;
                                        }
                                        mReturningFromFullscreen = true;
                                    }
                                    if (blockItem.getAutoStart() == 4) {
                                        if (mHasPlayedOnceIssueList.contains(blockItem
                                                .getId())) {
                                            continue;
                                        }
                                        mHasPlayedOnceIssueList.add(blockItem.getId());
                                    }
                                    if (blockItem.getAutoStart() == 3) {
                                        if (mHasPlayedOnceVerticalList.contains(blockItem
                                                .getId())) {
                                            continue;
                                        }
                                        mHasPlayedOnceVerticalList.add(blockItem.getId());
                                    }

                                    VerticalActionHandler.handleMediaAction(getActivity(),
                                            getView(), mAudioPlayer, blockItem,
                                            "play", mVertical.getVerticalId(), mIssueGuid);
                                }
                            } else {
                                AlvaVexVideoView videoView = (AlvaVexVideoView) getView()
                                        .findViewById(blockItem.getViewId());
                                if (videoView != null) {
                                    VideoState videoState = mVideoStates
                                            .get(blockItem.getId());
                                    if (videoState != null
                                            && videoState.playing
                                            && !videoView.isPlaying()) {
                                        videoView.start();
                                    }
                                }
                            }
                        } else if (HtmlBlock.class.isInstance(item)) {
                            ((HtmlBlock) item).notifyInView(true);
                            AlvaVexSingletonManager.getInstance().setPosition(getPosition());
                        } else if (ClickableAreaBlock.class.isInstance(item)) {
                            ClickableAreaBlock block = (ClickableAreaBlock) item;
                            if (block.getTrigger() == ClickableAreaTrigger.Visible) {
                                block.trigger(getActivity());
                            }
                        } else if (SlideShowBlock.class.isInstance(item)) {
                            SlideShowBlock slideshow = (SlideShowBlock) item;
                            if (slideshow.isAutoPlay()) {
                                slideshow.start();
                            }
                            onEventMainThread(new SlideShowVisibilityEvent(slideshow,
                                    slideshow.getCurrentSlide(), getView()));
                        } else if (ImageSequenceBlock.class.isInstance(item)) {
                            ImageSequenceBlock block = (ImageSequenceBlock) item;
                            // The image sequence does not start here; the posted event lets its
                            // listener begin the delayed start.
                            EventBus.getDefault().post(new ImageSequenceDelayStartEvent(block));
                        }
                    }
                }
            }
        }
        // Overlay blocks follow the same rules as slide blocks, but null entries are skipped, and
        // a played type 0 video also posts MediaVideoEvent with 1.
        if (blockList.size() > 0) {
            for (int i = 0; i < blockList.size(); i++) {
                if (blockList.get(i) != null && (blockList.get(i).getPopupInfo() == null || blockList.get(i).getPopupInfo().isInitiallyVisible())) {
                    for (AbstractBlockItem item : blockList.get(i).getBlockItemList()) {
                        if (MediaBlock.class.isInstance(item)) {
                            MediaBlock blockItem = (MediaBlock) item;
                            if (blockItem.getAutoStart() != 0) {
                                if (blockItem.getMediaType() == 4) {
                                    VerticalActionHandler.handleMediaAction(getActivity(),
                                            getView(), createSoundEffectPlayer(), blockItem,
                                            "play", mVertical.getVerticalId(), mIssueGuid);
                                } else {
                                    if (blockItem.getMediaType() == 2) {
                                        // If returning from fullscreen mode,
                                        // don't
                                        // play from orientation plays.
                                        if (mReturningFromFullscreen) {
                                            continue;
                                        }
                                        mReturningFromFullscreen = true;
                                    }
                                    if (blockItem.getAutoStart() == 4) {
                                        if (mHasPlayedOnceIssueList.contains(blockItem
                                                .getId())) {
                                            continue;
                                        }
                                        mHasPlayedOnceIssueList.add(blockItem.getId());
                                    }
                                    if (blockItem.getAutoStart() == 3) {
                                        if (mHasPlayedOnceVerticalList.contains(blockItem
                                                .getId())) {
                                            continue;
                                        }
                                        mHasPlayedOnceVerticalList.add(blockItem.getId());
                                    }

                                    VerticalActionHandler.handleMediaAction(getActivity(),
                                            getView(), mAudioPlayer, blockItem,
                                            "play", mVertical.getVerticalId(), mIssueGuid);
                                    if (blockItem.getMediaType() == 0) {
                                        EventBus.getDefault().post(new MediaVideoEvent(1));
                                    }
                                }
                            } else {
                                AlvaVexVideoView videoView = (AlvaVexVideoView) getView()
                                        .findViewById(blockItem.getViewId());
                                if (videoView != null) {
                                    VideoState videoState = mVideoStates
                                            .get(blockItem.getId());
                                    if (videoState != null
                                            && videoState.playing
                                            && !videoView.isPlaying()) {
                                        videoView.start();
                                    }
                                }
                            }
                        } else if (HtmlBlock.class.isInstance(item)) {
                            ((HtmlBlock) item).notifyInView(true);
                            AlvaVexSingletonManager.getInstance().setPosition(getPosition());
                        } else if (ClickableAreaBlock.class.isInstance(item)) {
                            ClickableAreaBlock block = (ClickableAreaBlock) item;
                            if (block.getTrigger() == ClickableAreaTrigger.Visible) {
                                block.trigger(getActivity());
                            }
                        } else if (SlideShowBlock.class.isInstance(item)) {
                            SlideShowBlock slideshow = (SlideShowBlock) item;
                            if (slideshow.isAutoPlay()) {
                                slideshow.start();
                            }
                            onEventMainThread(new SlideShowVisibilityEvent(slideshow,
                                    slideshow.getCurrentSlide(), getView()));
                        } else if (ImageSequenceBlock.class.isInstance(item)) {
                            ImageSequenceBlock block = (ImageSequenceBlock) item;
                            EventBus.getDefault().post(new ImageSequenceDelayStartEvent(block));
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors onSlideSelected: the overlay id is resolved the same way and the same condition
     * decides whether the slide's own blocks are touched.
     */
    private void onSlideUnselected(Slide slide) {
        String overlayId = null;
        for (int i = 0; i < mMibIssue.getVerticalList().size(); i++) {
            if (mVertical.getVerticalId().equals(
                    mMibIssue.getVerticalList().get(i).getId())) {
                if (mMibIssue.getVerticalList().get(i).getOverlay() != null) {
                    overlayId = mMibIssue.getVerticalList().get(i)
                            .getOverlay();
                }
                break;
            }
        }
        ArrayList<Block> blockList = VerticalParser.getOverlayBlocks(overlayId);

        if (VerticalParser.isMainVerticalHasOverlay(mVertical.getVerticalId())) {
            for (Block block : slide.getBlockList()) {
                for (AbstractBlockItem item : block.getBlockItemList()) {
                    if (MediaBlock.class.isInstance(item)) {
                        final MediaBlock blockItem = (MediaBlock) item;
                        // The playing flag is recorded before the pause, because after the pause
                        // every video would read as stopped and onSlideSelected could not tell
                        // which ones to restart.
                        if (blockItem.getMediaType() == 0) {
                            AlvaVexVideoView videoView = (AlvaVexVideoView) getView().findViewById(blockItem.getViewId());
                            if (videoView != null) {
                                VideoState videoState = new VideoState();
                                videoState.playing = videoView.isPlaying();
                                mVideoStates.put(blockItem.getId(), videoState);
                            }
                            VerticalActionHandler.handleMediaAction(getActivity(),
                                    getView(), mAudioPlayer, blockItem, "pause",
                                    mVertical.getVerticalId(), mIssueGuid);
                        }
                    } else if (HtmlBlock.class.isInstance(item)) {
                        ((HtmlBlock) item).notifyInView(false);
                    } else if (ClickableAreaBlock.class.isInstance(item)) {
                        ClickableAreaBlock clickableBlock = (ClickableAreaBlock) item;
                        // Hidden triggers fire only when the whole vertical is being unselected; a
                        // slide change inside a selected vertical leaves them alone.
                        if (clickableBlock.getTrigger() == ClickableAreaTrigger.Hidden
                                && !isSelected()) {
                            clickableBlock.trigger(getActivity());
                        }
                    } else if (SlideShowBlock.class.isInstance(item)) {
                        SlideShowBlock slideshow = (SlideShowBlock) item;
                        if (slideshow.isAutoPlay()) {
                            slideshow.stop();
                        }
                        // Passing -1 as the visible item makes the visibility handler pause every
                        // video in the slideshow.
                        onEventMainThread(new SlideShowVisibilityEvent(slideshow,
                                -1, getView()));
                    }
                }
            }
        }
        if (blockList.size() > 0) {
            for (int i = 0; i < blockList.size(); i++) {
                if (blockList.get(i) != null) {
                    for (AbstractBlockItem item : blockList.get(i).getBlockItemList()) {
                        if (MediaBlock.class.isInstance(item)) {
                            final MediaBlock blockItem = (MediaBlock) item;
                            if (blockItem.getMediaType() == 0) {
                                AlvaVexVideoView videoView = (AlvaVexVideoView) getView().findViewById(blockItem.getViewId());
                                if (videoView != null) {
                                    VideoState videoState = new VideoState();
                                    videoState.playing = videoView.isPlaying();
                                    mVideoStates.put(blockItem.getId(), videoState);
                                }
                                VerticalActionHandler.handleMediaAction(getActivity(),
                                        getView(), mAudioPlayer, blockItem,
                                        "pause", mVertical.getVerticalId(), mIssueGuid);
                                // Overlay videos also post MediaVideoEvent with 2 after being
                                // paused, matching the 1 posted when they start.
                                if (blockItem.getMediaType() == 0) {
                                    EventBus.getDefault().post(new MediaVideoEvent(2));
                                }
                            }
                        } else if (HtmlBlock.class.isInstance(item)) {
                            ((HtmlBlock) item).notifyInView(false);
                        } else if (ClickableAreaBlock.class.isInstance(item)) {
                            ClickableAreaBlock block = (ClickableAreaBlock) item;
                            if (block.getTrigger() == ClickableAreaTrigger.Hidden && !isSelected()) {
                                block.trigger(getActivity());
                            }
                        } else if (SlideShowBlock.class.isInstance(item)) {
                            SlideShowBlock slideshow = (SlideShowBlock) item;
                            if (slideshow.isAutoPlay()) {
                                slideshow.stop();
                            }
                            onEventMainThread(new SlideShowVisibilityEvent(slideshow,
                                    -1, getView()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing without callbacks or a view; otherwise the vertical is stored as a favorite,
     * the bookmark icon is made fully opaque to mark it, and the action is logged to the database.
     */
    public void addToFavorites() {
        final View view = getView();

        if (mFavoriteCallbacks != null && view != null) {
            mFavoriteCallbacks.onFavoriteAdded(mMibPath,
                    mVertical.getVerticalId(), mVerticalName, mPosition,
                    2, "vertical", true, false);
            view.findViewById(R.id.bookmarkIcon).setAlpha(1.0f);
            VerticalEvents verticalEvents = new VerticalEvents();
            verticalEvents.setAnalytics_event_id(new AlvaVexAnalyticsEvents().getEventId("Add bookmark"));
            verticalEvents.setVertical_id(getVerticalId());
            verticalEvents.setIssue_id(IssueIdFromPath.getIssueID(mMibPath));
            PushEventInDB.getInstance().insertInDB(getActivity(), verticalEvents);
        }
    }

    /**
     * Returning null when there is no container or the vertical cannot be parsed means no view
     * exists, and onViewCreated is not called for this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (container == null) {
            LogUtils.d(LOG_TAG,
                    "No container for view, no view created");
            return null;
        }

        LogUtils.d(LOG_TAG, "Creating view for "
                + mVerticalPath);
        mVertical = null;
        if (mVerticalPath != null) {
            try {
                // The parser receives the current orientation and scale factor, so the same
                // vertical.xml can give different layouts in portrait and landscape; a
                // SAXException is only printed and leads to the null check below.
                mVertical = VerticalParser.parse(mVerticalPath
                                + "/vertical.xml",
                        getResources().getConfiguration().orientation, true,
                        mScaleFactor, mMibPath, mIssueGuid);
            } catch (SAXException e) {
                e.printStackTrace();
            }
            if (mVertical == null) {
                LogUtils.d(LOG_TAG,
                        "No vertical.xml for vertical, no view created");
                return null;
            }
        }

        // Compare the vertical orientation to the orientation of the device.
        mInvalidOrientation = mVertical.getOrientation() != 0
                && mVertical.getOrientation() != getResources()
                .getConfiguration().orientation;

        // Load and initialize the VerticalView used to display the vertical. By
        // creating it from the resources, the XML tree will be evaluated.
        mVerticalView = (VerticalView) inflater.inflate(R.layout.vertical,
                container, false);

        // Returning early skips building the deck and tower, so mDeckViewPager and
        // mTowerScrollView stay null for a hidden vertical.
        if (mInvalidOrientation && mHideOnOrientationInvalid) {
            // Optimization: if we need to hide this vertical, do it now
            // before creating any more views.
            mVerticalView.setVisibility(View.GONE);
            return mVerticalView;
        }

        // The icon's alpha is its favorite state: 1 means bookmarked and 0 means not bookmarked.
        if (mEnableBookmark) {
            mBookmarkIcon = mVerticalView.findViewById(R.id.bookmarkIcon);

            FrameLayout.LayoutParams params = (LayoutParams) mBookmarkIcon
                    .getLayoutParams();

            // Move the bookmark to the bottom of the issue border
            params.topMargin += mIssueBorder.mBorderHeight;

            if (!mCompact) {
                // Move the bookmark to the left of the border
                params.rightMargin += mIssueBorder.mBorderWidth;
            }

            mBookmarkIcon.setLayoutParams(params);

            mBookmarkIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    float alpha = v.getAlpha();
                    // The icon toggles before the callbacks are checked, so without callbacks it
                    // still changes appearance but nothing is stored.
                    v.setAlpha(alpha > 0 ? 0 : 1);
                    if (mFavoriteCallbacks != null) {
                        // An alpha above 0 means it was a favorite and is being removed; otherwise
                        // addToFavorites stores it and sets the alpha back to 1.
                        if (alpha > 0) {
                            mFavoriteCallbacks.onFavoriteRemoved(mMibPath,
                                    mVertical.getVerticalId());
                            VerticalEvents verticalEvents = new VerticalEvents();
                            verticalEvents.setAnalytics_event_id(new AlvaVexAnalyticsEvents().getEventId("Remove bookmark"));
                            verticalEvents.setVertical_id(getVerticalId());
                            verticalEvents.setIssue_id(IssueIdFromPath.getIssueID(mMibPath));
                            PushEventInDB.getInstance().insertInDB(getActivity(), verticalEvents);
                        } else {
                            addToFavorites();
                        }
                    }
                }
            });

            // Mark this vertical as a favorite, if necessary.
            if (mFavoriteCallbacks != null) {
                boolean favorite = mFavoriteCallbacks.isVerticalFavorite(
                        mMibPath, mVertical.getVerticalId());

                mBookmarkIcon.setAlpha(favorite ? 1 : 0);
            }
        }

        // Load the deck, if necessary.
        Deck deck = mVertical.getActiveDeck();
        mDeckViewPager = (DeckViewPager) mVerticalView
                .findViewById(R.id.deckViewPager);

        // The deck adapter gets the scaled issue size and scale factor, so slides are laid out in
        // the same pixel space as the tower.
        if (deck != null) {
            mDeckViewPager.setVerticalPosition(mPosition);
            mDeckViewPager.setHotZoneMargin(mHotZoneMargin);
            mDeckViewPager.setIssueBorder(mIssueBorder);
            mDeckViewPager.setCompact(mCompact);
            mDeckViewPager.setAdapter(new DeckAdapter(deck.getSlideList(),
                    getActivity(), mIssueSize, mScaleFactor));

            // Initialize the SlideIndicator.
            DeckViewSlideIndicator indicator = null;
            // The indicator both draws the slide position and forwards page changes to
            // mOnSlideChanged, so with indicators disabled slide selection on swipe does not run.
            if (!mdeckviewSlideIndicatorsDisabled) {
                indicator = (DeckViewSlideIndicator) mVerticalView
                        .findViewById(R.id.deckViewIndicator);
                indicator.setDeckViewPager(mDeckViewPager);
                indicator.setOnPageChangedListener(mOnSlideChanged);

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                        && !mCompact) {
                    // If we're not in compact mode in portrait orientation, put
                    // the indicator on the border.
                    FrameLayout.LayoutParams params = (LayoutParams) indicator
                            .getLayoutParams();
                    params.leftMargin += mIssueBorder.mBorderWidth;
                    indicator.setLayoutParams(params);
                }
            }

            // With one slide or none the indicator is hidden; indicator is null only when
            // indicators are disabled, which the guard covers; an empty deck gets an opaque black
            // background.
            if (mDeckViewPager.getCount() <= 1) {
                // Hide the slide indicator if only one item will be displayed.
                if (!mdeckviewSlideIndicatorsDisabled) {
                    indicator.setVisibility(View.GONE);
                }
                if (mDeckViewPager.getCount() == 0) {
                    mDeckViewPager.setBackgroundColor(0xFF000000);
                }
            }
        } else {
            // The pager stays assigned even when hidden, so later calls on mDeckViewPager do not
            // hit null for verticals without a deck.
            mDeckViewPager.setVisibility(View.GONE);
        }

        // Load the tower.
        Tower tower = mVertical.getActiveTower();
        mTowerScrollView = (TowerScrollView) mVerticalView
                .findViewById(R.id.TowerView);

        if (tower != null) {
            TowerScrollAdapter towerScrollAdapter = new TowerScrollAdapter(
                    getActivity(), mScaleFactor, null, mVertical
                    .getActiveTower().getBlockList(), mIssueBorder, mMibVersion);

            mTowerScrollView.setVerticalPosition(mPosition);
            mTowerScrollView.init(mIssueSize, mCompact, mIssueGuid, mHotZoneMargin);
            mTowerScrollView.setParentFragment(this);
            mTowerScrollView.setCompact(mCompact);
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            FrameLayout.LayoutParams params = (LayoutParams) mTowerScrollView
                    .getLayoutParams();
            // adjust to account for the issue border
            params.topMargin += mIssueBorder.mBorderHeight;
            // Restrict scrolling to issue boundaries
            params.height = Math.min(dm.heightPixels, mIssueSize.mIssueHeight);
            mTowerScrollView.setLayoutParams(params);
            mTowerContentView = (TowerContentView) inflater.inflate(
                    R.layout.tower, mTowerScrollView, false);
            // The highlight layout is inflated without being attached; addHighlightBlock attaches
            // it and removeHighlightedBlock detaches it.
            mHighlightBlockLayout = (HighlightBlockLayout) inflater.inflate(
                    R.layout.block_highlighter, mTowerContentView, false);
            mTowerContentView.setTowerModel(tower);
            // The minimum height from the adapter makes the scroll range cover every tower block
            // before their views are laid out.
            mTowerContentView.setMinimumHeight(towerScrollAdapter.getTowerHeight());
            mTowerScrollView.addView(mTowerContentView);
            mTowerScrollView.setAdapter(towerScrollAdapter);
            // The knockback color goes behind the deck and the alpha floor is stored; only these
            // verticals get scroll callbacks for fading.
            if (mVertical.hasKnockback()) {
                View verticalFrame = mVerticalView.findViewById(R.id.verticalFrame);
                verticalFrame.setBackgroundColor(mVertical.getKnockbackColor());
                mKnockbackAlpha = mVertical.getKnockbackAlpha();
                mTowerScrollView.setTowerScrollListener(this);
            }
        } else if (mTowerScrollView != null) {
            mTowerScrollView.setVisibility(View.GONE);
        }

        // On compact verticals in portrait mode, size the deck and tower to
        // the issue.
        if (mCompact
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Set the width to the slide width so it won't overlap neighbors.
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    mIssueSize.mIssueWidth + mIssueBorder.mBorderWidth,
                    mIssueSize.mIssueHeight);

            params.leftMargin = -mIssueBorder.mBorderWidth;
            params.height = Math.min(dm.heightPixels, mIssueSize.mIssueHeight);
            mDeckViewPager.setLayoutParams(params);
            mTowerScrollView.setLayoutParams(params);
        }

        mOverlayVerticalView = (FrameLayout) mVerticalView.findViewById(R.id.overlayVerticalView);
        mOverlayVerticalViewText = (TextView) mVerticalView.findViewById(R.id.overlayVerticalViewText);

        FrameLayout.LayoutParams params = (LayoutParams) mOverlayVerticalViewText
                .getLayoutParams();

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The overlay text spans the full screen width regardless of the issue size.
        params.width = dm.widthPixels;

        mOverlayVerticalViewText.setLayoutParams(params);


        // pass the activity to HTML blocks and record their vertical position
        mVertical.visitAllBlocks(new BlockVisitor() {
            @Override
            public void visit(AbstractBlockItem item) {
                if (HtmlBlock.class.isInstance(item)) {
                    ((HtmlBlock) item).setActivity(getActivity());
                    if (AlvaVexSingletonManager.getInstance().getBlockPositionList().isEmpty()
                            || !AlvaVexSingletonManager.getInstance().getBlockPositionList()
                                    .contains(getPosition())) {
                        AlvaVexSingletonManager.getInstance().addToBlockPositionList(getPosition());
                    }
                }
            }
        });
        return mVerticalView;
    }

    /**
     * Returns false before the vertical has been parsed.
     */
    public boolean isDualLayout() {
        if (mVertical != null) {
            return mVertical.isDualLayout();
        } else {
            return false;
        }
    }

    /**
     * Returns 0 before the vertical has been parsed.
     */
    public int getLayoutOrientation() {
        if (mVertical != null) {
            return mVertical.getLayoutOrientation();
        } else {
            return 0;
        }
    }

    public int getPosition() {
        return mPosition;
    }

    public String getCurrentSlideId() {
        return mCurrentSlideId;
    }

    public TowerScrollView getTowerScrollView() {
        return mTowerScrollView;
    }

    /**
     * Panorama and ad blocks are destroyed here, while HTML blocks were only paused earlier.
     */
    @Override
    public void onDestroyView() {
        if (mVertical != null) {
            mVertical.visitAllBlocks(new BlockVisitor() {
                @Override
                public void visit(AbstractBlockItem item) {
                    if (PanoramaBlock.class.isInstance(item)) {
                        ((PanoramaBlock) item).onDestroy();
                    } else if (AdBlock.class.isInstance(item)) {
                        if (((AdBlock) item).getType().equals("admarvel")) {
                            ((AdBlock) item).onDestroy();
                        } else if (((AdBlock) item).getType().equals("googleadmob")) {
                            ((AdBlock) item).onDestroy();
                        }
                    }
                }
            });
            boolean play_background_video = getResources().getBoolean(R.bool.play_background_video);
            if (play_background_video) {
                VideoViewServiceHandler.handle(getActivity(), "stop_foreground_action");
            }
            // reset the block id and block position lists
            if (!AlvaVexSingletonManager.getInstance().getBlockIdList().isEmpty()) {
                AlvaVexSingletonManager.getInstance().getBlockIdList().clear();
            }
            if (!AlvaVexSingletonManager.getInstance().getBlockPositionList().isEmpty()) {
                AlvaVexSingletonManager.getInstance().getBlockPositionList().clear();
            }
        }
        super.onDestroyView();
        LogUtils.d(LOG_TAG,
                "Destroying view for " + mVerticalPath);
        // Pairs with the sticky registration in onViewCreated, so a fragment whose view is gone no
        // longer receives events.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldx, int oldy) {
        if (mDeckViewPager == null) {
            return;
        }
        // threshold is issue height minus width and test is the width; for example, height 1024
        // and width 768 give threshold 256, so the deck is fully opaque above 256 pixels of
        // scroll.
        int threshold = mIssueSize.mIssueHeight
                - mIssueSize.mIssueWidth, test = mIssueSize.mIssueHeight
                - threshold;
        double alpha = 1 - mKnockbackAlpha;
        if (t < threshold) {
            alpha = 1;
        } else if (t > threshold) {
            // Past the threshold opacity falls linearly and is then clamped; with the numbers
            // above and mKnockbackAlpha 0.6, t = 640 gives 0.5, and t = 1000 gives about 0.03,
            // which is clamped to 0.4.
            alpha = 1 - 1f * (t - threshold) / test;
        }
        alpha = alpha < 1 - mKnockbackAlpha ? 1 - mKnockbackAlpha : alpha;
        mDeckViewPager.setAlpha((float) alpha);
    }

    /**
     * Convenience overload that passes no click action to the jump handling.
     */
    public void scrollToBlock(String blockID) {
        scrollToBlock(blockID, null);
    }

    public void scrollToBlock(String blockID, String clickAction) {

        TowerScrollView towerScrollView = (TowerScrollView) getView()
                .findViewById(R.id.TowerView);

        // "$top" resets the deck to its first slide and scrolls the tower to the top; if the tower
        // content has not been laid out yet (height 0), a pending scroll to 0 is also stored.
        if (blockID.equals("$top")) {
            mDeckViewPager.setCurrentItem(0);
            if (towerScrollView != null) {
                View mtowerView = towerScrollView.getChildAt(0);
                if (mtowerView != null && mtowerView.getHeight() == 0) {
                    towerScrollView.setPendingScroll(0);
                }
                towerScrollView.scrollTo(0, 0);
            }
        } else if (blockID.equals("$bottom")) {
            mDeckViewPager.setCurrentItem(mDeckViewPager.getCount() - 1);
            towerScrollView.fullScroll(View.FOCUS_DOWN);
        } else {
            Block block = (Block) mVertical.getClickReferenceHashMap().get(
                    blockID);

            // A block found in the click reference map is also handed to the popup handling, and
            // the search below still runs.
            if (block != null) {
                handlePopupEvent(blockID, clickAction);
            }
            ArrayList<Slide> slideList = mVertical.getActiveDeck() != null
                    ? mVertical.getActiveDeck().getSlideList() : new ArrayList<Slide>();

            // If it's in the Deck:
            for (int i = 0; i < slideList.size(); i++) {
                for (Block block1 : slideList.get(i).getBlockList()) {
                    if (block1.getId() != null
                            && block1.getId().equals(blockID)) {
                        // scroll to the Deck
                        mDeckViewPager.setCurrentItem(i);
                        VerticalActionHandler.handleJumpLinkAction(block1, clickAction);
                        return;
                    }
                }
            }
            // otherwise, it's in the Tower:
            // Scroll down to the appropriate block
            if (mVertical.getActiveTower() == null) {
                return;
            }
            for (Block towerBlock : mVertical.getActiveTower().getBlockList()) {
                if (towerBlock.getId() != null
                        && towerBlock.getId().equals(blockID)) {
                    // scroll to the Tower
                    int top = towerBlock.getCalculatedTopMargin()
                            - mIssueBorder.mBorderHeight;

                    // If the block lies below the laid-out content, postpone
                    // the scroll.
                    if (towerScrollView.getChildAt(0) != null && top > towerScrollView.getChildAt(0).getHeight()) {
                        towerScrollView.setPendingScroll(top);
                    } else {
                        towerScrollView.scrollTo(0, top);
                    }
                    VerticalActionHandler.handleJumpLinkAction(towerBlock, clickAction);
                    return;
                }
            }
        }
    }

    /**
     * Only the upper bound is checked; true means setCurrentItem was called with the given index.
     */
    public boolean scrollToSlide(int slide) {
        if (mVertical == null || mVertical.getActiveDeck() == null
                || mDeckViewPager == null) {
            return false;
        }
        if (mDeckViewPager.getCount() > slide) {
            mDeckViewPager.setCurrentItem(slide);
            return true;
        }
        return false;

    }

    public void scrollToSearchedBlock(int blockLeft, int blockRight,
                                      int blockTop, int blockBottom, int blockHeight) {
        // Search coordinates arrive in design units and are scaled with rounding; for example, 101
        // at a factor of 1.5 becomes 152.
        blockLeft = Math.round((float) blockLeft * mScaleFactor);
        blockRight = Math.round((float) blockRight * mScaleFactor);
        blockTop = Math.round((float) blockTop * mScaleFactor);
        blockBottom = Math.round((float) blockBottom * mScaleFactor);
        blockHeight = Math.round((float) blockHeight * mScaleFactor);
        int diff = blockTop - blockBottom;
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (dm.heightPixels > diff) {
            if (mTowerScrollView != null) {
                mTowerScrollView.scrollTo(0, 0);
            }
        } else if (mTowerScrollView != null) {
            // When the deck has more than one slide the scroll target is moved down by the border
            // height; otherwise diff is used as is.
            if (mDeckViewPager != null && mDeckViewPager.getCount() > 1) {
                diff += mIssueBorder.mBorderHeight;
                mTowerScrollView.scrollTo(0, diff);
            } else {
                mTowerScrollView.scrollTo(0, diff);
            }
        }
        // The highlight is drawn only when the highlight_search_block resource is true, and diff
        // is passed as its top.
        if (getResources().getBoolean(R.bool.highlight_search_block)) {
            highlightBlock(blockLeft, blockRight, diff, blockHeight);
        }
    }

    /**
     * Treats the tower as pages the height of the view's bottom coordinate; for example, a bottom
     * of 1000 and page "3" scroll to 2000, and a non-numeric page throws NumberFormatException.
     */
    public void scrollToTowerBlock(String pageNumber) {
        TowerScrollView towerView = (TowerScrollView) getView().findViewById(
                R.id.TowerView);
        if (towerView != null) {
            int block = Integer.parseInt(pageNumber);
            int scrollY = towerView.getBottom() * (block - 1);
            towerView.scrollTo(0, scrollY);
        }
    }

    /**
     * Returns false before the deck is built; the special tokens move relative to the current item
     * or to either end without checking bounds here.
     */
    public boolean scrollToSlide(String slideID) {
        if (mVertical == null || mVertical.getActiveDeck() == null
                || mDeckViewPager == null) {
            return false;
        }

        // Check if the previous slide was requested
        if ("$slide-previous".equals(slideID)) {
            mDeckViewPager.setCurrentItem(mDeckViewPager.getCurrentItem() - 1);
            return true;
        }

        // Check if the next slide was requested
        if ("$slide-next".equals(slideID)) {
            mDeckViewPager.setCurrentItem(mDeckViewPager.getCurrentItem() + 1);
            return true;
        }

        // Check if the first slide in the deck was requested
        if ("$slide-first".equals(slideID)) {
            mDeckViewPager.setCurrentItem(0);
            return true;
        }

        // Check if the last slide in the deck was requested
        if ("$slide-last".equals(slideID)) {
            mDeckViewPager.setCurrentItem(mDeckViewPager.getCount() - 1);
            return true;
        }

        // Get the list of slides in the deck
        ArrayList<Slide> slideList = mVertical.getActiveDeck().getSlideList();

        // Search for the requested slide ID
        for (int i = 0; i < slideList.size(); i++) {
            if (slideList.get(i).getId().equals(slideID)) {
                mDeckViewPager.setCurrentItem(i);
                return true;
            }
        }

        // If no slide matched the ID, return false
        return false;
    }

    /**
     * The existing highlight is removed first because the highlight view can have only one parent,
     * and ViewGroup.addView throws IllegalStateException when the child is already attached.
     */
    public void highlightBlock(int left, int right, int top, int height) {

        // make sure a highlighted block does not already exist
        removeHighlightedBlock();

        // add a highlighted block
        addHighlightBlock(left, right, top, height);

    }

    private void addHighlightBlock(int left, int right, int top, int height) {

        // display metrics for calculations laters
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // get block width for calculation
        int width = right - left;

        // shift the marker by the border if it fits within the display
        if (left + width < dm.widthPixels) {
            left += mIssueBorder.mBorderWidth;
        }

        if (mTowerScrollView != null && mTowerContentView != null
                && mHighlightBlockLayout != null) {
            LayoutParams params = (LayoutParams) mHighlightBlockLayout
                    .getLayoutParams();

            params.height = height;
            params.width = width;

            params.setMargins(left, top, 0, 0);

            mHighlightBlockLayout.setLayoutParams(params);

            // make sure highlight is visible
            mTowerScrollView.setVisibility(View.VISIBLE);
            mHighlightBlockLayout.setVisibility(View.VISIBLE);

            mTowerContentView.addView(mHighlightBlockLayout);
            MIBUtils.animateBetweenColors(mHighlightBlockLayout,
                    getResources().getColor(R.color.searched_block_bg_color), 0,
                    getResources()
                            .getInteger(R.integer.searched_block_bg_fade_delay));
        }
    }

    /**
     * Safe to call repeatedly: a detached view is simply hidden again, and nothing happens before
     * the tower exists.
     */
    public void removeHighlightedBlock() {
        if (mTowerContentView != null && mHighlightBlockLayout != null) {
            mHighlightBlockLayout.setVisibility(View.GONE);
            mTowerContentView.removeView(mHighlightBlockLayout);
        }
    }

    /**
     * The media id selects a block through the reference map; only the item with exactly that id
     * is acted on, and an unknown id does nothing.
     */
    public void handleMediaEvent(String mediaID, final String action) {
        LogUtils.d(LOG_TAG, "handleMediaEvent("
                + mediaID + ", " + action + ")");
        Block block = (Block) mVertical.getMediaReferenceHashMap().get(mediaID);

        if (block != null) {
            for (AbstractBlockItem item : block.getBlockItemList()) {
                if (MediaBlock.class.isInstance(item)) {
                    MediaBlock blockItem = (MediaBlock) item;
                    if (blockItem.getId().equals(mediaID)) {
                        if (blockItem.getMediaType() == 4) {
                            VerticalActionHandler.handleMediaAction(getActivity(), getView(),
                                    createSoundEffectPlayer(), blockItem, action,
                                    mVertical.getVerticalId(), mIssueGuid);
                        } else {
                            if (blockItem.getMediaType() == 2) {
                                // If returning from fullscreen mode, don't play
                                // from orientation plays.
                                if (mReturningFromFullscreen) {
                                    // A blocked type 2 request returns from the whole method, not
                                    // just from the loop.
                                    return;
                                }
                                mReturningFromFullscreen = true;
                            }
                            VerticalActionHandler.handleMediaAction(getActivity(), getView(),
                                    mAudioPlayer, blockItem, action, mVertical.getVerticalId(), mIssueGuid);
                        }
                    }

                }
            }
        }
    }

    public void handlePopupEvent(String popupID, String clickAction) {
        // The creator builds sound effect players only when the popup action asks for one, so they
        // are tracked in mSoundEffectPlayers like any other.
        SoundEffectPlayerCreator creator = new SoundEffectPlayerCreator() {
            @Override
            public AlvavexMediaPlayer createPlayer() {
                return createSoundEffectPlayer();
            }
        };

        VerticalActionHandler.handlePopupAction(getActivity()
                .getSupportFragmentManager(), getActivity(),
                mAudioPlayer, creator, getView(), mVertical, popupID,
                clickAction, mIssueGuid);
    }

    public void handleTriggerEvent(String triggerID) {
        VerticalActionHandler.handleTriggerAction(getActivity(), mVertical, triggerID);
    }

    public boolean isSelected() {
        return mVerticalIsSelected;
    }

    /**
     * Throws NullPointerException if called before onCreateView has parsed the vertical.
     */
    public String getVerticalId() {
        return mVertical.getVerticalId();
    }

    public String getVerticalName() {
        return mVerticalName;
    }

    public AlvavexMediaPlayer getAudioPlayer() {
        return mAudioPlayer;
    }

    /**
     * Tracked in mSoundEffectPlayers so onPause and onVerticalUnselected can stop it; the
     * completion listener removes it once playback ends, so finished players are not saved or
     * restored.
     */
    public AlvavexMediaPlayer createSoundEffectPlayer() {
        final AlvavexMediaPlayer player = new AlvavexMediaPlayer(getActivity(),
                AlvavexMediaPlayer.NO_ID);

        player.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mSoundEffectPlayers.remove(player);
            }
        });

        mSoundEffectPlayers.add(player);
        return player;
    }

    /**
     * Returns the live list, so callers that add to it change which autostart media is skipped.
     */
    public ArrayList<String> getHasPlayedOnceIssueList() {
        return mHasPlayedOnceIssueList;
    }

    public void addItemHasPlayedOnceIssueList(String id) {
        mHasPlayedOnceIssueList.add(id);
    }

    public ArrayList<String> getHasPlayedOnceVerticalList() {
        return mHasPlayedOnceVerticalList;
    }

    public void addItemHasPlayedOnceVerticalList(String id) {
        mHasPlayedOnceVerticalList.add(id);
    }

    /**
     * Helper class for tracking the video playing state before and after the
     * screen orientation is changed.
     */
    private final class VideoState {
        /**
         * Defaults to not playing, so a video without a recorded state is not restarted.
         */
        public boolean playing = false;
    }

    /**
     * Handles touches on the turn overlay: a confirmed single tap, which waits out the double-tap
     * timeout, is turned into a hot zone number using the same margin, border and compact settings
     * as the deck.
     */
    private final class HotZoneGestureListener
            extends
            GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int zone = MIBUtils.getHotZone(e, dm,
                    mHotZoneMargin, mIssueBorder, mCompact, "overlay");
            HotZoneEvent event = new HotZoneEvent();
            event.mZone = zone;
            EventBus.getDefault().post(event);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            EventBus.getDefault().post(new LongPressEvent());
        }
    }
}
