package com.alvavex.semblekit.utils;

import android.content.Context;

import com.pkmmte.pkrss.Request;
import com.pkmmte.pkrss.downloader.Downloader;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * PkRSS downloader on OkHttp 3; the body is decoded with the given charset, else the response's own.
 */
public class OkHttp3Downloader extends Downloader {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final Charset mCharset;

    public OkHttp3Downloader(Context context, String type) {
        this(context, type, null);
    }

    public OkHttp3Downloader(Context context, String type, Charset charset) {
        mCharset = charset;
    }

    @Override
    public String execute(Request request) throws IOException {
        try (Response response = CLIENT.newCall(new okhttp3.Request.Builder().url(request.url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + request.url);
            }
            return mCharset != null ? new String(response.body().bytes(), mCharset) : response.body().string();
        }
    }
}
