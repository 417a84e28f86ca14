package com.alvavex.semblekit.utils;

import android.content.Context;

import com.alvavex.semblekit.OfflineRSSFeedDB;
import com.pkmmte.pkrss.Request;
import com.pkmmte.pkrss.downloader.Downloader;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * PkRSS downloader on OkHttp 3; the body is decoded with the given charset, else the response's own.
 * Each fetched feed is kept in {@link OfflineRSSFeedDB}, which answers for its URL when the network fails.
 */
public class OkHttp3Downloader extends Downloader {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final Charset mCharset;
    private final OfflineRSSFeedDB mOfflineDB;

    public OkHttp3Downloader(Context context, String type) {
        this(context, type, null);
    }

    public OkHttp3Downloader(Context context, String type, Charset charset) {
        mCharset = charset;
        mOfflineDB = new OfflineRSSFeedDB(context);
    }

    @Override
    public String execute(Request request) throws IOException {
        String feed;
        try (Response response = CLIENT.newCall(new okhttp3.Request.Builder().url(request.url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + request.url);
            }
            feed = mCharset != null ? new String(response.body().bytes(), mCharset) : response.body().string();
        } catch (IOException e) {
            String kept = offline(request.url, null);
            if (kept == null) {
                throw e;
            }
            return kept;
        }
        return offline(request.url, feed);
    }

    /** Keeps {@code feed} for {@code url}; with no feed, answers the one kept, if any. */
    private String offline(String url, String feed) {
        synchronized (OfflineRSSFeedDB.class) {
            mOfflineDB.open();
            try {
                if (feed == null) {
                    return mOfflineDB.getRssFeedData(url);
                }
                if (mOfflineDB.containsUrl(url)) {
                    mOfflineDB.updateRssFeedData(url, feed);
                } else {
                    mOfflineDB.addRssFeedData(url, feed);
                }
                return feed;
            } finally {
                mOfflineDB.close();
            }
        }
    }
}
