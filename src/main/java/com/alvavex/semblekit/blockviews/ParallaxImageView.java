/*
 * Shows a block's image inside the block and moves it vertically at a different rate from the page
 * scroll. Each constructor builds a center-cropped image view, reads only the pixel size of the
 * file named by the block's image name under the given directory, and has Picasso load either that
 * file or a given string source. layoutView sizes the image to the block width at the file's
 * aspect ratio and records the page height. scrollPositionChanged then re-places the image through
 * calculateImagePositon, which needs that size, the page height and the block rect already set.
 */
package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvavex.semblekit.model.blocks.ParallaxBlock;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ParallaxImageView extends BlockView {
    private final ParallaxBlock mParallaxblock;
    /**
     * Height of the visible page, taken from the point passed to layoutView; it stays 0 until
     * layoutView runs.
     */
    private int mPageHeight;
    private final ImageView mImageView;
    /**
     * Pixel size read from the image file header; in the first constructor both stay 0 when the
     * file does not exist.
     */
    private int mImgWidth;
    private int mImgHeight;

    public ParallaxImageView(Context context, ParallaxBlock parallaxBlock, File file) {
        super(context, parallaxBlock);
        this.mParallaxblock = parallaxBlock;
        File file2 = new File(file, this.mParallaxblock.getImageName());
        this.mImageView = new ImageView(context);
        this.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.mImageView.setBackgroundColor(0);
        if (file2.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes only the header, so width and height are known without loading the bitmap
            // into memory.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file2.getPath(), options);
            this.mImgWidth = options.outWidth;
            this.mImgHeight = options.outHeight;
            Picasso.get().load(file2).into(this.mImageView);
        }
        // Parent width with wrap-content height until layoutView replaces these params with exact
        // pixel sizes.
        this.mImageView.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        addView(this.mImageView);
    }

    public ParallaxImageView(Context context, ParallaxBlock parallaxBlock, String str, File file) {
        super(context, parallaxBlock);
        this.mParallaxblock = parallaxBlock;
        this.mImageView = new ImageView(context);
        this.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.mImageView.setBackgroundColor(0);
        File file2 = new File(file, this.mParallaxblock.getImageName());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file2.getPath(), options);
        this.mImgWidth = options.outWidth;
        this.mImgHeight = options.outHeight;
        // The displayed image comes from the string source, but its size is still read from the
        // local file of the same image name.
        Picasso.get().load(str).into(this.mImageView);
        this.mImageView.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        addView(this.mImageView);
    }

    @Override
    public BlockView layoutView(BlockView blockView, Point point) {
        super.layoutView(blockView, point);
        this.mPageHeight = point.y;
        // Scale from image pixels to block width; e.g. a block right edge of 1080 over an image
        // width of 540 gives 2, so a 400-pixel-tall image becomes 800 high.
        float right = this.mRect.right / this.mImgWidth;
        this.mImageView.setX(0.0f);
        this.mImageView.setY(0.0f);
        this.mImageView.setLayoutParams(new FrameLayout.LayoutParams(Math.round(this.mRect.right), (int) (right * this.mImgHeight)));
        // Places the image as if the page had not been scrolled.
        calculateImagePositon(0);
        return blockView;
    }

    @Override
    public void scrollPositionChanged(int i, int i2, int i3, int i4) {
        super.scrollPositionChanged(i, i2, i3, i4);
        // The second argument is the new vertical scroll offset passed on from the scroll view.
        calculateImagePositon(i2);
    }

    private void calculateImagePositon(int i) {
        float width = this.mRect.getWidth() / this.mImgWidth;
        float height = this.mImgHeight * width;
        // Vertical offset of the image inside the block for the given scroll position
        float offset;
        if (this.mParallaxblock.isSlowerThanScroll()) {
            // In slower mode, an image taller than the page moves by half the scroll past the
            // block top; otherwise its extra height is spread over the scroll range. E.g. scaled
            // height 800, block height 600, page 1600, top 0, scroll 500 gives 200 * 500 / 1000 =
            // 100.
            offset = height > this.mPageHeight ? (i - this.mRect.top) * 0.5f
                    : (height - this.mRect.getHeight()) * (i - this.mRect.top) / (this.mPageHeight - this.mRect.getHeight());
        } else {
            // Otherwise the image moves up by up to its extra height as the block crosses the
            // page; e.g. height 800, block 600, page 1600, top 2000 gives 0 at scroll 400 and -200
            // at scroll 2600.
            offset = -(height - this.mRect.getHeight()) * (i + this.mPageHeight - this.mRect.top) / (this.mPageHeight + this.mRect.getHeight());
        }
        this.mImageView.setY(offset);
    }
}
