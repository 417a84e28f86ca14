/*
 * Dispatches actions raised by blocks of a vertical: media play, pause, stop and toggle, popup
 * open, close and toggle, clickable-area triggers and jump links. handleMediaAction branches on
 * the block's numeric media type. It drives an inline video view, launches MediaActivity or an
 * external viewer, drives the shared audio player with optional playlist events, or just loads a
 * URI. Video starts and launches post AnalyticsEvent objects on the default EventBus, and
 * saveMediaAnalytics stores VerticalEvents rows through PushEventInDB. handlePopupAction resolves
 * the source Block through the vertical's click reference map and closes other popups in its radio
 * group first. It then shows a modal as a tagged PopupDialogFragment, or switches an inline popup
 * view's visibility and starts or stops the popup's own items. The class keeps no state beyond
 * constants; everything it changes is passed in.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.activities.MediaActivity;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent;
import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;
import com.alvavex.svenbenny.mibkit.events.ImageSequenceDelayStartEvent;
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents;
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB;
import com.alvavex.svenbenny.mibkit.fragments.PopupDialogFragment;
import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.PopupInfo;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

public class VerticalActionHandler {
    /**
     * Action names are matched with equalsIgnoreCase, so "Play" or "PLAY" work too; a null or
     * unrecognised action falls into the toggle branch for video and audio, while the launching
     * media types 1 and 2 act only on a null action.
     */
    public static final String STOP = "stop";
    public static final String PAUSE = "pause";
    public static final String PLAY = "play";
    public static final String TOGGLE = "toggle";
    public static final String OPEN = "open";
    public static final String CLOSE = "close";

    private static final String LOG_TAG = "VerticalActionHandler";
    /**
     * Fixed tag for the modal PopupDialogFragment; reusing it lets handlePopupAction find and
     * remove an earlier modal before a new one is shown.
     */
    private static final String MODAL_POPUP_TAG = "modal_popup";

    /**
     * Applies action to one media block by getMediaType(): 0 drives an AlvaVexVideoView in the
     * layout, 1 opens MediaActivity, 2 opens an external viewer or MediaActivity, 3 drives the
     * shared audio player and playlist, 4 only loads the URI into the given player, and other
     * values do nothing. audioMediaPlayer must be non-null whenever analytics are saved, video
     * types included, because saveMediaAnalytics reads its URI and duration.
     */
    public static void handleMediaAction(Context context, View hostView, AlvavexMediaPlayer audioMediaPlayer, MediaBlock mediaBlock, String action,
                                  String verticalId, String issueId) {
        // Check if the media block is an audio or a video block and retrieve the proper view.
        switch (mediaBlock.getMediaType()) {
            case 0:
                AlvaVexVideoView videoView;
                // The view is looked up by the block's view id in hostView first, then in the view
                // held by the HandlePopUpModalInlineVideo singleton; when neither contains it the
                // action is dropped without error.
                videoView = (AlvaVexVideoView) hostView.findViewById(mediaBlock.getViewId());
                if (videoView == null) {
                    if (HandlePopUpModalInlineVideo.getInstance().getView() != null) {
                        videoView = (AlvaVexVideoView) HandlePopUpModalInlineVideo.getInstance().getView().findViewById
                                (mediaBlock.getViewId());
                        if (videoView == null) {
                            return;
                        }
                    } else {
                        return;
                    }
                }

                // Apply the media action; any other action toggles the video
                if (PLAY.equalsIgnoreCase(action)) {
                    // Explicit play leaves the view disabled and non-clickable, whereas a start
                    // through the toggle branch below turns both back on.
                    videoView.setClickable(false);
                    videoView.setEnabled(false);
                    if (!videoView.isPlaying()) {
                        // A duration of 0 is taken as the first play, so "Video Start" (type 1)
                        // and the DB row are recorded only then, while "Video Played" (type 0) is
                        // posted on every start.
                        if (videoView.getDuration() == 0) {/* to check play video once*/
                            sendVideoAnalytics(issueId, verticalId, mediaBlock.getId(), 1);
                            saveMediaAnalytics(context, issueId, verticalId, audioMediaPlayer, true);
                        }
                        videoView.setVisibility(View.VISIBLE);
                        videoView.start();
                        sendVideoAnalytics(issueId, verticalId, mediaBlock.getId(), 0);
                    }
                } else if (PAUSE.equalsIgnoreCase(action)) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    }
                } else if (STOP.equalsIgnoreCase(action)) {
                    // Stop the video view
                    videoView.setVisibility(View.GONE);
                    // Stop hides the view with GONE, so it also gives up its layout space, unlike
                    // a pause.
                    videoView.stopPlayback();
                } else {
                    // Toggle: a video that is not playing starts and the method returns; a playing
                    // one is stopped with stopPlayback() when isRestartOnToggle() is set,
                    // otherwise paused.
                    if (!videoView.isPlaying()) {
                        // Start the video if it isn't playing
                        if (videoView.getDuration() == 0) {/* to check play video once*/
                            sendVideoAnalytics(issueId, verticalId, mediaBlock.getId(), 1);
                            saveMediaAnalytics(context, issueId, verticalId, audioMediaPlayer, true);
                        }
                        videoView.setClickable(true);
                        videoView.setEnabled(true);
                        videoView.setVisibility(View.VISIBLE);
                        videoView.start();
                        sendVideoAnalytics(issueId, verticalId, mediaBlock.getId(), 0);
                        return;

                    } else if (mediaBlock.isRestartOnToggle()) {
                        videoView.stopPlayback();

                    } else {
                        videoView.pause();
                    }
                }
                break;
            case 1:
                // Type 1 acts only on a null action, so play, pause and stop commands are ignored;
                // SINGLE_TOP keeps a MediaActivity already on top from being stacked again.
                if (action == null) {
                    // Open the media activity
                    Intent i = new Intent(context, MediaActivity.class);
                    i.putExtras(MediaActivity.createBundle(mediaBlock, issueId, verticalId));
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(i);
                    // A launch counts as both a play and a start, and always stores a video
                    // analytics row.
                    sendVideoAnalytics(issueId, verticalId, mediaBlock.getId(), 0);
                    sendVideoAnalytics(issueId, verticalId, mediaBlock.getId(), 1);
                    saveMediaAnalytics(context, issueId, verticalId, audioMediaPlayer, true);
                }
                break;
            case 2:
                // Open a browser or an external player
                if (action == null) {
                    // http and https URIs, compared ignoring case, are passed as is; any other
                    // scheme, or none, is treated as a local path whose File is exposed through
                    // FileProvider with authority packageName + ".provider", granting read
                    // permission to the receiving app.
                    String scheme = mediaBlock.getUri().getScheme();
                    Intent intent;
                    if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme
                            .equalsIgnoreCase("https"))) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(mediaBlock.getUri(), "video/*");
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(10485760);
                        File file = new File(mediaBlock.getUri().getPath());
                        Uri uri = FileProvider.getUriForFile(context, context
                                .getPackageName() + ".provider", file);
                        intent.setDataAndType(uri, "video/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    // Two resource flags pick the player: use_external_fullscreen_video false
                    // always uses MediaActivity; true with play_background_video also uses
                    // MediaActivity; true without it sends the external intent, and the catch
                    // falls back to MediaActivity when no app handles it.
                    if (context.getResources().getBoolean(R.bool.use_external_fullscreen_video)) {
                        try {
                            if (context.getResources().getBoolean(R.bool.play_background_video)) {
                                //Add code to play background music here along with video
                                Intent i = new Intent(context, MediaActivity.class);
                                i.putExtras(MediaActivity.createBundle(mediaBlock, issueId, verticalId));
                                context.startActivity(i);
                            } else {
                                context.startActivity(intent);
                            }
                        } catch (ActivityNotFoundException e) {
                            // Assuming we failed because no activity was found to handle an
                            // external video intent, play the video in the in-app player.
                            Intent i = new Intent(context, MediaActivity.class);
                            i.putExtras(MediaActivity.createBundle(mediaBlock, issueId, verticalId));
                            context.startActivity(i);
                        }
                    } else {
                        Intent i = new Intent(context, MediaActivity.class);
                        i.putExtras(MediaActivity.createBundle(mediaBlock, issueId, verticalId));
                        context.startActivity(i);
                    }
                    // Analytics are posted after startActivity returns, whichever of the paths
                    // above was taken.
                    sendVideoAnalytics(issueId, verticalId, mediaBlock.getId(), 0);
                    sendVideoAnalytics(issueId, verticalId, mediaBlock.getId(), 1);
                    saveMediaAnalytics(context, issueId, verticalId, audioMediaPlayer, true);
                }
                break;
            case 3:
                // Handle adding this to an audio playlist
                if (mediaBlock.isAddToPlayList()) {
                    AudioPlaylistEvent eventObject = new AudioPlaylistEvent();
                    eventObject.mUri = mediaBlock.getUri();
                    eventObject.mAction = action;
                    eventObject.mLoop = mediaBlock.isRepeatMediaAtEnd();
                    EventBus.getDefault().post(eventObject);
                    saveMediaAnalytics(context, issueId, verticalId, audioMediaPlayer, false);
                }

                // If the player is not initialized or is using a different URI then we need to
                // (re-)initialize it.
                if ((!audioMediaPlayer.isInitialized() || !mediaBlock.getUri().equals(audioMediaPlayer.getUri()))) {
                    if (!audioMediaPlayer.initialize(mediaBlock.getUri(), mediaBlock.isRepeatMediaAtEnd(), false,
                            mediaBlock.isRestartOnToggle())) {
                        LogUtils.d(LOG_TAG, "Unable to initialize audio player");
                    }
                }

                // Apply the action to the player...
                if (PLAY.equalsIgnoreCase(action)) {
                    // A PAUSE AudioPlaylistEvent without a URI tells subscribers to pause the
                    // playlist before the shared player starts this sound.
                    LogUtils.d(LOG_TAG, "Sending pause playlist event");
                    AudioPlaylistEvent eventObject = new AudioPlaylistEvent();
                    eventObject.mAction = PAUSE;
                    EventBus.getDefault().post(eventObject);
                    audioMediaPlayer.start();
                    saveMediaAnalytics(context, issueId, verticalId, audioMediaPlayer, false);
                } else if (PAUSE.equalsIgnoreCase(action)) {
                    audioMediaPlayer.pause();
                } else if (STOP.equalsIgnoreCase(action)) {
                    audioMediaPlayer.stop();
                } else {
                    // toggle (support pausing, resuming and restarting the sound on demand)
                    if (audioMediaPlayer.isPlaying()) {
                        if (mediaBlock.isRestartOnToggle()) {
                            audioMediaPlayer.seekTo(0);
                            audioMediaPlayer.start();
                        } else {
                            audioMediaPlayer.pause();
                        }
                    } else if (!mediaBlock.isAddToPlayList()) {
                        audioMediaPlayer.start();
                    }
                }
                break;
            case 4:
                // When called from handlePopupAction's auto-start loop, this receives a fresh
                // player from SoundEffectPlayerCreator, so the shared player keeps its URI.
                audioMediaPlayer.initialize(mediaBlock.getUri());
                break;
            default:
                break;
        }
    }

    /**
     * Posts one AnalyticsEvent tagged with issue, article and video id; eventType 0 is "Video
     * Played", 1 "Video Start", 2 "Video Complete", and any other value leaves mEventDescription
     * unassigned.
     */
    public static void sendVideoAnalytics(String issueId, String verticalId, String mediaBlockId, int eventType) {
        AnalyticsEvent e = new AnalyticsEvent();

        if (eventType == 0) {
            e.mEventDescription = "Video Played";
        } else if (eventType == 1) {
            e.mEventDescription = "Video Start";
        } else if (eventType == 2) {
            e.mEventDescription = "Video Complete";
        }
        e.mParameters.put("issue", issueId);
        e.mParameters.put("article", verticalId);
        e.mParameters.put("video id", mediaBlockId);
        EventBus.getDefault().post(e);
    }

    /**
     * Builds one VerticalEvents row whose event id is looked up by the name "Play video media" or
     * "Play audio media". URL and duration are read from audioMediaPlayer in both cases, and the
     * URL is left unset when the player has no URI.
     */
    private static void saveMediaAnalytics(Context activity, String issueId, String currentItemId,
                                           AlvavexMediaPlayer audioMediaPlayer, boolean isVideo) {
        VerticalEvents analytics = new VerticalEvents();
        AlvaVexAnalyticsEvents analyticsEvents = new AlvaVexAnalyticsEvents();
        if (isVideo) {
            analytics.setAnalytics_event_id(analyticsEvents.getEventId("Play video media"));
        } else {
            analytics.setAnalytics_event_id(analyticsEvents.getEventId("Play audio media"));
        }

        analytics.setIssue_id(issueId);
        analytics.setVertical_id(currentItemId);
        if (audioMediaPlayer.getUri() != null)
            analytics.setUrl(audioMediaPlayer.mUri.toString());
        analytics.setDuration(String.valueOf(audioMediaPlayer.getDuration()));
        PushEventInDB.getInstance().insertInDB(activity, analytics);
    }

    /**
     * Opens, closes or toggles the popup owned by the block registered under popupSourceId.
     * Unknown ids do nothing; a found block must carry PopupInfo, which is read without a null
     * check. Modal popups become a PopupDialogFragment; other popups are existing views inside
     * view whose visibility is switched, after which the popup's items are started or stopped.
     */
    public static void handlePopupAction(FragmentManager fragmentManager, Activity activity, AlvavexMediaPlayer audioPlayer,
                                         SoundEffectPlayerCreator soundEffectPlayerCreator,
                                         View view, Vertical FragmentView, String popupSourceId, String action, String
                                                 mIssueId) {
        Block popupSource = (Block) FragmentView.getClickReferenceHashMap().get(popupSourceId);
        if (popupSource == null) {
            return;
        }

        String radioGroup = popupSource.getPopupInfo().getRadioGroup();

        if (popupSource.getPopupInfo().getPopupType() == PopupInfo.PopupType.MODAL) {
            // Create the popup fragment
            PopupDialogFragment popupFragment = PopupDialogFragment.newInstance(popupSource, FragmentView
                            .isDualLayout(),
                    soundEffectPlayerCreator, audioPlayer, FragmentView.getVerticalId(), mIssueId);
            // Other popups in the same radio group are hidden first, so only one in the group
            // stays open; a CLOSE request on a modal also hides the group before returning.
            if (radioGroup != null) {
                closeAllPopupsInRadioGroup(view, FragmentView, radioGroup, popupSource.getPopupInfo().getPopupType());
            }

            // Remove the old fragment if it exists.
            Fragment prev = fragmentManager.findFragmentByTag(MODAL_POPUP_TAG);
            // commitAllowingStateLoss lets the removal go through after the activity has saved its
            // state, where commit() would throw.
            if (prev != null) {
                fragmentManager.beginTransaction().remove(prev).commitAllowingStateLoss();
            }
            // The 'close' action was explicitly requested (i.e. do not show the popup)
            if (CLOSE.equalsIgnoreCase(action)) {
                return;
            }

            // Use theme with correct animation styles
            int theme = R.style.ModalPopup;
            // Transition type picks the dialog theme: ZOOM and FLIP have their own styles, while
            // null or any other type keeps ModalPopup.
            if (popupSource.getPopupInfo().getPopupTransitionType() != null) {
                switch (popupSource.getPopupInfo().getPopupTransitionType()) {
                    case ZOOM:
                        theme = R.style.ModalPopup_zoom;
                        break;
                    case FLIP:
                        theme = R.style.ModalPopup_flip;
                        break;
                    default:
                        // nothing to do
                        break;

                }
            }
            popupFragment.setStyle(DialogFragment.STYLE_NO_TITLE, theme);
            popupFragment.show(fragmentManager, MODAL_POPUP_TAG);
            return;
        }

        // Retrieve the popup window view to work with
        boolean shown;
        // Inline popups are found by the hashed popup id from
        // RenderUtils.getValidHashIdFromString, the same id closeAllPopupsInRadioGroup uses; no
        // matching view ends the call.
        View popupView = view.findViewById(RenderUtils.getValidHashIdFromString(popupSource.getPopupId()));
        if (popupView == null) {
            return;
        }

        // Toggle visibility of the popup view
        if (OPEN.equalsIgnoreCase(action)) {
            if (radioGroup != null) {
                closeAllPopupsInRadioGroup(view, FragmentView, radioGroup, popupSource.getPopupInfo().getPopupType());
            }
            popupView.setVisibility(View.VISIBLE);
            shown = true;
        } else if (CLOSE.equalsIgnoreCase(action)) {
            // Hidden inline popups use INVISIBLE, keeping their layout space. Media items are
            // paused unless their type is 1, 2 or 4, so in-place players such as inline video (0)
            // and audio (3) get PAUSE.
            popupView.setVisibility(View.INVISIBLE);
            shown = false;
            for (AbstractBlockItem item : popupSource.getBlockItemList()) {
                if (MediaBlock.class.isInstance(item))
                    if (((MediaBlock) item).getMediaType() != 2 && ((MediaBlock) item)
                            .getMediaType() != 1 && ((MediaBlock) item).getMediaType() != 4)
                        handleMediaAction(activity, view, audioPlayer, (MediaBlock) item, PAUSE, FragmentView.getVerticalId(),
                                mIssueId);
            }

        } else if (popupView.getVisibility() != View.VISIBLE) {
            if (radioGroup != null) {
                closeAllPopupsInRadioGroup(view, FragmentView, radioGroup, popupSource.getPopupInfo().getPopupType());
            }
            popupView.setVisibility(View.VISIBLE);
            shown = true;
        } else {
            popupView.setVisibility(View.INVISIBLE);
            shown = false;
            for (AbstractBlockItem item : popupSource.getBlockItemList()) {
                if (MediaBlock.class.isInstance(item))
                    if (((MediaBlock) item).getMediaType() != 2 && ((MediaBlock) item)
                            .getMediaType() != 1 && ((MediaBlock) item).getMediaType() != 4)
                        handleMediaAction(activity, view, audioPlayer, (MediaBlock) item, PAUSE, FragmentView.getVerticalId(),
                                mIssueId);
            }
        }

        // Items are handled in block-list order; only media with a non-zero auto-start value is
        // played, and clickable areas fire only for the Visible trigger.
        if (shown) {
            // Handle the block's internal actions
            for (AbstractBlockItem item : popupSource.getBlockItemList()) {
                if (MediaBlock.class.isInstance(item)) {
                    MediaBlock mediaBlock = (MediaBlock) item;
                    if (mediaBlock.getAutoStart() != 0) {
                        if (mediaBlock.getMediaType() == 4) {
                            // Do not use the shared media player for sound effect blocks
                            AlvavexMediaPlayer player = soundEffectPlayerCreator.createPlayer();
                            handleMediaAction(activity, view, player, mediaBlock, PLAY, FragmentView.getVerticalId(), mIssueId);
                        } else {
                            handleMediaAction(activity, view, audioPlayer, mediaBlock, PLAY, FragmentView.getVerticalId(), mIssueId);
                        }
                    }
                } else if (HtmlBlock.class.isInstance(item)) {
                    HtmlBlock htmlBlock = (HtmlBlock) item;
                    htmlBlock.notifyInView(true);
                } else if (ClickableAreaBlock.class.isInstance(item)) {
                    ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) item;
                    if (clickableAreaBlock.getTrigger() == ClickableAreaBlock.ClickableAreaTrigger.Visible) {
                        clickableAreaBlock.trigger(activity);
                    }
                } else if (ImageSequenceBlock.class.isInstance(item)) {
                    ImageSequenceBlock imageSequenceBlock = (ImageSequenceBlock) item;
                    EventBus.getDefault().post(new ImageSequenceDelayStartEvent(imageSequenceBlock));
                } else if (SlideShowBlock.class.isInstance(item)) {
                    // Start slide show
                    SlideShowBlock slideShowBlock = (SlideShowBlock) item;
                    if (slideShowBlock.isAutoPlay()) {
                        slideShowBlock.start();
                    }
                }
            }
        } else {
            // Stop all actions on the block
            for (AbstractBlockItem item : popupSource.getBlockItemList()) {
                if (HtmlBlock.class.isInstance(item)) {
                    HtmlBlock htmlBlock = (HtmlBlock) item;
                    htmlBlock.notifyInView(false);
                } else if (SlideShowBlock.class.isInstance(item)) {
                    // Pause slide show
                    SlideShowBlock slideShowBlock = (SlideShowBlock) item;
                    if (slideShowBlock.isAutoPlay()) {
                        slideShowBlock.stop();
                    }
                }
            }
        }
    }

    /**
     * Hides the popup view of every block whose radio group equals radioGroup ignoring case, the
     * caller's own popup included, which inline OPEN shows again afterwards. popupType is the
     * requesting popup's type and chooses GONE (modal) or INVISIBLE for all matches, whatever each
     * block's own type; blocks without PopupInfo are skipped.
     */
    static void closeAllPopupsInRadioGroup(View view, Vertical FragmentArticle, String radioGroup, PopupInfo.PopupType popupType) {
        // Retrieve all block views in the same radio group and close them. Duplicate views are
        // possible so use a new list to avoid concurrent modification issues.
        ArrayList<Block> popupBlocks = new ArrayList<Block>(FragmentArticle.getClickReferenceHashMap().values());
        ArrayList<View> popupViews = new ArrayList<View>();
        for (Block block : popupBlocks) {
            PopupInfo popupInfo = block.getPopupInfo();
            if (popupInfo != null && radioGroup.equalsIgnoreCase(popupInfo.getRadioGroup())) {
                // Views are collected first and may be null when a popup is not in this layout;
                // nulls are skipped below.
                View popupView = view.findViewById(RenderUtils.getValidHashIdFromString(block.getPopupId()));
                popupViews.add(popupView);
            }
        }

        // Close all popup views that belong to the same radio group.
        for (View popupView : popupViews) {
            if (popupView != null) {
                if (popupType == PopupInfo.PopupType.MODAL) {
                    popupView.setVisibility(View.GONE);
                } else {
                    popupView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Returns the first ClickableAreaBlock whose id equals triggerId across all slides of the
     * active deck, or null when there is no deck, no slide list or no match; triggerId must be
     * non-null because equals is called on it.
     */
    private static ClickableAreaBlock findDeckTriggerTarget(Vertical verticalView, String triggerId) {
        if (verticalView.getActiveDeck() == null) {
            return null;
        }
        if (verticalView.getActiveDeck().getSlideList() == null) {
            return null;
        }

        for (Slide FragmentSlide : verticalView.getActiveDeck().getSlideList()) {
            for (Block block : FragmentSlide.getBlockList()) {
                for (AbstractBlockItem item : block.getBlockItemList()) {
                    if (ClickableAreaBlock.class.isInstance(item)) {
                        ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) item;
                        if (triggerId.equals(clickableAreaBlock.getId())) {
                            return clickableAreaBlock;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same search over the blocks of a tower; a null tower or no match yields null.
     */
    private static ClickableAreaBlock findTowerTriggerTarget(Tower towerView, String triggerId) {
        if (towerView == null) {
            return null;
        }
        for (Block block : towerView.getBlockList()) {
            for (AbstractBlockItem item : block.getBlockItemList()) {
                if (ClickableAreaBlock.class.isInstance(item)) {
                    ClickableAreaBlock clickableAreaBlock = (ClickableAreaBlock) item;
                    if (triggerId.equals(clickableAreaBlock.getId())) {
                        return clickableAreaBlock;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fires the clickable area with the given id, searching the active deck first and then the
     * active tower, so a deck match wins when both hold the id; no match does nothing.
     */
    public static void handleTriggerAction(Activity activity, Vertical FragmentArticle, String triggerId) {
        ClickableAreaBlock triggerTarget = findDeckTriggerTarget(FragmentArticle, triggerId);
        if (triggerTarget == null) {
            triggerTarget = findTowerTriggerTarget(FragmentArticle.getActiveTower(), triggerId);
        }
        if (triggerTarget != null) {
            triggerTarget.trigger(activity);
        }
    }

    /**
     * A non-empty url is passed to every item of sourceBlock, each handling it through its own
     * handleAction; null or empty urls are dropped.
     */
    public static void handleJumpLinkAction(Block sourceBlock, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        for (AbstractBlockItem item : sourceBlock.getBlockItemList()) {
            item.handleAction(url);
        }
    }

    /**
     * Creates audio players for sound effect blocks, which do not use the shared media player.
     */
    public interface SoundEffectPlayerCreator {
        /**
         * Called once for each auto-starting type 4 media item whenever its inline popup is shown.
         */
        AlvavexMediaPlayer createPlayer();
    }
}
