/*
 * Supplies thumbnail views for a Gallery scrubber, one per entry in the issue's vertical list,
 * optionally in reverse order. For each position, getView builds a file path from the issue's MIB
 * path, the vertical's link and the current screen orientation, passes it through MIBUtils, and
 * decodes the image from disk. The image may be cropped for compact verticals and combined with a
 * PNG overlay linked to the vertical before Glide shows it in the ImageView. When decoding fails,
 * a text placeholder is shown instead, and every returned view gets the same fixed gallery size.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.utils.MIBUtils;

import java.io.File;

/**
 * Adapter backed by one MIBIssue; both the count and the mapping from position to vertical come
 * from its vertical list.
 */
public class ScrubberAdapter extends BaseAdapter {

    private static final String LOG_TAG = ScrubberAdapter.class.getSimpleName();
    /**
     * Suffixes appended to a link to name its thumbnail file: the _stwt pair is for portrait and
     * the _stlwt pair for landscape, with JPG for verticals and PNG for overlays.
     */
    private static final String PORTRAIT_SUFFIX		= "_stwt_00.jpg";
    private static final String PORTRAIT_SUFFIX_PNG = "_stwt_00.png";
    private static final String LANDSCAPE_SUFFIX	= "_stlwt_00.jpg";
    private static final String LANDSCAPE_SUFFIX_PNG 	= "_stlwt_00.png";

    /**
     * Built once from the dimension resources and applied to every view getView returns, so each
     * cell has the same preview size.
     */
    private Gallery.LayoutParams mLayoutParams;

    private MIBIssue mMibIssue;

    private int mHeight;
    private int mWidth;

    /**
     * When true, position 0 maps to the last vertical, so the scrubber runs from the end of the
     * issue.
     */
    private boolean mReadMibBackwards;

    public ScrubberAdapter(Resources res, MIBIssue mibIssue, boolean readMibBackwards) {
        // getDimension returns a float pixel size, and the cast drops any fraction.
        mHeight = (int) res.getDimension(R.dimen.default_scrubber_preview_height);
        mWidth = (int) res.getDimension(R.dimen.default_scrubber_preview_width);

        mLayoutParams = new Gallery.LayoutParams(mWidth, mHeight);

        mMibIssue = mibIssue;

        mReadMibBackwards = readMibBackwards;
    }

    @Override
    public int getCount() {
        return mMibIssue.getVerticalList().size();
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed; entries are identified by position, which getItemId returns
        // unchanged.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // Reuses a recycled cell when the Gallery offers one; inflating with a null parent gives
        // the row no gallery params, which is why fixed params are set before returning.
        if (convertView == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.scrubber_thumbnail, null);
        } else {
            view = convertView;
        }

        ImageView thumbnail = (ImageView) view.findViewById(R.id.scrubber_thumbnail);
        TextView noThumbnail = (TextView) view.findViewById(R.id.scrubber_no_thumbnail_text);

        Context context = view.getContext();
        // Read on every call, so after a rotation the next bound cell picks the thumbnail file for
        // the new orientation.
        final int orientation = context.getResources().getConfiguration().orientation;

        String mibPath = mMibIssue.getMIBPath();
        String link;
        if(mReadMibBackwards) {
            // Mirrors the position: with 10 verticals, position 0 reads index 9 and position 9
            // reads index 0.
            int index = mMibIssue.getVerticalList().size() - 1 - position;
            link = mMibIssue.getVerticalList().get(index).getLink();
        } else {
            link = mMibIssue.getVerticalList().get(position).getLink();
        }

        String dataSrc = "";
        String x = "";
        Bitmap bitmap = null;
        // The path takes the form MIB path/verticals/link/thumbnails/link plus a suffix chosen by
        // orientation.
        String thumbnailSrc = mibPath + File.separator + "verticals" + File.separator + link;
        if (orientation == Configuration.ORIENTATION_PORTRAIT){
            thumbnailSrc += File.separator + "thumbnails" + File.separator + link + PORTRAIT_SUFFIX;
        } else {
            thumbnailSrc += File.separator + "thumbnails" + File.separator + link + LANDSCAPE_SUFFIX;
        }

        x = MIBUtils.getAtX(mMibIssue.getDevice(), mMibIssue.getVersion());

        // The issue's device and version yield a value that MIBUtils uses to rewrite the path; the
        // same value is reused for the overlay path below.
        dataSrc = MIBUtils.getCorrectImagePath(thumbnailSrc,x);

        File file = new File(dataSrc);
        // If the rewritten path does not exist, thumbnailValidate derives another path and that
        // one is decoded; a failed decode leaves bitmap null and leads to the placeholder branch.
        if (file.exists()) {
            bitmap = BitmapFactory.decodeFile(dataSrc);
        } else {
            String dataSrc2 = MIBUtils.thumbnailValidate(dataSrc, 4);
            bitmap = BitmapFactory.decodeFile(dataSrc2);
        }

