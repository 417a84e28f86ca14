/*
 * Adds playlist handling on top of AlvavexMediaPlayer: an ordered list of Uris gives the play
 * order, and a map from Uri to PlaylistItem supplies each entry's loop flag and metadata.
 * mCurrentItem indexes the list, -1 meaning nothing selected, and every removal shifts it so it
 * keeps pointing at the same entry. Playback goes through the inherited initialize, and
 * onCompletion advances to the next entry without wrapping. handleEvent turns an
 * AudioPlaylistEvent into add, remove, play, pause or stop, inferring a play/pause toggle when the
 * event names no action.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.alvavex.svenbenny.mibkit.events.AudioPlaylistEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaylistPlayer extends AlvavexMediaPlayer {

    private Context mContext = null;
    /**
     * One item per Uri, while mPlaylist may list a Uri more than once; a repeated append replaces
     * the map entry with the newest item.
     */
    private Map<Uri, PlaylistItem> mPlaylistItems = new HashMap<Uri, PlaylistItem>();
    private List<Uri> mPlaylist = new ArrayList<Uri>();
    /**
     * Index into mPlaylist of the entry last started, or -1 when none has been started or the last
     * start failed.
     */
    private int mCurrentItem = -1;

    private static final String LOG_TAG = "PlaylistPlayer";

    public PlaylistPlayer(Context context, int mediaType) {
        super(context, mediaType);
        mContext = context;
    }

    /**
     * Metadata is read at append time; a failed setDataSource is only logged, and the item is
     * still filled from the retriever and added.
     */
    public void append(PlaylistItem item) {

        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();

        try {
            metaRetriever.setDataSource(mContext, item.mUri);
        } catch (IllegalArgumentException e) {
            LogUtils.e(LOG_TAG, "Unable to set data source for MediaMetaDataRetriever", e);
        } catch (SecurityException e) {
            LogUtils.e(LOG_TAG, "Unable to set data source for MediaMetaDataRetriever", e);
        }

        item.mMetaData = new MediaMetaData();
        item.mMetaData.setData(metaRetriever);

        mPlaylist.add(item.mUri);
        mPlaylistItems.put(item.mUri, item);
    }

    public void append(Uri uri) {

        PlaylistItem item = new PlaylistItem();
        item.mUri = uri;
        append(item);
    }

    public void append(AudioPlaylistEvent event) {

        PlaylistItem item = new PlaylistItem();
        item.mLoop = event.mLoop;
        item.mUri = event.mUri;
        append(item);
    }

    public boolean hasItem(PlaylistItem item) {
        return mPlaylistItems.containsValue(item);
    }

    public boolean hasItem(Uri uri) {
        return mPlaylistItems.containsKey(uri);
    }

    /**
     * An index outside the list makes mPlaylist.get throw. Removing at or before the current index
     * moves mCurrentItem back one: with current 2, removing 1 leaves current 1 on the same entry,
     * and removing 2 itself leaves it at 1.
     */
    public void remove(int item) {

        LogUtils.d(LOG_TAG, "removeItem" + item);
        mPlaylistItems.remove(mPlaylist.get(item));
        mPlaylist.remove(item);
        if (item <= mCurrentItem) {
            mCurrentItem--;
        }
    }

    /**
     * An absent Uri gives index -1 and changes nothing; otherwise only the first occurrence leaves
     * the list, while the map entry is removed outright.
     */
    public void remove(Uri uri) {

        int index = mPlaylist.indexOf(uri);
        mPlaylistItems.remove(uri);
        mPlaylist.remove(uri);
        if (index >= 0 && index <= mCurrentItem) {
            mCurrentItem--;
        }
    }

    public void clearPlaylist(boolean withPlayback) {

        LogUtils.d(LOG_TAG, "clearPlaylist");

        mPlaylistItems.clear();
        mPlaylist.clear();

        // Without playback the list empties but mCurrentItem and the running media stay as they
        // were.
        if (withPlayback) {

            stop();
            mCurrentItem = -1;
        }
    }

    public int getCurrentItemIndex() {

        return mCurrentItem;
    }

    /**
     * A Uri listed twice always starts at its first occurrence.
     */
    public void play(Uri uri) {

        LogUtils.d(LOG_TAG, "play " + uri.toString());

        PlaylistItem item = mPlaylistItems.get(uri);

        if (item == null) {
            LogUtils.w(LOG_TAG, "unable to find PlaylistItem for " + uri.toString());
            return;
        } else {
            mCurrentItem = mPlaylist.indexOf(uri);
            if (mCurrentItem < 0)
                return;
        }

        // initialize comes from the parent class; a false return clears the selection so
        // next/previous restart from the list's start.
        if (!initialize(item.mUri, item.mLoop, true)) {
            mCurrentItem = -1;
        }
    }

    /**
     * Out-of-range indexes, including the -1 handleEvent passes for an unknown Uri, are logged and
     * ignored.
     */
    public void play(int item) {

        LogUtils.d(LOG_TAG, "play " + item);
        if (item < 0 || item >= mPlaylist.size()) {
            LogUtils.w(LOG_TAG, "item not within 0...Playlist.size-1 range");
            return;
        }

        PlaylistItem pItem = mPlaylistItems.get(mPlaylist.get(item));

        if (pItem == null) {
            LogUtils.w(LOG_TAG, "unable to find PlaylistItem for " + mPlaylist.get(item).toString());
            return;
        } else
            mCurrentItem = item;

        if (!initialize(pItem.mUri, pItem.mLoop, true)) {
            mCurrentItem = -1;
        }
    }

    public void playNext() {

        LogUtils.d(LOG_TAG, "playNext");

        // With nothing selected, current -1 gives next 0, so the first entry plays; at the last
        // entry this returns without wrapping.
        int next = mCurrentItem + 1;

        if (next > mPlaylist.size() - 1) {
            return;
        }

        play(next);
    }

    public void playPrevious() {

        LogUtils.d(LOG_TAG, "playPrevious");

        int previous = mCurrentItem - 1;

        if (previous < 0) {
            return;
        }

        play(previous);
    }

    /**
     * Called by the parent class when a track ends; it advances exactly like playNext but without
     * logging.
     */
    @Override
    protected void onCompletion() {

        int next = mCurrentItem + 1;

        if (next > mPlaylist.size() - 1) {
            return;
        }

        play(next);
    }

    public int count() {
        return mPlaylist.size();
    }

    /**
     * The event's mAction is overwritten when it was null, so the caller sees the inferred action
     * afterwards.
     */
    public void handleEvent(AudioPlaylistEvent event) {

        LogUtils.d(LOG_TAG, "got playlist event, uri: " + event.mUri + " action: " + event.mAction
                + " looping: " + event.mLoop);

        // mUri is the parent's field for the media currently loaded; an event whose Uri equals it,
        // or has none, addresses the current media.
        boolean sameUri = false;

        // An event without a uri targets the current item
        if ((mUri != null && mUri.equals(event.mUri)) || event.mUri == null) {
            sameUri = true;
        }

        // No action means toggle: pause when the addressed current media is playing, play
        // otherwise, and play for any other Uri. With neither an event Uri nor current media there
        // is nothing to act on.
        if (event.mAction == null) {

            if (event.mUri == null) {

                if (mUri == null) {
                    return;
                } else if (isPlaying()) {

                    event.mAction = "pause";
                } else {

                    event.mAction = "play";
                }
            } else if (event.mUri.equals(mUri)) {

                if (isPlaying()) {

                    event.mAction = "pause";
                } else {

                    event.mAction = "play";
                }
            } else {

                event.mAction = "play";
            }
        }

        // Action names match case-insensitively, and unknown actions fall through every branch and
        // are ignored.
        if (event.mAction.equalsIgnoreCase("add")) {

            append(event);
            LogUtils.d(LOG_TAG, "Added, playlist size is now: " + mPlaylist.size());
        } else if (event.mAction.equalsIgnoreCase("remove")) {

            if (sameUri) {
                stop();
            }

            remove(event.mUri);
        } else if (event.mAction.equalsIgnoreCase("play")) {

            if (sameUri) {
                start();
            } else {

                // A Uri absent from the list yields -1, which play(int) logs and ignores.
                int index = mPlaylist.indexOf(event.mUri);
                play(index);
            }
        } else if (event.mAction.equalsIgnoreCase("pause")) {

            if (sameUri) {
                pause();
            }
        } else if (event.mAction.equalsIgnoreCase("stop")) {

            if (sameUri)
                stop();
        }
    }

    /**
     * Returns null for an out-of-range index or when no item is mapped for that Uri.
     */
    public MediaMetaData getMetadata(int index) {

        MediaMetaData result = null;

        if (index < 0 || index > mPlaylist.size() - 1)
            return null;

        PlaylistItem item = mPlaylistItems.get(mPlaylist.get(index));
        if (item != null)
            return item.mMetaData;

        return result;
    }
}
