package com.alvavex.svenbenny.whitelabelapplication

import android.graphics.Bitmap
import android.view.View
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

/**
 * Listener for the download of the large icon to be shown in the notification, when downloading an issue
 */
class WhiteLabelDownloadNotifierNotificationInfoGetIconClosure
/**
 * The loaded bitmap is written into the given NotificationInfo.
 */
internal constructor(private val info: WhiteLabelDownloadNotifier.NotificationInfo) : SimpleImageLoadingListener() {

    override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
        // Stored even when null, and the listener receives the same value.
        info.mLargeIcon = loadedImage

        // The listener is optional; without one, the icon is only kept on info.
        if (info.mIconDownloadListener != null) {
            // notify that the icon is available
            info.mIconDownloadListener!!.onDownloaded(info.mLargeIcon)
        }
    }
}
