// Stand-in for PkRSS's Downloader.
package com.pkmmte.pkrss.downloader;

import com.pkmmte.pkrss.Request;

import java.io.IOException;

public abstract class Downloader {
    public abstract String execute(Request request) throws IOException;
}
