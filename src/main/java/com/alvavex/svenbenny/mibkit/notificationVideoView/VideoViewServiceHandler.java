/*
 * Holds process-wide media-player state in static fields and builds the ongoing playback
 * notification for a video service. handle dispatches an action string: start launches
 * VideoViewService, stop stops it, and play/pause rebuilds the notification and re-posts it under
 * the foreground-service id so its button shows the current player state. handleNotification reads
 * the player stored by setPlayer for its URI, playing state and thumbnail, so setPlayer must run
 * before any notification is built. handleVideoAction walks the registered player list and pauses
 * each playing player whose audio session differs from the current one.
 */
package com.alvavex.svenbenny.mibkit.notificationVideoView;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer;

import java.util.ArrayList;

public class VideoViewServiceHandler {
    private static final String LOG_TAG = VideoViewServiceHandler.class.getSimpleName();

    private static AlvavexMediaPlayer mMediaPlayer;
    private static ArrayList<AlvavexMediaPlayer> mMediaPlayerList = new ArrayList<>();
    private static boolean mIsVideoPlaying;

    /**
     * Action strings that match no case fall through the switch and do nothing.
     */
    public static void handle(Context context, String action) {
        Intent serviceIntent = new Intent(context, VideoViewService.class);
        switch (action) {
            case Constants.ACTION.START_FOREGROUND_ACTION:
                serviceIntent.setAction(action);
                // From Android O a background app must use startForegroundService, and the started
                // service must then call startForeground promptly or the system stops it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
                break;
            case Constants.ACTION.STOP_FOREGROUND_ACTION:
                context.stopService(serviceIntent);
                break;
            case Constants.ACTION.PLAY_PAUSE_ACTION:
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                try {
                    // Posting under the same id as the foreground service replaces the shown
                    // notification instead of adding a second one; any failure while building is
                    // printed and the previous notification stays as it was.
                    mNotificationManager.notify(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, VideoViewServiceHandler.handleNotification(context).build());
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                break;
        }
    }

    public static void startAudioManagerService(Context context) {
        AudioManagerService.enqueueWork(context, new Intent(context, AudioManagerService.class));
    }

    /**
     * @param context to set the data source from the given URI
     * @return boolean value whether the file from uri is video or audio.
     */
    public static boolean checkIfVideo(Context context, Uri uri) {
        // A null uri gives false without touching a retriever; otherwise the result is true only
        // when the has-video metadata equals Constants.IS_VIDEO, and data-source errors are logged
        // rather than rethrown.
        boolean isVideo = false;
        if (uri != null) {
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            try {
                metadataRetriever.setDataSource(context, uri);
            } catch (IllegalArgumentException e) {
                LogUtils.e(LOG_TAG, "Unable to set data source for MediaMetaDataRetriever", e);
            } catch (SecurityException se) {
                LogUtils.e(LOG_TAG, "Unable to set data source for MediaMetaDataRetriever", se);
            }
            String hasVideo = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            isVideo = Constants.IS_VIDEO.equals(hasVideo);
        }
        return isVideo;
    }

    /**
     * @param player can set one media player instance at a time to make it globally accessible.
     */
    public static void setPlayer(AlvavexMediaPlayer player) {
        mMediaPlayer = player;
    }

    public static AlvavexMediaPlayer getPlayer() {
        return mMediaPlayer;
    }

    public static void setMediaPlayerList(AlvavexMediaPlayer player) {
        // Duplicates are skipped by contains, which uses equals; an empty list simply receives the
        // player, so both branches end with the player present exactly once.
        if (mMediaPlayerList.size() > 0) {
            if (!mMediaPlayerList.contains(player)) {
                mMediaPlayerList.add(player);
            }
        } else {
            mMediaPlayerList.add(player);
        }
    }

    // Get the list of media player
    public static ArrayList<AlvavexMediaPlayer> getMediaPlayerList() {
        // The shared list itself is returned, so a caller's additions or removals change the state
        // every other caller sees.
        return mMediaPlayerList;
    }

    public static void setIsVideoPlaying(boolean isVideoPlaying) {
        VideoViewServiceHandler.mIsVideoPlaying = isVideoPlaying;
    }

    public static boolean isVideoPlaying() {
        return mIsVideoPlaying;
    }

    /**
     * The frame closest to 1 microsecond of the current player's URI is used as the thumbnail, and
     * the finally block releases the retriever on success and on failure alike.
     */
    public static Bitmap retrieveVideoFrameFromVideo(Context context) throws Throwable {
        Bitmap bitmap;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            Uri uri = mMediaPlayer.getUri();
            mediaMetadataRetriever.setDataSource(context, uri);
            bitmap = mediaMetadataRetriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null; // the notification goes without a thumbnail, so the service still enters the foreground
        } finally {
            if (mediaMetadataRetriever != null) {
                mediaMetadataRetriever.release();
            }
        }
        return bitmap;
    }

