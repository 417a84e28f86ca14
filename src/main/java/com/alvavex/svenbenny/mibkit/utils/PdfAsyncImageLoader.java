/*
 * Renders one page of a PDF file into a fixed-size bitmap on a background AsyncTask, keeps it in
 * one of two in-memory LRU caches, and shows it in an ImageView through Glide while hiding a
 * separate loader view. loadBitmap checks the cache first and only starts a BitmapWorkerTask on a
 * miss. The task is tied to its ImageView through an AsyncDrawable, so a later request for a
 * different file on the same view cancels it, and a finished task draws only if it is still the
 * view's current task. Every task started from one loader writes its result into the loader's
 * shared bitmap field.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.alvavex.svenbenny.mibkit.model.PdfBlock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class PdfAsyncImageLoader {

    private static final String LOG_TAG = PdfAsyncImageLoader.class.getSimpleName();

    private Context context;
    private int mImageWidth = 0;
    private int mImageHeight = 0;
    private PdfBlock pdfBlock;
    /**
     * Written by each BitmapWorkerTask of this loader and returned from doInBackground, so all
     * tasks of one loader share this one slot rather than each holding its own result.
     */
    private Bitmap bitmap;

    public PdfAsyncImageLoader(final int imageWidth, final int imageHeight, Context context, final PdfBlock pdfBlock) {
        this.context = context;
        this.mImageWidth = imageWidth;
        this.mImageHeight = imageHeight;
        this.pdfBlock = pdfBlock;
    }

    /**
     * Shared assets are cached under sharedAssetVerticalId and the rest under the File itself, and
     * the task caches under the same key later. A hit is shown at once on the calling thread; a
     * miss starts a task only when cancelPotentialWork finds no pending task for the same file on
     * this view.
     */
    public void loadBitmap(final File data, final ImageView imageView,
                           final ImageView loaderImageView, final String sharedAssetVerticalId,
                           boolean isSharedAsset) {

        Bitmap bitmap;

        if (isSharedAsset) {
            bitmap = PdfStringLruCacheSingleton.getInstance().getBitmapFromStringMemCache(sharedAssetVerticalId);
        } else
            bitmap = PdfFileLruCacheSingleton.getInstance().getBitmapFromFileMemCache(data);

        if (bitmap != null) {
            loaderImageView.setVisibility(View.GONE);
            // Disk caching is off because the bitmap already lives in memory; thumbnail(0.25f)
            // lets Glide show a quarter-size version first.
            Glide.with(this.context)
                    .load(bitmap)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(false))
                    .thumbnail(0.25f)
                    .into(imageView);
        } else if (cancelPotentialWork(data, imageView)) {
            // The AsyncDrawable goes into the view before execute() so that a later loadBitmap on
            // this view, and this task's own onPostExecute, can find the task through the view.
            final BitmapWorkerTask task = new BitmapWorkerTask(data, imageView, loaderImageView, sharedAssetVerticalId,
                    isSharedAsset);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(task);

            imageView.setImageDrawable(asyncDrawable);
            task.execute();
        }
    }

    /**
     * Returns false when the view's current task already loads an equal file, so no duplicate task
     * starts; otherwise it cancels any task for a different (or null) file and returns true. The
     * check compares only files, even when the request is for a shared asset.
     */
    public static boolean cancelPotentialWork(File data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final File bitmapData = bitmapWorkerTask.mData;
            if (bitmapData == null || !bitmapData.equals(data)) {
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Yields null when the view is null, holds any other drawable, or the task has already been
     * garbage-collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.bitmapWorkerTaskReference.get();
            }
        }

        return null;
    }

    /**
     * Inner class so it can read the loader's size, page block, context and shared bitmap field.
     */
    public class BitmapWorkerTask extends AsyncTask<File, Void, Bitmap> {
        public File mData = null;
        public ImageView mLoaderImage = null;
        /**
         * Weak so a pending render does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> imageViewReference;
        private boolean mIsSharedAsset = false;
        private String mSharedAssetVerticalId = null;

        public BitmapWorkerTask(File data, ImageView imageView,
                                ImageView loaderImage, String sharedAssetVerticalId,
                                boolean isSharedAsset) {
            mData = data;
            imageViewReference = new WeakReference<ImageView>(imageView);
            mLoaderImage = loaderImage;
            mIsSharedAsset = isSharedAsset;
            mSharedAssetVerticalId = sharedAssetVerticalId;
        }

        @Override
        protected Bitmap doInBackground(File... params) {
            try {
                // PdfRenderer exists only from API 21, so on older devices nothing is rendered
                // here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ParcelFileDescriptor parcelFileDescriptor =
                            ParcelFileDescriptor.open(mData, ParcelFileDescriptor.MODE_READ_ONLY);
                    PdfRenderer renderer = new PdfRenderer(parcelFileDescriptor);

                    final PdfRenderer.Page page;
                    // Page numbers 0 and 1 both open the first page; any other number n opens
                    // index n - 1, so page number 3 opens index 2.
                    if (pdfBlock.getPageNumber() == 0)
                        page = renderer.openPage(0);
                    else
                        page = renderer.openPage(pdfBlock.getPageNumber() - 1);

                    // A 800 x 600 target uses ARGB_8888 at 4 bytes per pixel, 1,920,000 bytes;
                    // with no clip and no transform the whole page is scaled to fit this bitmap.
                    bitmap = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);

                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    page.close();
                    renderer.close();
                }

            } catch (FileNotFoundException e) {
                // Every listed failure is only logged and execution falls through to the caching
                // step below.
                LogUtils.e(LOG_TAG, e.getMessage());
            } catch (IOException e) {
                LogUtils.e(LOG_TAG, e.getMessage());
            } catch (OutOfMemoryError e) {
                LogUtils.e(LOG_TAG, e.getMessage());
            } catch (IllegalStateException e) {
                LogUtils.e(LOG_TAG, e.getMessage());
            } catch (IllegalArgumentException e) {
                LogUtils.e(LOG_TAG, e.getMessage());
            }

            // Caching happens here on the background thread, under the same key loadBitmap looks
            // up.
            if (bitmap != null) {
                if (mIsSharedAsset) {
                    PdfStringLruCacheSingleton.getInstance().addBitmapToStringMemoryCache(mSharedAssetVerticalId, bitmap);
                } else
                    PdfFileLruCacheSingleton.getInstance().addBitmapToFileMemoryCache(mData, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // A cancelled task still reaches this point, so its result is dropped here.
            if (isCancelled()) {
                bitmap = null;
            }

            // Null when the view is gone or now holds another task's AsyncDrawable, which stops a
            // slow old task from overwriting a newer image.
            ImageView imageView = getAttachedImageView();

            if (bitmap != null && imageView != null) {
                mLoaderImage.setVisibility(View.GONE);
                Glide.with(context)
                        .load(bitmap)
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(false))
                        .thumbnail(0.25f)
                        .into(imageView);
            }
        }

        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            if (this == bitmapWorkerTask) {
                return imageView;
            }

            return null;
        }
    }

    /**
     * A BitmapDrawable with no bitmap, used only as a marker in the view that points weakly back
     * to its task.
     */
    static final class AsyncDrawable extends BitmapDrawable {
        final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(BitmapWorkerTask bitmapWorkerTask) {
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }
    }
}
