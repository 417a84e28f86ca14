package com.alvavex.svenbenny.whitelabelapplication

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import com.alvavex.svenbenny.mibkit.services.download.DownloadNotifier
import com.nostra13.universalimageloader.core.ImageLoader
import org.json.JSONObject

/**
 * The download notifier the app installs in MIBDownloadService: one notification per issue, titled and illustrated
 * with the issue's cover.
 */
class WhiteLabelDownloadNotifier : DownloadNotifier() {
    private val mInfos = HashMap<String, NotificationInfo>()

    fun addProductData(product: ProductInfo) {
        val url = product.contentUrl ?: return
        val info = NotificationInfo(product.title)
        mInfos[url] = info
        if (product.coverUrl != null) {
            ImageLoader.getInstance().loadImage(product.coverUrl, WhiteLabelDownloadNotifierNotificationInfoGetIconClosure(info))
        }
    }

    private fun show(context: Context, item: DownloadItem, text: Int, progress: Int, ongoing: Boolean) {
        val entry = mInfos.entries.firstOrNull { item.issueUrl.startsWith(it.key) } ?: return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, context.getString(R.string.brand_app_name), NotificationManager.IMPORTANCE_LOW))
        val builder = Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(entry.value.title)
                .setContentText(context.getString(text))
                .setLargeIcon(entry.value.mLargeIcon)
                .setOngoing(ongoing)
        if (ongoing) builder.setProgress(100, progress, progress < 0)
        notify(context, entry.key.hashCode(), builder.build(), nm)
    }

    override fun onDownloadProgress(context: Context, downloadItem: DownloadItem, current: Long, total: Long) =
            show(context, downloadItem, R.string.download_notification_progress, if (total > 0) (current * 100 / total).toInt() else -1, true)

    override fun onExtractionStarted(context: Context, downloadItem: DownloadItem) =
            show(context, downloadItem, R.string.progressive_notification_content_text_extracting, -1, true)

    override fun onDownloadComplete(context: Context, downloadItem: DownloadItem) =
            show(context, downloadItem, R.string.download_notification_complete, 100, false)

    override fun onDownloadFailed(context: Context, downloadItem: DownloadItem, exceptionType: Int) =
            show(context, downloadItem, R.string.download_notification_failed, 0, false)

    override fun onDownloadAdded(context: Context, downloadItem: DownloadItem) =
            show(context, downloadItem, R.string.download_notification_progress, -1, true)

    override fun onNotificationRemoved(context: Context, metadata: Bundle) {}

    override fun onSaveState(): JSONObject {
        val state = JSONObject()
        for ((url, info) in mInfos) state.put(url, info.title)
        return state
    }

    override fun onRestoreState(metadata: JSONObject) {
        for (url in metadata.keys()) mInfos[url] = NotificationInfo(metadata.optString(url))
    }

    class NotificationInfo(val title: String?) {
        var mLargeIcon: Bitmap? = null
        var mIconDownloadListener: IconDownloadListener? = null
    }

    interface IconDownloadListener {
        fun onDownloaded(icon: Bitmap?)
    }

    companion object {
        private const val CHANNEL_ID = "issue_downloads"
    }
}
