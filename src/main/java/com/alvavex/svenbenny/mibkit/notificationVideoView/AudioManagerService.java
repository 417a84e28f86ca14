/*
 * Pauses and resumes the shared player from VideoViewServiceHandler in response to audio focus and
 * phone calls, with all of it set up in onCreate when the service is first created, since
 * onHandleWork does no work. A focus loss goes to handleVideoPlayback, which sets handleFocus. A
 * call-state change pauses a playing player and sets isCallIdle, so the idle state resumes only a
 * player paused here. One second after creation the video-playing flag is cleared unless a focus
 * loss has already set handleFocus.
 */
package com.alvavex.svenbenny.mibkit.notificationVideoView;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.support.v4.app.JobIntentService;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.concurrent.TimeUnit;

public class AudioManagerService extends JobIntentService {
    /**
     * JobIntentService ties queued work to this ID, so every enqueueWork for this class must pass
     * the same value.
     */
    private static final int JOB_ID = 2;
    private final Handler handler = new Handler();
    private boolean handleFocus = false;
    private boolean isCallIdle = false;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, AudioManagerService.class, JOB_ID, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only a permanent focus loss reaches handleVideoPlayback; transient losses and gains are
        // ignored.
        audioManager.requestAudioFocus(focusChange -> {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                handleVideoPlayback();
            }
        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        PhoneStateListener phoneStateListener = new PhoneStateListener() {
            @Override
            public final void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (VideoViewServiceHandler.getPlayer().isPlaying()) {
                        VideoViewServiceHandler.getPlayer().pause();
                        isCallIdle = true;
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    // The position is truncated to whole seconds, so a player at 900 ms gives 0
                    // and is not restarted after the call.
                    long mediaElapsed = TimeUnit.MILLISECONDS.toSeconds(VideoViewServiceHandler.getPlayer().getCurrentPosition());
                    if (isCallIdle && mediaElapsed > 0) {
                        VideoViewServiceHandler.getPlayer().start();
                        isCallIdle = false;
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    if (VideoViewServiceHandler.getPlayer().isPlaying()) {
                        VideoViewServiceHandler.getPlayer().pause();
                        isCallIdle = true;
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        if (telephonyManager != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        handler.postDelayed(() -> {
            if (!handleFocus) {
                VideoViewServiceHandler.setIsVideoPlaying(false);
            }
        }, 1000);
    }

    /**
     * While the video-playing flag is set, a focus loss only clears it; once the flag is false,
     * the player is paused if it is playing.
     */
    private void handleVideoPlayback() {
        handleFocus = true;
        if (!VideoViewServiceHandler.isVideoPlaying()) {
            if (VideoViewServiceHandler.getPlayer().isPlaying()) {
                VideoViewServiceHandler.getPlayer().pause();
            }
        } else {
            VideoViewServiceHandler.setIsVideoPlaying(false);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {

    }
}
