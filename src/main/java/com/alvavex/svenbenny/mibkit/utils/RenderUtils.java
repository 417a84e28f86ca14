package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.model.Block;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Static helpers for placing issue blocks, snapshotting views, setting up the shared image loader
 * and scaling an issue to the display.
 */
public class RenderUtils {

    /**
     * Turns a block's pinning and margins into FrameLayout params. A null block gives null, and
     * border must be non-null when a pinning mode is set. A nonzero pinning value outside the
     * listed cases leaves that offset and size at 0.
     */
    public static FrameLayout.LayoutParams getCalculatedLayoutParams(Block block, IssueBorder border) {
        if (block == null) {
            return null;
        }

        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;

        // Horizontal pinning modes: 1, 2, 3
        if (block.getPinning() != 0) {
            switch (block.getPinning()) {
                case 1:
                    // Example: margin left 10, border width 5, width 200 gives x = 15, w = 190.
                    x = block.getMarginLeft() + border.mBorderWidth;
                    w = block.getWidth() - block.getMarginLeft();
                    break;
                case 2:
                    x = block.getMarginLeft();
                    w = block.getWidth() - block.getMarginLeft();
                    break;
                case 3:
                    x = border.mIssueHeight - border.mBorderWidth - block.getWidth();
                    w = block.getWidth() - (block.getMarginRight());
                    break;
            }
        } else {
            w = block.getWidth();
        }

        // Vertical pinning modes: 5, 6, 7
        if (block.getVerticalPinning() != 0) {
            switch (block.getVerticalPinning()) {
                case 5:
                    y = block.getMarginTop() + border.mBorderHeight;
                    h = block.getHeight() - block.getMarginTop();
                    break;
                case 6:
                    y = block.getMarginTop();
                    h = block.getHeight() - block.getMarginTop();
                    break;
                case 7:
                    y = border.mIssueHeight - border.mBorderHeight - block.getHeight();
                    h = block.getHeight() - block.getMarginBottom();
                    break;
            }
        } else {
            h = block.getHeight();
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        // Only left and top margins are set, so x and y are offsets from the parent's top-left
        // corner.
        lp.setMargins(x, y, 0, 0);

        return lp;
    }

    /**
     * Draws v into a new ARGB_8888 bitmap at its measured size. v must already be measured,
     * because a zero width or height makes createBitmap throw. It also lays v out at (0, 0).
     */
    public static Bitmap loadBitmapFromView(View v) {
        Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.draw(c);
        return b;
    }

    /**
     * Used for view interactions to get view ids
     * @param string to be converted to a valid hashcode
     * @return positive hashcode
     */
    public static int getValidHashIdFromString(String string) {
        // A null string throws NullPointerException here.
        int id = string.hashCode();
        if (id < 0) {
            // Negating means hashes that differ only in sign map to the same id.
            id *= -1;
        }

        return id;
    }

    public static void initRenderer(Context context) {
        RenderUtils.initRenderer(context, null);
    }

    /**
     * Sets up the ImageLoader singleton once. Later calls return at once and ignore their user
     * agent.
     */
    public static void initRenderer(Context context, String mCustomUserAgent) {
        if (ImageLoader.getInstance().isInited()) return;

        // A tenth of the max heap, e.g. 256 MB max gives about 25.6 MB for the LRU memory cache.
        final int availableMemory = (int) (Runtime.getRuntime().maxMemory() / 10);

        DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .displayer(new FadeInBitmapDisplayer(250));

        ImageLoaderConfiguration config;
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(context);

        configBuilder.defaultDisplayImageOptions(imageOptionsBuilder.build());
        configBuilder.memoryCache(new LruMemoryCache(availableMemory));
        final String cacheDir;
        // App-specific external storage is used when mounted, otherwise the internal files dir.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/cache/img/";
        } else {
            cacheDir = context.getFilesDir() + "/cache/img/";
        }

        if (!TextUtils.isEmpty(cacheDir)) {
            try {
                // 20 * 1024 * 1024 = 20,971,520 and 20 * 60 * 1000 = 1,200,000 ms (20 minutes). If
                // creation throws, the build goes ahead without this disk cache.
                configBuilder.diskCache(new MIBKitLimitedDiscCache(context, new File(cacheDir), 20 * 1024 * 1024, 20 * 60 * 1000L));
            } catch (IOException e) {
                LogUtils.e("RenderUtils", "Unable to create MIBKitLimitedDiscCache", e);
            }
        }

        // LIFO makes the most recently requested images load first.
        configBuilder.tasksProcessingOrder(QueueProcessingType.LIFO);

        // With no user agent, the library's default downloader is kept.
        if (mCustomUserAgent != null) {
            CustomImageDownloader imageDownloader = new CustomImageDownloader(context);
            imageDownloader.mUserAgent = mCustomUserAgent;
            configBuilder.imageDownloader(imageDownloader);
        }

        config = configBuilder.build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * Calculates the ideal scale factor for the given issue size
     * @param dM DisplayMetrics of the display. Must be calculated with target density information, otherwise
     *           display density will be applied in the factor.
     * @param issueSize size of the issue as defined in the magazine definition
     * @return ideal scale factor
     */
    public static float calcScaleFactor(DisplayMetrics dM, IssueSize issueSize) {
        float calculatedScaleFactor;
        float displayWidth;
        float displayHeight;

        displayWidth = dM.widthPixels<dM.heightPixels?dM.widthPixels:dM.heightPixels;
        displayHeight = dM.widthPixels>dM.heightPixels?dM.widthPixels:dM.heightPixels;

        final float widthFactor = (displayWidth / issueSize.mIssueWidth);
        final float heightFactor = (displayHeight / issueSize.mIssueHeight);
        calculatedScaleFactor = widthFactor < heightFactor?widthFactor:heightFactor;

        if (0.99f < calculatedScaleFactor && calculatedScaleFactor < 1.01f) {
            calculatedScaleFactor = 1;
        }
        return calculatedScaleFactor;
    }

    /**
     * Calculates the ideal scale factor for the given issue size
     * @param displayWidth width of the display. Must be calculated with target density information, otherwise
     *           display density will be applied in the factor.
     * @param displayHeight height of the display. Must be calculated with target density information, otherwise
     *           display density will be applied in the factor.
     * @param issueWidth width of the issue as defined in the magazine definition
     * @param issueHeight height of the issue as defined in the magazine definition
     * @return ideal scale factor
     */
    public static float calcScaleFactor(final int displayWidth, final int displayHeight, final int issueWidth, final int issueHeight) {
        float calculatedScaleFactor;

        float dWidth;
        float dHeight;

        dWidth = (float) Math.min(displayWidth, displayHeight);
        dHeight = (float) Math.max(displayWidth, displayHeight);

        final float widthFactor = (dWidth / issueWidth);
        final float heightFactor = (dHeight / issueHeight);
        calculatedScaleFactor = widthFactor < heightFactor ? widthFactor : heightFactor;

        if (0.99f < calculatedScaleFactor && calculatedScaleFactor < 1.01f) {
            calculatedScaleFactor = 1f;
        }
        return calculatedScaleFactor;
    }

    public static class CustomImageDownloader extends BaseImageDownloader {

        String mUserAgent;

        public CustomImageDownloader(Context context) {
            super(context);
        }

        @Override
        protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
            HttpURLConnection connection = super.createConnection(url, extra);
            if (mUserAgent != null) connection.setRequestProperty("User-Agent", mUserAgent);
            return connection;
        }
    }
}
