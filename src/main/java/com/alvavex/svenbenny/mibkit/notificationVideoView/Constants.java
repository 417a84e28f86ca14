/*
 * Shared action strings, notification channel names and the foreground notification ID used by the
 * video services and their intents.
 */
package com.alvavex.svenbenny.mibkit.notificationVideoView;

public class Constants {
    /**
     * Compared with the value MediaMetadataRetriever reports for METADATA_KEY_HAS_VIDEO.
     */
    public static final String IS_VIDEO = "yes";
    // Notification channel
    public static final String CHANNEL_ID = "VideoViewChannelId";
    public static final String CHANNEL_NAME = "VideoViewChannel";

    public interface ACTION {
        String MAIN_ACTION = "main_action";
        String PLAY_PAUSE_ACTION = "play_pause_action";
        String START_FOREGROUND_ACTION = "start_foreground_action";
        String STOP_FOREGROUND_ACTION = "stop_foreground_action";
    }

    public interface NOTIFICATION_ID {
        int FOREGROUND_SERVICE = 101;
    }

}
