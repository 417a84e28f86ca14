/*
 * Shows a block's image, center-cropped to fill the view, and clips drawing to the block's shape.
 * One constructor loads the file named by the block's image name from a directory, and only when
 * that file exists; the other loads from a string source. Both load through Picasso into a
 * full-size child image view. onLayout rebuilds a clip path from the shape code and the current
 * size, and onDraw clips the canvas to that path whenever it is not empty.
 */
package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvavex.semblekit.model.blocks.Block;
import com.alvavex.semblekit.model.blocks.ImageBlock;
import com.squareup.picasso.Picasso;

import java.io.File;

public class SembleImageView extends BlockView {
    private final ImageBlock mImageBlock;
    private final ImageView mImageView;
    private final Path mPath = new Path();
    private final RectF mShapeRect = new RectF();

    public SembleImageView(Context context, Block block, File file) {
        super(context, block);
        // The block must be an ImageBlock, or this cast throws.
        this.mImageBlock = (ImageBlock) block;
        File file2 = new File(file, this.mImageBlock.getImageName());
        this.mImageView = new ImageView(context);
        this.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.mImageView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        if (file2.exists()) {
            Picasso.get().load(file2).into(this.mImageView);
        }
        addView(this.mImageView);
    }

    @Override
    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        super.onLayout(z, i, i2, i3, i4);
        // Reset first, so a size change does not add a second shape on top of the old one.
        this.mPath.reset();
        // Shape 1 is a rounded rectangle, 2 a circle centered in the view, and 3 an oval filling
        // the bounds; any other code leaves the path empty, so no clip is applied.
        switch (this.mImageBlock.getShape()) {
            case 1:
                this.mShapeRect.set(0.0f, 0.0f, (float) getWidth(), (float) getHeight());
                // E.g. a fraction of 0.2 on a 300 x 200 view gives 0.2 * 200 / 2 = 20 pixels of
                // corner radius.
                float roundCornerRadius = (float) (this.mImageBlock.getRoundCornerRadius() * Math.min(getHeight(), getWidth()) / 2.0d);
                this.mPath.addRoundRect(this.mShapeRect, roundCornerRadius, roundCornerRadius, Path.Direction.CW);
                return;
            case 2:
                // The radius is half the shorter side, so the circle fits inside the view.
                this.mPath.addCircle(((float) getWidth()) / 2.0f, ((float) getHeight()) / 2.0f, ((float) Math.min(getHeight(), getWidth())) / 2.0f, Path.Direction.CW);
                return;
            case 3:
                this.mShapeRect.set(0.0f, 0.0f, (float) getWidth(), (float) getHeight());
                this.mPath.addOval(this.mShapeRect, Path.Direction.CW);
                return;
            default:
                return;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!this.mPath.isEmpty()) {
            canvas.clipPath(this.mPath);
        }
    }

    public SembleImageView(Context context, ImageBlock imageBlock, String str) {
        super(context, imageBlock);
        this.mImageBlock = imageBlock;
        this.mImageView = new ImageView(context);
        this.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.mImageView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        Picasso.get().load(str).into(this.mImageView);
        addView(this.mImageView);
    }
}
