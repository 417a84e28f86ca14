// Stand-in for PkRSS: loads a feed with the set Downloader and Parser.
package com.pkmmte.pkrss;

import android.content.Context;

import com.pkmmte.pkrss.downloader.Downloader;

public class PkRSS {
    private static PkRSS sSingleton;
    final Downloader downloader;

    PkRSS(Downloader downloader) {
        this.downloader = downloader;
    }

    public static void setSingleton(PkRSS singleton) {
        sSingleton = singleton;
    }

    public static PkRSS with(Context context) {
        return sSingleton;
    }

    public RequestCreator load(String url) {
        return new RequestCreator(this, url);
    }

    public static class Builder {
        private Downloader mDownloader;

        public Builder(Context context) {
        }

        public Builder downloader(Downloader downloader) {
            mDownloader = downloader;
            return this;
        }

        public PkRSS build() {
            return new PkRSS(mDownloader);
        }
    }
}
