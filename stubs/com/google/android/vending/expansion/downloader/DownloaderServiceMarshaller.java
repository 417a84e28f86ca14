// Stand-in for the Play APK expansion downloader library (not served here): a proxy that sends commands to the
// download service's messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    public static IDownloaderService CreateProxy(final Messenger msg) {
        return new IDownloaderService() {
            private void send(int what, int arg, Object obj) {
                try {
                    msg.send(Message.obtain(null, what, arg, 0, obj));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            public void requestPauseDownload() {
                send(1, 0, null);
            }

            public void requestContinueDownload() {
                send(2, 0, null);
            }

            public void setDownloadFlags(int flags) {
                send(3, flags, null);
            }

            public void onClientUpdated(Messenger clientMessenger) {
                send(4, 0, clientMessenger);
            }
        };
    }
}
