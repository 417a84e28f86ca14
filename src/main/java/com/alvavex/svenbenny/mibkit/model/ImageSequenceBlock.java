/*
 * Holds the settings of one image-sequence block and turns them into a view. Plain getters and
 * setters fill the fields; writeToParcel and the private Parcel constructor move the whole state
 * across Android parcels in one fixed field order; getView builds an ImageSequenceView from the
 * path list and the behaviour flags. The inherited mUri field travels through the parcel with the
 * rest of the state.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.alvavex.svenbenny.mibkit.views.ImageSequenceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageSequenceBlock extends AbstractBlockItem {
    //Images
    private int mNumOfAssets = 0;

    //Behavior
    private boolean mTapEnabled = false;
    private boolean mSwipeEnabled = false;
    private boolean mSwipeStopAtFirstLastImage = false;
    private boolean mAutoplay = false;
    private int mAutoplayDelay = 0;
    private boolean mAutoplayStopAtLast = false;
    private int mFps = 0;
    private int mLoopCount = 0;
    private boolean mReverseImageOrder = false;

    /**
     * Paths are kept in the order they were added; the reverse flag is applied only to a copy in
     * getView, never to this list.
     */
    private ArrayList<String> mImagePaths = new ArrayList<>();

    /**
     * Unlike every other flag here, looping starts out enabled.
     */
    private boolean mLoopEnabled = true;

    public ImageSequenceBlock() {
    }

    public int getNumOfAssets() {
        return mNumOfAssets;
    }

    public void setNumOfAssets(int numOfAssets) {
        this.mNumOfAssets = numOfAssets;
    }

    public boolean isTapEnabled() {
        return mTapEnabled;
    }

    public void setTapEnabled(boolean tapEnabled) {
        this.mTapEnabled = tapEnabled;
    }

    public boolean isSwipeEnabled() {
        return mSwipeEnabled;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.mSwipeEnabled = swipeEnabled;
    }

    public boolean isSwipeStopAtFirstLastImage() {
        return mSwipeStopAtFirstLastImage;
    }

    public void setSwipeStopAtFirstLastImage(boolean swipeStopAtFirstLastImage) {
        this.mSwipeStopAtFirstLastImage = swipeStopAtFirstLastImage;
    }

    public boolean isAutoplay() {
        return mAutoplay;
    }

    public void setAutoplay(boolean autoplay) {
        this.mAutoplay = autoplay;
    }

    public int getAutoplayDelay() {
        return mAutoplayDelay;
    }

    public void setAutoplayDelay(int autoplayDelay) {
        this.mAutoplayDelay = autoplayDelay;
    }

    public boolean isAutoplayStopAtLast() {
        return mAutoplayStopAtLast;
    }

    public void setAutoplayStopAtLast(boolean autoplayStopAtLast) {
        this.mAutoplayStopAtLast = autoplayStopAtLast;
    }

    public int getFps() {
        return mFps;
    }

    public void setFps(int fps) {
        this.mFps = fps;
    }

    public int getLoopCount() {
        return mLoopCount;
    }

    public void setLoopCount(int loopCount) {
        this.mLoopCount = loopCount;
    }

    public boolean isReverseImageOrder() {
        return mReverseImageOrder;
    }

    public void setReverseImageOrder(boolean reverseImageOrder) {
        this.mReverseImageOrder = reverseImageOrder;
    }

    /**
     * Returns the block's own list rather than a copy, so a caller that changes it changes what is
     * parcelled and shown.
     */
    public List<String> getImagePaths() {
        return mImagePaths;
    }

    public void addImagePath(String imagePath) {
        mImagePaths.add(imagePath);
    }

    public boolean isLoopEnabled() {
        return mLoopEnabled;
    }

    public void setLoopEnabled(boolean loopEnabled) {
        this.mLoopEnabled = loopEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel data is read back by position, so this write order must match readFromParcel step
        // for step; a new field must be added at the same place in both methods.
        dest.writeParcelable(mUri, flags);
        dest.writeInt(mNumOfAssets);
        // Each boolean takes one byte, 1 or 0, and readFromParcel treats any byte above zero as
        // true.
        dest.writeByte(mTapEnabled ? (byte) 1 : 0);
        dest.writeByte(mSwipeEnabled ? (byte) 1 : 0);
        dest.writeByte(mSwipeStopAtFirstLastImage ? (byte) 1 : 0);
        dest.writeByte(mAutoplay ? (byte) 1 : 0);
        dest.writeInt(mAutoplayDelay);
        dest.writeByte(mAutoplayStopAtLast ? (byte) 1 : 0);
        dest.writeInt(mFps);
        dest.writeInt(mLoopCount);
        dest.writeByte(mReverseImageOrder ? (byte) 1 : 0);
        dest.writeList(mImagePaths);
        dest.writeByte(mLoopEnabled ? (byte) 1 : 0);
    }

    /**
     * Android looks up this static CREATOR field to rebuild blocks from a parcel, and to make
     * typed arrays of them.
     */
    public static final Parcelable.Creator<ImageSequenceBlock> CREATOR = new Parcelable.Creator<ImageSequenceBlock>() {
        @Override
        public ImageSequenceBlock createFromParcel(Parcel in) {
            return new ImageSequenceBlock(in);
        }

        @Override
        public ImageSequenceBlock[] newArray(int size) {
            return new ImageSequenceBlock[size];
        }
    };

    /**
     * Used only by CREATOR; fields start at their declared defaults and are then overwritten from
     * the parcel.
     */
    private ImageSequenceBlock(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        mUri = in.readParcelable(Uri.class.getClassLoader());
        mNumOfAssets = in.readInt();
        mTapEnabled = in.readByte() > 0;
        mSwipeEnabled = in.readByte() > 0;
        mSwipeStopAtFirstLastImage = in.readByte() > 0;
        mAutoplay = in.readByte() > 0;
        mAutoplayDelay = in.readInt();
        mAutoplayStopAtLast = in.readByte() > 0;
        mFps = in.readInt();
        mLoopCount = in.readInt();
        mReverseImageOrder = in.readByte() > 0;
        // Replaces the list made at field initialisation with the one read from the parcel, so the
        // paths come back in their written order.
        mImagePaths = in.readArrayList(String.class.getClassLoader());
        mLoopEnabled = in.readByte() > 0;
    }

    @Override
    public View getView(Context context) {
        // Works on a copy so that reversing leaves the stored order alone; for example, stored [a,
        // b, c] with reverse set gives the view [c, b, a] while getImagePaths still returns [a, b,
        // c].
        ArrayList<String> imagePths = new ArrayList<>(mImagePaths);
        if (mReverseImageOrder)
            Collections.reverse(imagePths);

        // Only the path array, frame rate, loop count and the listed flags reach the view; the
        // paths go in as a String array in the order chosen above.
        return new ImageSequenceView(imagePths.toArray(new String[imagePths.size()]),
                getFps(), context, isAutoplayStopAtLast(),
                isSwipeStopAtFirstLastImage(), isSwipeEnabled(),
                getLoopCount(), isTapEnabled(), isLoopEnabled());
    }
}
