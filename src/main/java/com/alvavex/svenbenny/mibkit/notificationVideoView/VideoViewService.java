/*
 * Started service driven by the action on each intent. Start promotes it to the foreground with
 * the notification built by VideoViewServiceHandler and then queues AudioManagerService.
 * Play/pause toggles the shared player and reposts that notification, and stop leaves the
 * foreground and stops the service. START_STICKY is returned in every case.
 */
package com.alvavex.svenbenny.mibkit.notificationVideoView;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class VideoViewService extends Service {
    private static String LOG_TAG = VideoViewService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system can receive a null intent; the service is left
        // running with nothing to do.
        if (intent == null) {
            return START_STICKY;
        }
        switch (intent.getAction()) {
            case Constants.ACTION.START_FOREGROUND_ACTION:
                try {
                    // If building the notification throws, the error is only printed and the audio
                    // service is still queued.
                    startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, VideoViewServiceHandler.handleNotification(VideoViewService.this).build());
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                VideoViewServiceHandler.startAudioManagerService(VideoViewService.this);
                break;
            case Constants.ACTION.PLAY_PAUSE_ACTION:
                if (VideoViewServiceHandler.getPlayer().isPlaying()) {
                    VideoViewServiceHandler.getPlayer().pause();
                } else {
                    VideoViewServiceHandler.getPlayer().start();
                }
                NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
                try {
                    // Reusing the foreground ID replaces the notification on screen, so its
                    // play/pause icon matches the new player state.
                    mNotificationManager.notify(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, VideoViewServiceHandler.handleNotification(VideoViewService.this).build());
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                break;
            case Constants.ACTION.STOP_FOREGROUND_ACTION:
                stopForeground(true);
                stopSelf();
                break;
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
