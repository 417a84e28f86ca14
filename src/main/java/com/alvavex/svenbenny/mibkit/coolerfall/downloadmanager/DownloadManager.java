package com.alvavex.svenbenny.mibkit.coolerfall.downloadmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads requests on a thread pool (highest priority first) into "destination.tmp", resuming and retrying,
 * and delivers the callbacks on the main thread.
 */
public final class DownloadManager {

    private final Context context;
    private final OkHttpDownloader downloader;
    private final Logger logger;
    private final ThreadPoolExecutor executor;
    private final Handler delivery = new Handler(Looper.getMainLooper());
    private final Map<Integer, DownloadRequest> requests = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    private DownloadManager(Builder builder) {
        context = builder.context.getApplicationContext();
        downloader = builder.downloader;
        logger = builder.logger;
        executor = new ThreadPoolExecutor(builder.threadPoolSize, builder.threadPoolSize, 0, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>());
    }

    public int add(DownloadRequest request) {
        request.id = ids.incrementAndGet();
        requests.put(request.id, request);
        executor.execute(new Job(request));
        return request.id;
    }

    public boolean isDownloading(int downloadId) {
        return requests.containsKey(downloadId);
    }

    public void cancel(int downloadId) {
        DownloadRequest request = requests.remove(downloadId);
        if (request != null) {
            request.canceled = true;
            if (request.call != null) {
                request.call.cancel();
            }
        }
    }

    private boolean networkAllowed(int types) {
        if (types == 0) {
            return true;
        }
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        return (types & (info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1)) != 0;
    }

    private final class Job implements Runnable, Comparable<Job> {
        private final DownloadRequest request;

        Job(DownloadRequest request) {
            this.request = request;
        }

        @Override
        public int compareTo(Job other) {
            int byPriority = other.request.priority.compareTo(request.priority);
            return byPriority != 0 ? byPriority : Integer.compare(request.id, other.request.id);
        }

        @Override
        public void run() {
            final DownloadRequest r = request;
            final File destination = new File(r.destinationFilePath);
            final File tmp = new File(r.destinationFilePath + ".tmp");
            for (int attempt = 0; ; attempt++) {
                try {
                    if (!networkAllowed(r.allowedNetworkTypes)) {
                        throw new IOException("network type not allowed");
                    }
                    download(r, tmp);
                    if (!tmp.renameTo(destination)) {
                        throw new IOException("cannot rename " + tmp);
                    }
                    requests.remove(r.id);
                    delivery.post(() -> r.downloadCallback.onSuccess(r.id, destination.getAbsolutePath()));
                    return;
                } catch (IOException e) {
                    if (r.canceled) {
                        tmp.delete();
                        return;
                    }
                    if (logger != null) {
                        logger.log("download " + r.id + " failed: " + e.getMessage());
                    }
                    if (attempt >= r.retryTime) {
                        requests.remove(r.id);
                        final int code = e instanceof HttpException ? ((HttpException) e).code : 0;
                        final String message = e.getMessage();
                        delivery.post(() -> r.downloadCallback.onFailure(r.id, code, message));
                        return;
                    }
                    delivery.post(() -> r.downloadCallback.onRetry(r.id));
                    try {
                        Thread.sleep(r.retryIntervalMillis);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
            }
        }

        private void download(final DownloadRequest r, File tmp) throws IOException {
            long written = tmp.length();
            r.call = downloader.newCall(r.url, written);
            if (r.canceled) {
                r.call.cancel();
            }
            try (Response response = r.call.execute()) {
                if (!response.isSuccessful()) {
                    throw new HttpException(response.code());
                }
                boolean append = response.code() == 206;
                if (!append) {
                    written = 0;
                }
                ResponseBody body = response.body();
                final long total = body.contentLength() < 0 ? -1 : written + body.contentLength();
                delivery.post(() -> r.downloadCallback.onStart(r.id, total));
                long lastProgress = 0;
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(tmp, append)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        written += n;
                        long now = System.currentTimeMillis();
                        if (now - lastProgress >= r.progressIntervalMillis) {
                            lastProgress = now;
                            final long progress = written;
                            delivery.post(() -> r.downloadCallback.onProgress(r.id, progress, total));
                        }
                    }
                }
            }
        }
    }

    private static final class HttpException extends IOException {
        final int code;

        HttpException(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    public static final class Builder {
        private Context context;
        private OkHttpDownloader downloader;
        private int threadPoolSize = 1;
        private Logger logger;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder downloader(OkHttpDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public Builder threadPoolSize(int size) {
            this.threadPoolSize = size;
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public DownloadManager build() {
            return new DownloadManager(this);
        }
    }
}
