package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

public interface Logger {
    void log(String message);
}
