// Stand-in for PkRSS's RequestCreator: fetches and parses on a background thread, answers on the main thread.
package com.pkmmte.pkrss;

import android.os.Handler;
import android.os.Looper;

import com.pkmmte.pkrss.parser.Parser;

import java.util.List;

public class RequestCreator {
    private final PkRSS mPkRSS;
    private final String mUrl;
    private Callback mCallback;
    private Parser mParser;

    RequestCreator(PkRSS pkRSS, String url) {
        mPkRSS = pkRSS;
        mUrl = url;
    }

    public RequestCreator callback(Callback callback) {
        mCallback = callback;
        return this;
    }

    public RequestCreator parser(Parser parser) {
        mParser = parser;
        return this;
    }

    public void async() {
        final Handler main = new Handler(Looper.getMainLooper());
        mCallback.onPreload();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Article> articles = mParser.parse(mPkRSS.downloader.execute(new Request(mUrl)));
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onLoaded(articles);
                        }
                    });
                } catch (Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onLoadFailed();
                        }
                    });
                }
            }
        }).start();
    }
}
