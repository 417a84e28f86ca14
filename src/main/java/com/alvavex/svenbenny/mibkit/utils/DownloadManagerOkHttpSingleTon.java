/*
 * Builds, once per process, a DownloadManager whose OkHttp client adds the given user agent to
 * each request and whose logger forwards to LogUtils. The user agent and Context passed to the
 * first getInstance call are the ones kept, and arguments given on later calls are ignored.
 * getService returns that shared manager.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;

import com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.DownloadManager;
import com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.Logger;
import com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager.OkHttpDownloader;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadManagerOkHttpSingleTon {

    private static DownloadManagerOkHttpSingleTon instance = null;
    private DownloadManager mDownloadManager=null;

    private DownloadManagerOkHttpSingleTon(final String userAgent, Context mContext) {

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request originalRequest = chain.request();
                        // Adds a User-agent header to a rebuilt copy of each request before it is
                        // sent on.
                        Request.Builder builder = originalRequest.newBuilder().addHeader("User-agent", userAgent);
                        Request newRequest = builder.build();
                        return chain.proceed(newRequest);
                    }
                }).build();


        // The manager is set up with a pool of one thread and logs through LogUtils.d under the
        // tag "TAG".
        mDownloadManager = new DownloadManager.Builder().context(mContext)
                .downloader(OkHttpDownloader.create(client))
                .threadPoolSize(1)
                .logger(new Logger() {
                    @Override
                    public void log(String message) {
                        LogUtils.d("TAG", message);
                    }
                })
                .build();
    }

    public static DownloadManagerOkHttpSingleTon getInstance(String userAgent, Context mContext) {
        if (instance == null) {
            instance = new DownloadManagerOkHttpSingleTon(userAgent, mContext);
        }
        return instance;
    }

    public DownloadManager getService() {
        return mDownloadManager;
    }

}
