package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;

public final class DownloadRequest {

    int id;
    volatile boolean canceled;
    volatile Call call;
    final String url;
    final int retryTime;
    final long retryIntervalMillis;
    final long progressIntervalMillis;
    final Priority priority;
    final int allowedNetworkTypes;
    final String destinationFilePath;
    final DownloadCallback downloadCallback;

    private DownloadRequest(Builder builder) {
        url = builder.url;
        retryTime = builder.retryTime;
        retryIntervalMillis = builder.retryIntervalMillis;
        progressIntervalMillis = builder.progressIntervalMillis;
        priority = builder.priority;
        allowedNetworkTypes = builder.allowedNetworkTypes;
        destinationFilePath = builder.destinationFilePath;
        downloadCallback = builder.downloadCallback;
    }

    public static final class Builder {
        private String url;
        private int retryTime;
        private long retryIntervalMillis;
        private long progressIntervalMillis;
        private Priority priority = Priority.NORMAL;
        private int allowedNetworkTypes;
        private String destinationFilePath;
        private DownloadCallback downloadCallback = new DownloadCallback() {
        };

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder retryTime(int retryTime) {
            this.retryTime = retryTime;
            return this;
        }

        public Builder retryInterval(long interval, TimeUnit unit) {
            this.retryIntervalMillis = unit.toMillis(interval);
            return this;
        }

        public Builder progressInterval(long interval, TimeUnit unit) {
            this.progressIntervalMillis = unit.toMillis(interval);
            return this;
        }

        public Builder priority(Priority priority) {
            this.priority = priority;
            return this;
        }

        /** 1: mobile, 2: wifi; 0 allows any network. */
        public Builder allowedNetworkTypes(int types) {
            this.allowedNetworkTypes = types;
            return this;
        }

        public Builder destinationFilePath(String path) {
            this.destinationFilePath = path;
            return this;
        }

        public Builder downloadCallback(DownloadCallback callback) {
            this.downloadCallback = callback;
            return this;
        }

        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}