    public static void createNotificationChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(Constants.CHANNEL_ID, Constants.CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setShowBadge(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }

    public static String getVideoFileName(Uri uri) {
        if (uri == null) {
            return null;
        }
        String result;
        String path = uri.getPath();
        // For a path such as /storage/movies/clip.mp4 the last slash is found and clip.mp4 is
        // returned; a path without any slash yields null.
        int cut = path.lastIndexOf('/');
        if (cut != -1) {
            result = path.substring(cut + 1);
        } else {
            return null;
        }

        return result;
    }

    public static NotificationCompat.Builder handleNotification(Context context) throws Throwable {
        RemoteViews notificationLayout = new RemoteViews(context.getPackageName(), R.layout.video_controller);
        RemoteViews notificationLayoutExpanded = new RemoteViews(context.getPackageName(), R.layout.video_controller_expand);
        // Only the expanded layout carries the thumbnail; when frame retrieval fails it receives a
        // null bitmap.
        notificationLayoutExpanded.setImageViewBitmap(R.id.notification_video_thumbnail, retrieveVideoFrameFromVideo(context));

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Both PendingIntents use request code 0, but one targets an activity and the other a
        // service, so neither replaces the other.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        Intent playIntent = new Intent(context, VideoViewService.class);
        playIntent.setAction(Constants.ACTION.PLAY_PAUSE_ACTION);
        // The play button in both layouts sends PLAY_PAUSE_ACTION to VideoViewService through this
        // single PendingIntent.
        PendingIntent pendingPlayIntent = PendingIntent.getService(context, 0, playIntent, PendingIntent.FLAG_IMMUTABLE);

        notificationLayout.setOnClickPendingIntent(R.id.notification_video_play, pendingPlayIntent);
        notificationLayoutExpanded.setOnClickPendingIntent(R.id.notification_video_play, pendingPlayIntent);

        // The icon reflects the player state only at build time (pause while playing, play
        // otherwise), which is why a toggle has to rebuild and re-post the notification.
        if (mMediaPlayer.isPlaying()) {
            notificationLayout.setImageViewResource(R.id.notification_video_play, R.drawable.media_button_pause);
            notificationLayoutExpanded.setImageViewResource(R.id.notification_video_play, R.drawable.media_button_pause);
        } else {
            notificationLayout.setImageViewResource(R.id.notification_video_play, R.drawable.media_button_play);
            notificationLayoutExpanded.setImageViewResource(R.id.notification_video_play, R.drawable.media_button_play);
        }

        notificationLayout.setTextViewText(R.id.notification_video_name, getVideoFileName(mMediaPlayer.getUri()));
        notificationLayoutExpanded.setTextViewText(R.id.notification_video_name, getVideoFileName(mMediaPlayer.getUri()));

        // The channel must exist before a notification is posted on Android O and later; calling
        // this on every build is harmless because re-creating an existing channel id does not
        // reset its user-chosen importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, Constants.CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.drawable.ic_movie);
        notificationBuilder.setCustomContentView(notificationLayout);
        notificationBuilder.setCustomBigContentView(notificationLayoutExpanded);
        // Ongoing keeps the user from swiping the notification away while the service runs in the
        // foreground.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setContentIntent(pendingIntent);

        return notificationBuilder;
    }

    public static void handleVideoAction() {
        if (mMediaPlayerList.size() > 0) {
            for (AlvavexMediaPlayer mediaPlayer : mMediaPlayerList) {
                // The current player is identified by audio session id rather than by object
                // identity, so any listed player that shares its session is left playing.
                if (mMediaPlayer.getAudioSessionId() != mediaPlayer.getAudioSessionId()) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                }
            }
        }
    }
}
