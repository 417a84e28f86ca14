/*
 * Renders the pages of a PDF file to PNG images with Android's PdfRenderer. The constructor opens
 * the file read-only; if that fails, the error is printed, the renderer stays null and unZipPDF
 * does nothing. unZipPDF writes up to the first four pages at screen density into folderLocation,
 * then every page as a smaller image into folderLocation/thumbnails. It finally closes the
 * renderer and descriptor, so it can run only once per instance; destroy closes the same two
 * resources.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class PDFContentUnziper {
    ParcelFileDescriptor mFileDescriptor;
    private PdfRenderer mPdfRenderer;
    PdfRenderer.Page mCurrentPage = null;

    private Context context;

    public PDFContentUnziper(String filePath, Context context) {
        // If there is a file on the device to render, obtain a parcel file descriptor
        // for it.
        try {
            openRenderer(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.context = context;
    }

    public void unZipPDF(String folderLocation) {
        if (mPdfRenderer == null) {
            return;
        }
        // Renders the smaller of 4 and the page count, so a two-page PDF gives 2.
        int pageLimit = 4;
        if (mPdfRenderer.getPageCount() < pageLimit) {
            pageLimit = mPdfRenderer.getPageCount();
        }
        for (int i = 0; i < pageLimit; i++) {
            mCurrentPage = mPdfRenderer.openPage(i);
            // Create a new bitmap and render the current page into it. If the app
            // wants to display the bitmap it should call
            // Bitmap.eraseColor(Color.WHITE) to make the background opaque,
            // since page rendering only clears the alpha channel.

            Bitmap bitmap= null;
            try {
                // Page sizes are in points of 1/72 inch, so multiplying by densityDpi/72 gives
                // screen pixels: a 612-point width at 320 dpi becomes 2720 pixels. If that bitmap
                // cannot be allocated, the plain point size is used instead.
                bitmap = Bitmap.createBitmap(mCurrentPage.getWidth() * context.getResources().getDisplayMetrics().densityDpi / 72, mCurrentPage.getHeight() * context.getResources().getDisplayMetrics().densityDpi / 72, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                System.gc();
                bitmap = Bitmap.createBitmap(mCurrentPage.getWidth(), mCurrentPage.getHeight(),Bitmap.Config.ARGB_8888);
            }

            mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            // Each image is named by its page index with no extension, for example
            // folderLocation/0.
            File f = new File(folderLocation + "/" + i);
            try {
                FileOutputStream fos = new FileOutputStream(f);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100 , fos);
                fos.close();
            } catch (IOException e) {
            }
            // PdfRenderer allows only one open page at a time, so each page is closed before the
            // next is opened.
            mCurrentPage.close();
        }

        File thumbnailDirectory = new File(folderLocation, "thumbnails");
        if (!thumbnailDirectory.exists()) {
            try {
                FileUtils.forceMkdir(new File(folderLocation, "thumbnails"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        for (int i=0; i < mPdfRenderer.getPageCount(); i++) {
            mCurrentPage = mPdfRenderer.openPage(i);
            // Thumbnails are 100 pixels smaller than the page's point size in each dimension, so
            // 612 by 792 gives 512 by 692, and the page is scaled to fill that bitmap.
            Bitmap thumbnailBitmap = Bitmap.createBitmap(mCurrentPage.getWidth()-100, mCurrentPage.getHeight()-100,Bitmap.Config.ARGB_8888);
            mCurrentPage.render(thumbnailBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            File thumbnailFile = new File(thumbnailDirectory.getPath() + "/" + i);
            try {
                FileOutputStream fos = new FileOutputStream(thumbnailFile);
                thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (IOException e) {
            }
            mCurrentPage.close();
        }
        try {
            mPdfRenderer.close();
            mFileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up a {@link PdfRenderer} and related resources.
     */
    private void openRenderer(String filePath) throws IOException {
        File file = new File(filePath);
        mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // And create a PdfRenderer
        if (mFileDescriptor != null) {
            mPdfRenderer = new PdfRenderer(mFileDescriptor);
        }
    }

    public void destroy() {
        try {
            mPdfRenderer.close();
            mFileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
