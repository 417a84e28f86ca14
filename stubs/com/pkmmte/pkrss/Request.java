// Stand-in for PkRSS's Request: what a Downloader fetches.
package com.pkmmte.pkrss;

public class Request {
    public final String url;

    Request(String url) {
        this.url = url;
    }
}
