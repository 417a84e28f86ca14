/*
 * Handles binding to the download service. It stores the binder on the manager and applies the app
 * config's progressive-download flag, either now or through DownloadAppConfigListener once the
 * config arrives. It then attaches a WhiteLabelDownloadNotifier and re-fixes every product's
 * download state. The fulfillment binder must already be set, since it is dereferenced with !!.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.alvavex.svenbenny.mibkit.services.download.DownloadBinder

class IssueManagerMDownloadServiceConnectionClosure(val manager: IssueManager) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        manager.mDownloadService = service as DownloadBinder

        if (!manager.mFulfillmentBinder!!.service.isAppConfigReceived) {
            manager.mFulfillmentBinder!!.service.addAppConfigRequestListener(DownloadAppConfigListener(this@IssueManagerMDownloadServiceConnectionClosure))
        } else {
            manager.mDownloadService!!.allowProgressiveDownload(manager.mFulfillmentBinder!!.service.mAppConfig!!.progressive_download)
        }

        // Assign the download notifier, so the service reports downloading events to it
        manager.mNotifier = manager.mDownloadService!!.downloadNotifier as WhiteLabelDownloadNotifier?
        if (manager.mNotifier == null) {
            // If the service has no notifier, one is installed by class; it is read back only when
            // setDownloadNotifier reports success.
            if (manager.mDownloadService!!.setDownloadNotifier(WhiteLabelDownloadNotifier::class.java)) {
                manager.mNotifier = manager.mDownloadService!!.downloadNotifier as WhiteLabelDownloadNotifier?
            }
        }

        // Set the initial download and install states for the products.
        for (pi in manager.productList) {
            manager.fixDownloadState(pi)
        }
    }

    override fun onServiceDisconnected(name: ComponentName) {
        manager.mDownloadService = null
    }

}
