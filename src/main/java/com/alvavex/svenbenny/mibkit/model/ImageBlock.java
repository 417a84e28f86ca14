/*
 * Describes an image block by URI, position, size, animation count and control-element type, and
 * carries these through a Parcel in a fixed field order. getView does not load the image; it
 * returns an empty AlvavexImageView. That view cancels its pending ImageLoader task when detached
 * and switches to software rendering when its bitmap is larger than the hardware canvas allows.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Block zur Darstellung eines Bildes; der Typ gibt das Steuerelement an (einzeln, dual oder Sequenz).
 */
public class ImageBlock extends AbstractBlockItem {

    /**
     * Values for mType; -1 stands for unset or unknown, and is also the constructor default.
     */
    public static final int TYPE_SINGLE_CONTROL_ELEMENT = 0x0;
    public static final int TYPE_DUAL_CONTROL_ELEMENT = 0x1;
    public static final int TYPE_SEQUENCE_CONTROL_ELEMENT = 0x2;
    private int mX;
    private int mY;
    private int mHeight;
    private int mWidth;
    private int mAnimationCount;
    private int mType;

    public ImageBlock() {
        mX = 0;
        mY = 0;
        mHeight = 0;
        mWidth = 0;
        mAnimationCount = 0;
        mType = -1;
    }

    private ImageBlock(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<ImageBlock> CREATOR = new Parcelable.Creator<ImageBlock>() {

        public ImageBlock createFromParcel(Parcel in) {
            return new ImageBlock(in);
        }

        public ImageBlock[] newArray(int size) {
            return new ImageBlock[size];
        }
    };

    public int getX() {
        return mX;
    }

    public void setX(int mX) {
        this.mX = mX;
    }

    public int getY() {
        return mY;
    }

    public void setY(int mY) {
        this.mY = mY;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int mHeight) {
        this.mHeight = mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int mWidth) {
        this.mWidth = mWidth;
    }

    public int getAnimationCount() {
        return mAnimationCount;
    }

    public void setAnimationCount(int mAnimationCount) {
        this.mAnimationCount = mAnimationCount;
    }

    public int getType() {
        return mType;
    }

    @Override
    public void writeToParcel(Parcel dest, int desc) {
        // Order must match readFromParcel: URI, x, y, height, width, animation count, type.
        dest.writeParcelable(mUri, desc);
        dest.writeInt(mX);
        dest.writeInt(mY);
        dest.writeInt(mHeight);
        dest.writeInt(mWidth);
        dest.writeInt(mAnimationCount);
        dest.writeInt(mType);
    }

    private void readFromParcel(Parcel in) {
        mUri = in.readParcelable(Uri.class.getClassLoader());
        mX = in.readInt();
        mY = in.readInt();
        mHeight = in.readInt();
        mWidth = in.readInt();
        mAnimationCount = in.readInt();
        mType = in.readInt();
    }

    /**
     * Maps the exact strings "0", "1" and "2" to the type constants; null or anything else, such
     * as " 1" or "3", gives -1.
     */
    public static int getTypeFromString(String type) {
        if (type == null) {
            return -1;
        } else if (type.equals("0")) {
            return TYPE_SINGLE_CONTROL_ELEMENT;
        } else if (type.equals("1")) {
            return TYPE_DUAL_CONTROL_ELEMENT;
        } else if (type.equals("2")) {
            return TYPE_SEQUENCE_CONTROL_ELEMENT;
        } else {
            return -1;
        }
    }

    @Override
    public ImageView getView(Context c) {
        // Neither the URI nor the geometry is applied here, so the view comes back without an
        // image.
        ImageView iv = new AlvavexImageView(c);
        return iv;
    }

    public void setType(int mType) {
        this.mType = mType;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Image view that drops its image when detached and, once a bitmap is shown, checks the
     * bitmap's size against the hardware canvas limits.
     */
    public class AlvavexImageView extends ImageView {

        /**
         * Size of the shown bitmap, recorded once; after mBitmapSizeSet turns true, later draws
         * skip the whole check, even if the drawable changes.
         */
        private int mSourceBitmapWidth;
        private int mSourceBitmapHeight;
        private boolean mBitmapSizeSet = false;

        public AlvavexImageView(Context context) {
            super(context);
        }

        @Override
        public void onDetachedFromWindow() {
            // Cancels any pending ImageLoader display task bound to this view and drops the
            // drawable before detaching, so a late load does not land in a detached view.
            ImageLoader.getInstance().cancelDisplayTask(this);
            setImageDrawable(null);
            super.onDetachedFromWindow();
        }

        @TargetApi(14)
        @Override
        protected void onDraw(Canvas canvas) {
            // Runs only on hardware-accelerated canvases and only until a bitmap size has been
            // read; with no drawable or a non-bitmap one, the sizes stay 0 and no switch happens.
            if (canvas.isHardwareAccelerated() && !mBitmapSizeSet) {
                Drawable mDrawable = getDrawable();

                if (mDrawable != null && mDrawable instanceof BitmapDrawable) {
                    Bitmap mBitmap = ((BitmapDrawable) mDrawable).getBitmap();
                    if (mBitmap != null) {
                        mSourceBitmapWidth = mBitmap.getWidth();
                        mSourceBitmapHeight = mBitmap.getHeight();
                        mBitmapSizeSet = true;
                    }
                }
                // fall back to software rendering if the bitmap exceeds the hardware canvas limits
                if (canvas.getMaximumBitmapHeight() < mSourceBitmapHeight ||
                        canvas.getMaximumBitmapWidth() < mSourceBitmapWidth) {
                    // For example, a 3000 by 5000 bitmap on a canvas whose maximum is 4096 exceeds
                    // the height limit, so this view gets a software layer.
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }
            super.onDraw(canvas);
        }
    }
}