        if (bitmap != null) {
            noThumbnail.setVisibility(View.GONE);
            thumbnail.setVisibility(View.VISIBLE);
            int overFlowWidth = 0;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Cropping applies only to compact verticals where integer division makes width/height
            // equal 1, which holds for any ratio from 1 up to just under 2. Half of the width
            // beyond the issue's aspect is trimmed from each side. Example: a 400x400 image in a
            // 768x1024 issue gives crop 0.75, newWidth 300 and overFlowWidth 50. Otherwise
            // overFlowWidth stays 0 and the rectangles below cover the whole image.
            if (mMibIssue.isVerticalsCompact() && width/height == 1 ) {
                float crop = (float) mMibIssue.getIssueWidth() / mMibIssue.getIssueHeight();
                float newWidth = width * crop;
                overFlowWidth = (int) ((int) (width - newWidth) * .5F);
            }

            if(mMibIssue.getOverlay() != null && mMibIssue.getOverlay().size() > 0) {
                // find the overlay linked to this vertical, if any
                String overlayLink = null;
                // Linear search for the first overlay whose id equals the vertical's overlay
                // reference. When reading backwards, the vertical index is mirrored just as it was
                // for the link.
                for (int i = 0; i < mMibIssue.getOverlay().size(); i++) {
                    if (mReadMibBackwards) {
                        int index = mMibIssue.getVerticalList().size() - 1 - position;
                        if (mMibIssue.getVerticalList().get(index).getOverlay() != null) {
                            if (mMibIssue.getVerticalList().get(index).getOverlay().equals(mMibIssue.getOverlay().get(i).getId())) {
                                overlayLink = mMibIssue.getOverlay().get(i).getLink();
                                break;
                            }
                        }
                    } else if (mMibIssue.getVerticalList().get(position).getOverlay() != null) {
                        if (mMibIssue.getVerticalList().get(position).getOverlay().equals(mMibIssue.getOverlay().get(i).getId())) {
                            overlayLink = mMibIssue.getOverlay().get(i).getLink();
                            break;
                        }
                    }
                }
                if(overlayLink == null) {
                    //just "adapt" and load image...
                    if(mMibIssue.isVerticalsCompact() && bitmap != null){
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();
                        // Copies only the band between overFlowWidth and width minus overFlowWidth
                        // into a new bitmap of the same size and config; the side strips are left
                        // as created, with nothing drawn on them.
                        Rect croppedSrc = new Rect(overFlowWidth, 0, width - overFlowWidth, height);
                        Bitmap croppedBitmap = Bitmap.createBitmap(width, height, bitmap.getConfig());
                        Canvas c = new Canvas(croppedBitmap);
                        c.drawBitmap(bitmap, croppedSrc, croppedSrc, null);
                        bitmap = croppedBitmap;
                    }
                    // Glide loads the in-memory bitmap with disk caching off and memory caching
                    // kept, and first shows a request at a quarter of the size.
                    Glide.with(context)
                            .load(bitmap)
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(false)).thumbnail(0.25F).into(thumbnail);
                } else { //we have an overlay...
                    // The overlay thumbnail follows the same folder pattern but uses the overlay's
                    // link and the PNG suffix, then goes through the same path rewriting and
                    // fallback as the base image.
                    String overlaySrc = mMibIssue.getMIBPath() + File.separator + "verticals";
                    overlaySrc += File.separator + overlayLink + File.separator + "thumbnails" + File.separator;
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        overlaySrc += overlayLink + PORTRAIT_SUFFIX_PNG;
                    } else {
                        overlaySrc += overlayLink + LANDSCAPE_SUFFIX_PNG;
                    }
                    overlaySrc = MIBUtils.getCorrectImagePath(overlaySrc, x);

                    Bitmap overlayBitmap = null;
                    File overlayFile = new File(overlaySrc);
                    if(overlayFile.exists()){
                        overlayBitmap = BitmapFactory.decodeFile(overlaySrc);
                    } else {
                        String overlaySrc2 = MIBUtils.thumbnailValidate(overlaySrc, 4);
                        overlayBitmap = BitmapFactory.decodeFile(overlaySrc2);
                    }

                    // Compositing needs both images; if the overlay did not decode, this branch
                    // loads nothing into the thumbnail.
                    if(bitmap != null && overlayBitmap != null){
                        // The canvas takes the larger value of each dimension so that neither
                        // image's size clips the other. The base image is drawn first and the
                        // overlay on top, both through the same cropped rectangle.
                        int w = Math.max(bitmap.getWidth(), overlayBitmap.getWidth());
                        int h = Math.max(bitmap.getHeight(), overlayBitmap.getHeight());

                        Rect croppedSrc = new Rect(overFlowWidth, 0, w - overFlowWidth, h);
                        // Takes the overlay's config, so the composite uses the overlay's pixel
                        // format.
                        Bitmap croppedBitmap = Bitmap.createBitmap(w, h, overlayBitmap.getConfig());
                        Canvas c = new Canvas(croppedBitmap);
                        c.drawBitmap(bitmap, croppedSrc, croppedSrc, null);
                        c.drawBitmap(overlayBitmap, croppedSrc, croppedSrc, null);

                        Glide.with(context)
                                .load(croppedBitmap)
                                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .skipMemoryCache(false)).thumbnail(0.25F).into(thumbnail);
                    }
                }
            } else { //no overlay, adapt and load iamge...
                // The same cropping as in the no-match case above, used here when the issue has no
                // overlays at all.
                if(mMibIssue.isVerticalsCompact() && bitmap != null){
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                    Rect croppedSrc = new Rect(overFlowWidth, 0, width - overFlowWidth, height);
                    Bitmap croppedBitmap = Bitmap.createBitmap(width, height, bitmap.getConfig());
                    Canvas c = new Canvas(croppedBitmap);
                    c.drawBitmap(bitmap, croppedSrc, croppedSrc, null);
                    bitmap = croppedBitmap;
                }
                Glide.with(context)
                        .load(bitmap)
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(false)).thumbnail(0.25F).into(thumbnail);
            }

        } else {
            // The placeholder text replaces the image when no thumbnail file could be decoded.
            thumbnail.setVisibility(View.GONE);
            noThumbnail.setVisibility(View.VISIBLE);
        }

        view.setLayoutParams(mLayoutParams);

        return view;
    }

}
