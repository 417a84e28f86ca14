/*
 * Wraps an Android MediaPlayer so callers can issue play commands before the media is ready, and
 * re-creates the underlying player on each initialize() call. initialize() releases any previous
 * player, builds a new one, and installs internal callbacks that update local state and then
 * forward to the listeners the caller set. It prepares synchronously for non-http(s) URIs and
 * asynchronously for http/https. Until onPrepared sets mInitialized, start() and pause()/stop()
 * only set or clear mAutoStart, and seekTo() stores an offset; onPrepared then applies these.
 * Stopping, completion and unhandled errors all end in destroy(), which releases the player and
 * resets its playback fields. For video URIs, when the play_background_video resource flag is on,
 * playback is reported to VideoViewServiceHandler; state can be saved either as prefixed keys in a
 * shared Bundle or as a standalone Bundle.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Surface;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.notificationVideoView.VideoViewServiceHandler;

import java.io.IOException;

public class AlvavexMediaPlayer {

    /**
     * Besides tagging log lines, this prefixes every Bundle key used by saveInstanceState,
     * restoreInstanceState and copyInstanceState, so changing it makes earlier saved state
     * unreadable.
     */
    private static String LOG_TAG = "AlvavexMediaPlayer";

    public static int NO_ID = -1;

    /**
     * Null before the first initialize() and after destroy(); methods that touch it check either
     * for null or for mInitialized.
     */
    protected MediaPlayer mPlayer;
    protected final Context mContext;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnMediaStateChangedListener mOnMediaStateChangedListener;
    protected Uri mUri;
    private Surface mSurface;
    /**
     * Appended to the Bundle key prefix so several players can share one Bundle; for example, id 3
     * stores its URI under "AlvavexMediaPlayer3_uri".
     */
    private int mId = NO_ID;
    /**
     * True only from onPrepared until destroy(); most getters return 0, false or null while it is
     * false.
     */
    private boolean mInitialized;
    private boolean mLooping;
    /**
     * Pending start offset in milliseconds; onPrepared seeks to it once and then resets it to 0.
     */
    private int mSeekTo;
    private boolean mRestartOnToggle;
    /**
     * Stays 0 until the first initialize(), which records the new player's session id; later
     * players reuse it because destroy() never clears it.
     */
    private int mAudioSession;
    /**
     * Latest percentage from the buffering callback; destroy() resets it to 0.
     */
    private int mBufferPercentage;

    /**
     * Whether onPrepared should start playback; cleared once it does.
     */
    private boolean mAutoStart;

    public AlvavexMediaPlayer(Context context, int id) {

        mId = id;
        mInitialized = false;
        mUri = null;

        mLooping = false;
        mAutoStart = false;
        mSeekTo = 0;

        // Only the application context is kept, so this object does not hold an Activity alive.
        mContext = context.getApplicationContext();

    }

    public boolean isPlaying() {

        if (mInitialized) {
            return mPlayer.isPlaying();
        }

        return false;

    }

    public void start() {

        LogUtils.d(LOG_TAG, "start " + mId);

        // Before preparation, start() only records the wish to play, and onPrepared acts on it
        // later.
        if (mInitialized) {

            // With restart-on-toggle enabled, every start on a prepared player rewinds to the
            // beginning instead of resuming.
            if (mRestartOnToggle) {
                mPlayer.seekTo(0);
            }

            // Video URIs with the background-video flag set are registered with the handler, which
            // is told to go to the foreground before playback begins.
            if (VideoViewServiceHandler.checkIfVideo(mContext, mUri)) {
                if (mContext.getResources().getBoolean(R.bool.play_background_video)) {
                VideoViewServiceHandler.setIsVideoPlaying(true);
                VideoViewServiceHandler.setPlayer(this);
                VideoViewServiceHandler.setMediaPlayerList(this);
                VideoViewServiceHandler.handleVideoAction();
                VideoViewServiceHandler.handle(mContext, "start_foreground_action");
                }
            }
            mPlayer.start();

            if (mOnMediaStateChangedListener != null) {
                mOnMediaStateChangedListener.onStart(this);
            }

        } else {

            mAutoStart = true;

        }

    }

    public void pause() {

        LogUtils.d(LOG_TAG, "pause " + mId);

        // Before preparation, pause() cancels a pending auto-start instead of touching the player.
        if (mInitialized) {

            mPlayer.pause();
            if (VideoViewServiceHandler.checkIfVideo(mContext, mUri)) {
                if (mContext.getResources().getBoolean(R.bool.play_background_video)) {
                VideoViewServiceHandler.handle(mContext, "play_pause_action");
                }
            }
            if (mOnMediaStateChangedListener != null) {
                mOnMediaStateChangedListener.onPause(this);
            }

        } else {

            mAutoStart = false;

        }

    }

    public void stop() {

        LogUtils.d(LOG_TAG, "stop " + mId);

        if (mInitialized) {

            mPlayer.stop();

            if (mOnMediaStateChangedListener != null) {
                mOnMediaStateChangedListener.onStop(this);
            }

            // stop() fully releases the player, so playing again requires a new initialize() call.
            destroy();

        } else {

            mAutoStart = false;

        }

    }

    public void seekTo(int milliseconds) {

        // The offset is kept so that, if the player is not yet prepared, onPrepared can apply it.
        mSeekTo = milliseconds;

        if (mInitialized) {
            mPlayer.seekTo(milliseconds);
        }

    }

    public int getCurrentPosition() {

        int currentPosition = 0;

        if (mInitialized) {
            currentPosition = mPlayer.getCurrentPosition();
        }

        return currentPosition;

    }

    public int getDuration() {

        int duration = 0;

        if (mInitialized) {
            duration = mPlayer.getDuration();
        }

        return duration;

    }

    public boolean isLooping() {

        boolean isLooping = false;

        if (mInitialized) {
            isLooping = mPlayer.isLooping();
        }

        return isLooping;

    }

    /**
     * Applies immediately whenever a player object exists, even before preparation; note that
     * initialize() overwrites mLooping with its own argument.
     */
    public void setLooping(boolean looping) {

        mLooping = looping;

        if (mPlayer != null) {
            mPlayer.setLooping(mLooping);
        }

    }

    public boolean isRestartOnToggle() {
        return mRestartOnToggle;
    }

    public MediaPlayer.TrackInfo[] getTrackInfo() {

        MediaPlayer.TrackInfo[] trackInfo = null;

        // MediaPlayer.getTrackInfo exists only from API 16 (Jelly Bean), so this returns null on
        // older devices as well as before preparation.
        if (mInitialized && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            trackInfo = mPlayer.getTrackInfo();
        }

        return trackInfo;

    }

    public int getBufferPercentage() {
        return mBufferPercentage;
    }

    public int getAudioSessionId() {
        return mAudioSession;
    }

    /**
     * These capability checks report only whether the player is prepared; they do not look at the
     * media itself.
     */
    public boolean canPause() {

        if (mInitialized) {
            return true;
        }

        return false;

    }

    public boolean canSeekBackward() {

        if (mInitialized) {
            return true;
        }

        return false;

    }

    public boolean canSeekForward() {

        if (mInitialized) {
            return true;
        }

        return false;

    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        mOnCompletionListener = onCompletionListener;
    }

    public void setOnMediaStateChangedListener(OnMediaStateChangedListener onMediaStateChangedListener) {
        mOnMediaStateChangedListener = onMediaStateChangedListener;
    }

    /**
     * Can be called repeatedly: with no player it only resets the fields. The player is stopped if
     * playing, then reset, released and dropped. mSeekTo, mRestartOnToggle, mAudioSession,
     * mSurface and the listeners survive.
     */
    public void destroy() {

        LogUtils.d(LOG_TAG, "destroy " + mId + " uri: " + mUri);

        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }

            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;

            // This check still sees the old mUri, which is why mUri is cleared only afterwards.
            if (VideoViewServiceHandler.checkIfVideo(mContext, mUri)) {
                if (mContext.getResources().getBoolean(R.bool.play_background_video)) {
                    VideoViewServiceHandler.getMediaPlayerList().clear();
                    VideoViewServiceHandler.handle(mContext, "stop_foreground_action");
                }
            }
        }

        mInitialized = false;

        mUri = null;

        mLooping = false;

        mAutoStart = false;

        mBufferPercentage = 0;

    }

    /**
     * Defaults to no looping and auto-start, so playback begins as soon as preparation finishes.
     */
    public boolean initialize(Uri uri) {
        return initialize(uri, false, true);
    }

    public boolean initialize(Uri uri, boolean looping, boolean autoStart) {
        return initialize(uri, looping, autoStart, false);
    }

    public boolean initialize(Uri uri, boolean looping, boolean autoStart, boolean restartOnToggle) {
        return initialize(uri, looping, autoStart, restartOnToggle, 0);
    }

    public boolean initialize(Uri uri, boolean looping, boolean autoStart, boolean restartOnToggle, int seekTo) {

        // uri must be non-null, since it is dereferenced here for the log message.
        LogUtils.d(LOG_TAG, "initialize " + mId + " uri: " + uri.toString() + " looping?" + looping + " autoStart?" + autoStart);

        // Any previous player is released first, including its foreground-service state for video.
        destroy();

        mUri = uri;

        mLooping = looping;
        mRestartOnToggle = restartOnToggle;

        mAutoStart = autoStart;

        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public final void onBufferingUpdate(MediaPlayer mp, int percent) {

                mBufferPercentage = percent;

                if (mOnBufferingUpdateListener != null) {
                    mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
                }

            }
        });

        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public final boolean onError(MediaPlayer mp, int what, int extra) {

                LogUtils.w(LOG_TAG, "AlvavexMediaPlayer onError what: " + what + " extra: " + extra + " uri: " + mUri);

                // A caller listener decides the return value. Without one, the player is destroyed
                // and true is returned, marking the error as handled so MediaPlayer does not also
                // call onCompletion.
                if (mOnErrorListener != null) {
                    return mOnErrorListener.onError(mp, what, extra);
                }

                destroy();

                return true;
            }
        });

        mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public final boolean onInfo(MediaPlayer mp, int what, int extra) {

                if (mOnInfoListener != null) {
                    mOnInfoListener.onInfo(mPlayer, what, extra);
                }

                return true;
            }
        });

        mPlayer.setLooping(mLooping);

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public final void onCompletion(MediaPlayer mp) {
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mp);
                }

                // The caller's listener runs first, then the overridable onCompletion hook, which
                // by default destroys the player.
                AlvavexMediaPlayer.this.onCompletion();
            }
        });

        mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

                if (mOnVideoSizeChangedListener != null) {
                    mOnVideoSizeChangedListener.onVideoSizeChanged(mp, width, height);
                }

            }
        });

        // Reusing the recorded session keeps getAudioSessionId stable across re-initializations.
        if (mAudioSession != 0) {
            mPlayer.setAudioSessionId(mAudioSession);
        } else {
            mAudioSession = mPlayer.getAudioSessionId();
        }

        try {
            // On failure, the error listener gets MEDIA_ERROR_UNKNOWN with extra 1, the player is
            // destroyed and initialize() returns false.
            mPlayer.setDataSource(mContext, mUri);
        } catch (IOException e) {

            e.printStackTrace();

            if (mOnErrorListener != null) {
                mOnErrorListener.onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 1);
            }

            destroy();

            return false;

        }

        // Only a positive value overrides mSeekTo; passing 0 leaves any stored offset in place.
        if (seekTo > 0) {
            mSeekTo = seekTo;
        }

        // Handle streaming data/files
        boolean isStreaming = false;
        // An "https" URI takes the asynchronous path, whereas "content", "file" or a null scheme
        // prepare synchronously on the calling thread.
        String scheme = uri.getScheme();

        if (scheme != null) {
            if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
                isStreaming = true;
            }
        }

        if (isStreaming) {

            mPlayer.prepareAsync();

            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public final void onPrepared(MediaPlayer mp) {
                    AlvavexMediaPlayer.this.onPrepared(mp);
                }
            });

        } else {

            try {
                mPlayer.prepare();
            } catch (IOException e) {

                e.printStackTrace();

                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 1);
                }

                destroy();

                return false;

            }

            // On the synchronous path onPrepared runs before initialize() returns, so the player
            // is already initialized and auto-started here.
            onPrepared(mPlayer);

        }

        return true;

    }

    protected void onCompletion() {
        LogUtils.d(LOG_TAG, "onCompletion " + mUri);

        destroy();
    }

    /**
     * The order matters: the player is marked initialized, the pending seek is applied, the
     * surface is attached, auto-start runs if requested, and the caller's prepared listener is
     * notified last.
     */
    protected void onPrepared(MediaPlayer mp) {

        LogUtils.d(LOG_TAG, "onPrepared " + mUri);

        mInitialized = true;

        if (mSeekTo > 0) {
            mp.seekTo(mSeekTo);
            mSeekTo = 0;
        }

        // A surface set at any time is attached once the player is prepared, because setSurface
        // only stores it while no player exists.
        if (mSurface != null) { // if is a video, then set surface on player
            mPlayer.setSurface(mSurface);
        }

        if (mAutoStart) {

            if (VideoViewServiceHandler.checkIfVideo(mContext, mUri)) {
                if (mContext.getResources().getBoolean(R.bool.play_background_video)) {
                    VideoViewServiceHandler.setIsVideoPlaying(true);
                    VideoViewServiceHandler.setPlayer(this);
                    VideoViewServiceHandler.setMediaPlayerList(this);
                    VideoViewServiceHandler.handleVideoAction();
                    VideoViewServiceHandler.handle(mContext, "start_foreground_action");
                }
            }

            mp.start();

            if (mOnMediaStateChangedListener != null) {
                mOnMediaStateChangedListener.onStart(this);
            }

            mAutoStart = false;

        }

        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(mp);
        }

    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public MediaPlayer getMediaPlayer() {
        return mPlayer;
    }

    public int getVideoWidth() {

        int width = 0;

        if (mPlayer != null) {
            width = mPlayer.getVideoWidth();
        }

        return width;
    }

    public int getVideoHeight() {

        int height = 0;

        if (mPlayer != null) {
            height = mPlayer.getVideoHeight();
        }

        return height;
    }

    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener) {
        mOnVideoSizeChangedListener = onVideoSizeChangedListener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        mOnPreparedListener = onPreparedListener;
    }

    /**
     * Writes nothing unless the player is prepared. With id 2 the keys are
     * "AlvavexMediaPlayer2_uri", "_isPlaying", "_isLooping", "_isRestartOnToggle" and
     * "_currentPosition".
     */
    public void saveInstanceState(Bundle state) {

        if (mInitialized) {

            LogUtils.d(LOG_TAG, "saveInstanceState " + mId);

            state.putString(LOG_TAG + mId + "_uri", mUri.toString());
            state.putBoolean(LOG_TAG + mId + "_isPlaying", isPlaying());
            state.putBoolean(LOG_TAG + mId + "_isLooping", isLooping());
            state.putBoolean(LOG_TAG + mId + "_isRestartOnToggle", mRestartOnToggle);
            state.putInt(LOG_TAG + mId + "_currentPosition", getCurrentPosition());

        }

    }


    /**
     * Works in any state: an unprepared or destroyed player yields a null uri, false flags and
     * position 0.
     */
    public Parcelable saveState() {

        Bundle bundle = new Bundle();

        bundle.putString("uri", mUri != null ? mUri.toString() : null);
        bundle.putBoolean("playing", isPlaying());
        bundle.putBoolean("looping", isLooping());
        bundle.putInt("position", getCurrentPosition());
        bundle.putInt("id", mId);
        bundle.putBoolean("restartOnToggle", isRestartOnToggle());

        return bundle;

    }

    /**
     * The argument must be a Bundle produced by saveState(). The saved "playing" flag becomes
     * autoStart and the position becomes the seek offset, and mId is replaced from the Bundle.
     */
    public void restoreState(Parcelable parcelable) {

        Bundle bundle = (Bundle) parcelable;

        String uriStr = bundle.getString("uri");
        boolean isPlaying = bundle.getBoolean("playing", false);
        boolean isLooping = bundle.getBoolean("looping", false);
        boolean restartOnToggle = bundle.getBoolean("restartOnToggle", false);
        int position = bundle.getInt("position", 0);

        LogUtils.d(LOG_TAG, "restoreState() " + bundle.toString());

        mId = bundle.getInt("id", NO_ID);
        mLooping = isLooping;
        mSeekTo = position;

        if (uriStr != null) {

            mUri = Uri.parse(uriStr);
            initialize(Uri.parse(uriStr), isLooping, isPlaying, restartOnToggle, position);

        } else {

            mUri = null;

        }

    }

    /**
     * Keys are looked up with the current mId, so the id must match the one used when saving;
     * nothing happens when no URI was stored.
     */
    public void restoreInstanceState(Bundle state) {

        String uriStr = state.getString(LOG_TAG + mId + "_uri", null);

        if (uriStr != null) {

            LogUtils.d(LOG_TAG, "restoreInstanceState " + mId);

            boolean isPlaying = state.getBoolean(LOG_TAG + mId + "_isPlaying", false);
            boolean isLooping = state.getBoolean(LOG_TAG + mId + "_isLooping", false);
            boolean isRestartOnToggle = state.getBoolean(LOG_TAG + mId + "_isRestartOnToggle", false);
            int position = state.getInt(LOG_TAG + mId + "_currentPosition", 0);

            initialize(Uri.parse(uriStr), isLooping, isPlaying, isRestartOnToggle, position);

        }

    }

    /**
     * Copies one player's entries between Bundles without needing an instance, and only when that
     * id's URI key is present.
     */
    public static void copyInstanceState(Bundle srcState, Bundle dstState, int id){

        String uriStr = srcState.getString(LOG_TAG + id + "_uri", null);

        if (uriStr != null) {

            dstState.putString(LOG_TAG + id + "_uri", uriStr);
            dstState.putBoolean(LOG_TAG + id + "_isPlaying", srcState.getBoolean(LOG_TAG + id + "_isPlaying"));
            dstState.putBoolean(LOG_TAG + id + "_isLooping", srcState.getBoolean(LOG_TAG + id + "_isLooping"));
            dstState.putBoolean(LOG_TAG + id + "_isRestartOnToggle", srcState.getBoolean(LOG_TAG + id + "_isRestartOnToggle"));
            dstState.putInt(LOG_TAG + id + "_currentPosition", srcState.getInt(LOG_TAG + id + "_currentPosition"));
        }

    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
        mOnBufferingUpdateListener = onBufferingUpdateListener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        mOnErrorListener = onErrorListener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener) {
        mOnInfoListener = onInfoListener;
    }

    public void setSurface(Surface surface) { // for video playback
        mSurface = surface;

        if (mPlayer != null) {
            mPlayer.setSurface(mSurface);
        }
    }

    /**
     * Reports state changes on this wrapper rather than on the raw MediaPlayer; onStart fires both
     * for explicit starts and for auto-starts in onPrepared.
     */
    public interface OnMediaStateChangedListener {

        void onStart(AlvavexMediaPlayer mp);

        void onStop(AlvavexMediaPlayer mp);

        void onPause(AlvavexMediaPlayer mp);

    }

}
