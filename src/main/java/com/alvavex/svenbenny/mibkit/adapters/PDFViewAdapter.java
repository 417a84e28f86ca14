/*
 * Shows the pages of one PDF in a ViewPager, where each page is a PNG file named by its zero-based
 * index inside the filePath directory, with filePath/thumbnails/<index> as a low-resolution
 * fallback. When a PdfRenderer is supplied and fewer pages exist on disk than it reports, the
 * constructor starts DownloadPdfPages. That task renders the missing pages on a background thread,
 * writes them into the same directory and asks the pager to refresh when the page last built by
 * instantiateItem appears. Each page also has a bookmark toggle backed by FavoriteCallbacks and a
 * long press that shows or hides the scrubber RecyclerView.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.events.LongPressEvent;
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks;
import com.alvavex.svenbenny.mibkit.views.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class PDFViewAdapter extends PagerAdapter {

    static String TAG = PDFViewAdapter.class.getSimpleName();
    /**
     * Position of the most recently instantiated page, as a string. ViewPager also builds
     * neighbouring pages, so this is not always the visible one. onProgressUpdate compares
     * rendered indexes against it.
     */
    public String pageId = "0";
    public String filePath;
    public String fileName;
    private View mCurrentView;
    private Context context;
    private LayoutInflater layoutInflater;
    private DownloadPdfPages downloadPdfPages;
    /**
     * Listing taken once at construction. Its length minus two is used as the number of pages
     * already rendered, and rendering resumes at that index.
     */
    private File[] pdfImages;
    private RecyclerView scrubberView;
    private FavoriteCallbacks mFavoriteCallbacks;
    /**
     * The renderer, page and descriptor are supplied by the caller and closed by DownloadPdfPages
     * when it completes.
     */
    private PdfRenderer.Page mCurrentPage;
    private PdfRenderer mPdfRenderer;
    private ParcelFileDescriptor mFileDescriptor;
    private DisplayImageOptions opts;
    private int pageCounts;

    public PDFViewAdapter(Context context, String filePath, RecyclerView scrubberView, String fileName,
                          FavoriteCallbacks favoriteCallbacks, PdfRenderer pdfRenderer,
                          PdfRenderer.Page currentPage, ParcelFileDescriptor parcelFileDescriptor) {
        this.context = context;
        this.filePath = filePath;
        this.scrubberView = scrubberView;
        this.fileName = fileName;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // filePath must be an existing directory, because listFiles returns null otherwise and the
        // length reads below would throw.
        pdfImages = new File(filePath).listFiles();

        mFavoriteCallbacks = favoriteCallbacks;
        mPdfRenderer = pdfRenderer;
        mCurrentPage = currentPage;
        mFileDescriptor = parcelFileDescriptor;

        // Cleared so page paths such as filePath/0 are decoded again from disk instead of served
        // from an earlier cached copy.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();

        // NONE_SAFE keeps the full-resolution page, scaling down only when the bitmap is too large
        // to display.
        opts = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.NONE_SAFE)
                .build();

        if (pdfRenderer != null) {

            // Example: 12 entries on disk count as 10 pages. With a 15-page renderer, 10 < 15, so
            // pages 10 to 14 get rendered. If there are more files than renderer pages, nothing is
            // started.
            if (pdfImages.length - 2 != pdfRenderer.getPageCount()) {
                if (pdfImages.length - 2 < pdfRenderer.getPageCount()) {
                    downloadPdfPages = new DownloadPdfPages();
                    downloadPdfPages.execute();
                }
            }
            // With a renderer, the pager exposes every page at once, including ones not yet
            // rendered; those show a thumbnail until their file exists.
            pageCounts = pdfRenderer.getPageCount();
        } else {
            // Without a renderer, only pages already on disk are exposed.
            pageCounts = pdfImages.length - 2;
        }
    }

    @Override
    public int getCount() {
        return pageCounts;
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes notifyDataSetChanged rebuild every page, so a page shown as a thumbnail is
        // reloaded once its full image has been written.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        mCurrentView = (View) object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View itemView = layoutInflater.inflate(R.layout.pdf_item, container, false);

        final TouchImageView touchImageView = (TouchImageView) itemView.findViewById(R.id.pdf_img);
        touchImageView.setTag(position);

        final ImageView bookmarkIcon = (ImageView) itemView.findViewById(R.id.pdf_bookmark_icon);
        bookmarkIcon.setTag(position);

        final LinearLayout progressView = (LinearLayout) itemView.findViewById(R.id.progress_download_view);
        TextView progressText = (TextView) itemView.findViewById(R.id.pdf_item_progress_txt);
        pageId = String.valueOf(position);

        // The tag was just set to position, so this equals position.
        int bookMarkPosition = (int) bookmarkIcon.getTag();

        if (mFavoriteCallbacks != null && mFavoriteCallbacks.isVerticalFavorite(filePath,
                String.valueOf(bookMarkPosition))) {
            bookmarkIcon.setAlpha(1.0f);
        } else {
            bookmarkIcon.setAlpha(0.0f);
        }

        int tag = (int) touchImageView.getTag();
        File currentImage = new File(filePath + "/" + tag);

        // A missing file means the page has not been rendered yet.
        if (currentImage.exists()) {

            progressText.setText("Loading ...");

            ImageLoader.getInstance().displayImage("file://" + filePath + "/" + tag, touchImageView, opts, new
                    SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            progressView.setVisibility(View.VISIBLE);
                        }

                        // If the full image cannot be decoded, the thumbnail of the same index is
                        // shown instead.
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            ImageLoader.getInstance().displayImage("file://" + filePath + "/thumbnails/" + position,
                                    touchImageView);
                            progressView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            progressView.setVisibility(View.GONE);
                        }

                    });
        } else {
            // The progress view stays visible until a refresh rebuilds this page after its file is
            // written.
            progressText.setText("Downloading ...");
            progressView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage("file://" + filePath + "/thumbnails/" + position,
                    touchImageView);
        }

        bookmarkIcon.setOnClickListener(view -> {
            if (mFavoriteCallbacks == null) return;
            // The icon's alpha is the bookmark state: 0 means not bookmarked, 1 means bookmarked.
            if (bookmarkIcon.getAlpha() == 0.0f) {
                // Position is zero-based, so the first page is titled "<name>, page 0".
                String title = fileName +
                        ", page " + position;

                mFavoriteCallbacks.onFavoriteAdded(filePath, String.valueOf(position), title, position,
                        2, "pdf", true, false);

                bookmarkIcon.setAlpha(1.0f);
            } else {
                mFavoriteCallbacks.onFavoriteRemoved(filePath, String.valueOf(position));
                bookmarkIcon.setAlpha(0.0f);
            }
        });

        touchImageView.setOnLongClickListener(view -> {

            if (scrubberView.getVisibility() == View.VISIBLE) {
                Animation slideDown = AnimationUtils.loadAnimation(context, R.anim.slide_down);
                scrubberView.startAnimation(slideDown);
                scrubberView.setVisibility(View.GONE);
            } else {
                scrubberView.setVisibility(View.VISIBLE);
                Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.slide_up);
                scrubberView.startAnimation(slideUp);
            }

            LongPressEvent event = new LongPressEvent();
            event.isPdfImageLongPress = true;
            EventBus.getDefault().post(event);
            // Returning false leaves the long click unconsumed.
            return false;
        });

        container.addView(itemView, 0);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The root of pdf_item must be a RelativeLayout or this cast throws.
        container.removeView((RelativeLayout) object);
    }

    public void destroy() {
        if (downloadPdfPages != null) {
            // cancel(true) interrupts the worker thread, and the loop stops before the next page.
            // After cancelling, onCancelled runs instead of onPostExecute, so the closing and
            // deletion there are skipped.
            downloadPdfPages.cancel(true);
        }
    }

    public class DownloadPdfPages extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            Bitmap bitmap;
            // Starts at the first index missing on disk, the same listing-minus-two count the
            // constructor used.
            for (int i = pdfImages.length - 2; i < mPdfRenderer.getPageCount(); i++) {
                if (isCancelled()) break;
                mCurrentPage = mPdfRenderer.openPage(i);
                try {
                    // PDF page sizes are in points at 72 per inch, so this scales to screen
                    // density. Example: a 612×792 page at 480 dpi gives 4080×5280 pixels.
                    bitmap = Bitmap.createBitmap(mCurrentPage.getWidth() * context.getResources().getDisplayMetrics
                            ().densityDpi / 72, mCurrentPage.getHeight() * context.getResources
                            ().getDisplayMetrics().densityDpi / 72, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    // On OutOfMemoryError it retries at one pixel per point. A second failure is
                    // not caught.
                    System.gc();
                    bitmap = Bitmap.createBitmap(mCurrentPage.getWidth(), mCurrentPage.getHeight(),
                            Bitmap.Config.ARGB_8888);
                }

                mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // Written under the index name that instantiateItem checks with exists().
                File outFile = new File(filePath + "/" + i);
                FileOutputStream out;
                try {
                    out = new FileOutputStream(outFile);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (FileNotFoundException e) {
                    // A write failure ends the whole task with false, and onPostExecute then keeps
                    // filePath/data.
                    return false;
                } catch (IOException e) {
                    return false;
                }
                // Published only after the file has been written and closed, so a refresh always
                // finds a complete PNG.
                publishProgress(i);
                mCurrentPage.close();
            }
            return true;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Only a refresh of the most recently instantiated page triggers a pager update, which
            // avoids rebuilding all pages after every render.
            if (values[0].equals(Integer.valueOf(pageId))) {
                notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            try {
                // Closes the shared renderer and descriptor, so the renderer cannot be used again
                // after the task ends.
                mPdfRenderer.close();
                mFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The data file is deleted only when every missing page was written.
            if (aBoolean) FileUtils.deleteQuietly(new File(filePath + "/data"));
        }
    }
}
