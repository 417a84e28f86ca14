/*
 * Describes a panorama item built from cube-face images. For inline blocks it runs an interactive
 * viewer through a PanoramaGL PLManager; for fullscreen blocks it shows a plain layout that opens
 * PanoramaActivity when tapped. Field-of-view values and look limits are set either directly or as
 * percentages, and the setters map a zero limit to the full ±180 range. The touch listener uses
 * whether mPLManager is null to choose between driving the viewer and launching the activity.
 * onResume, onPause and onDestroy pass the host's lifecycle on to the manager.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.activities.PanoramaActivity;
import com.panoramagl.PLCubicPanorama;
import com.panoramagl.PLImage;
import com.panoramagl.PLManager;
import com.panoramagl.utils.PLUtils;

import java.util.ArrayList;
import java.util.List;

public class PanoramaBlock extends AbstractBlockItem {
    
    /**
     * Bounds used by the percentage setters, which map 0% to 30 and 100% to 90.
     */
    public static final float MIN_FOV = 30;
    public static final float MAX_FOV = 90;
    
    /**
     * Panorama type codes tested in getView; any value other than MEDIA_TYPE_INLINE takes the
     * fullscreen path.
     */
    public static final int MEDIA_TYPE_INLINE = 0;
    public static final int MEDIA_TYPE_FULLSCREEN = 1;
    
    private int mNumOfAssets;
    private float mInitialFov;
    private float mMinimumFov;
    private float mMaximumFov;
    private int mRotateX;
    private int mRotateY;
    private int mDownLimit;
    private int mUpLimit;
    private int mLeftLimit;
    private int mRightLimit;
    private int mPanormaType;
    private ArrayList<String> mImagePaths;
    
    /**
     * Created by getView for inline blocks only and never parcelled, so it is null for fullscreen
     * blocks and for blocks rebuilt from a Parcel until getView runs.
     */
    PLManager mPLManager;
    private boolean mTapToActivateInline;
    private boolean mUseGyro;
    
    /**
     * The limits start at 0 here without going through the setters, so they stay 0 rather than
     * ±180 unless a setter is called.
     */
    public PanoramaBlock() {
        mNumOfAssets = 6;
        mInitialFov = 90;
        mMinimumFov = 30;
        mMaximumFov = 90;
        mRotateX = 0;
        mRotateY = 0;
        mDownLimit = 0;
        mUpLimit = 0;
        mLeftLimit = 0;
        mRightLimit = 0;
        mPanormaType = MEDIA_TYPE_INLINE;
        mImagePaths = new ArrayList<>();
        mPLManager = null;
        mTapToActivateInline = false;
        mUseGyro = false;
    }
    
    public int getNumOfAssets() {
        return mNumOfAssets;
    }
    
    public void setNumOfAssets(int numOfAssets) {
        this.mNumOfAssets = numOfAssets;
    }
    
    public float getInitialFov() {
        return mInitialFov;
    }
    
    public void setInitialFov(float initialFov) {
        this.mInitialFov = initialFov;
    }
    
    public void setInitialFovPercentage(float initialFov) {
        // Linear mapping over 30..90. For example, 50 gives 30 + 0.01·50·60 = 60, and values
        // outside 0..100 land outside the range, as 150 gives 120.
        this.mInitialFov = MIN_FOV + (0.01f * initialFov * (MAX_FOV - MIN_FOV));
    }
    
    public float getMinimumFov() {
        return mMinimumFov;
    }
    
    public void setMinimumFov(int minimumFov) {
        // Takes an int, unlike the float setters for the initial and maximum FOV.
        this.mMinimumFov = minimumFov;
    }
    
    public void setMinimumFovPercentage(int minFov) {
        this.mMinimumFov = MIN_FOV + (0.01f * minFov * (MAX_FOV - MIN_FOV));
    }
    
    public float getMaximumFov() {
        return mMaximumFov;
    }
    
    public void setMaximumFov(float maximumFov) {
        this.mMaximumFov = maximumFov;
    }
    
    public void setMaximumFovPercentage(float maxFov) {
        this.mMaximumFov = MIN_FOV + (0.01f * maxFov * (MAX_FOV - MIN_FOV));
    }
    
    public int getRotateX() {
        return mRotateX;
    }
    
    public void setRotateX(int rotateX) {
        this.mRotateX = rotateX;
    }
    
    public int getRotateY() {
        return mRotateY;
    }
    
    public void setRotateY(int rotateY) {
        this.mRotateY = rotateY;
    }
    
    public int getDownLimit() {
        return mDownLimit;
    }
    
    public void setDownLimit(int downLimit) {
        // A value of 0 stands for no limit and becomes -180; setUpLimit, setLeftLimit and
        // setRightLimit apply the same rule with their own sign.
        if (downLimit == 0) {
            downLimit = -180;
        }
        this.mDownLimit = downLimit;
    }
    
    public int getUpLimit() {
        return mUpLimit;
    }
    
    public void setUpLimit(int upLimit) {
        if (upLimit == 0) {
            upLimit = 180;
        }
        this.mUpLimit = upLimit;
    }
    
    public int getLeftLimit() {
        return mLeftLimit;
    }
    
    public void setLeftLimit(int leftLimit) {
        if (leftLimit == 0) {
            leftLimit = -180;
        }
        this.mLeftLimit = leftLimit;
    }
    
    public int getRightLimit() {
        return mRightLimit;
    }
    
    public void setRightLimit(int rightLimit) {
        if (rightLimit == 0) {
            rightLimit = 180;
        }
        this.mRightLimit = rightLimit;
    }
    
    public int getPanormaType() {
        return mPanormaType;
    }
    
    public void setPanormaType(int panormaType) {
        this.mPanormaType = panormaType;
    }
    
    public List<String> getImagePaths() {
        // Returns the backing list itself, so changes made by the caller affect which faces
        // getView loads.
        return mImagePaths;
    }
    
    public void addImagePath(String imgPath) {
        mImagePaths.add(imgPath);
    }
    
    public boolean isTapToActivateInline() {
        return mTapToActivateInline;
    }
    
    public void setTapToActivateInline(boolean mTapToActivateInline) {
        this.mTapToActivateInline = mTapToActivateInline;
    }
    
    public boolean isUseGyro() {
        return mUseGyro;
    }
    
    public void setUseGyro(boolean mUseGyro) {
        this.mUseGyro = mUseGyro;
    }
    
    // Parcelable
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes must match readFromParcel exactly. The image list goes out through
        // writeList, and each boolean goes out as a 1/0 byte.
        dest.writeParcelable(mUri, flags);
        dest.writeInt(mNumOfAssets);
        dest.writeFloat(mInitialFov);
        dest.writeFloat(mMinimumFov);
        dest.writeFloat(mMaximumFov);
        dest.writeInt(mRotateX);
        dest.writeInt(mRotateY);
        dest.writeInt(mDownLimit);
        dest.writeInt(mUpLimit);
        dest.writeInt(mLeftLimit);
        dest.writeInt(mRightLimit);
        dest.writeInt(mPanormaType);
        dest.writeList(mImagePaths);
        dest.writeByte((byte) (mTapToActivateInline ? 1 : 0));
        dest.writeByte((byte) (mUseGyro ? 1 : 0));
    }
    
    public static final Parcelable.Creator<PanoramaBlock> CREATOR = new Parcelable.Creator<PanoramaBlock>() {
        @Override
        public PanoramaBlock createFromParcel(Parcel in) {
            return new PanoramaBlock(in);
        }
        
        @Override
        public PanoramaBlock[] newArray(int size) {
            return new PanoramaBlock[size];
        }
    };
    
    private PanoramaBlock(Parcel in) {
        readFromParcel(in);
    }
    
    private void readFromParcel(Parcel in) {
        mUri = in.readParcelable(Uri.class.getClassLoader());
        mNumOfAssets = in.readInt();
        mInitialFov = in.readFloat();
        mMinimumFov = in.readFloat();
        mMaximumFov = in.readFloat();
        mRotateX = in.readInt();
        mRotateY = in.readInt();
        mDownLimit = in.readInt();
        mUpLimit = in.readInt();
        mLeftLimit = in.readInt();
        mRightLimit = in.readInt();
        mPanormaType = in.readInt();
        // Rebuilds the image paths as a fresh list using the String class loader.
        mImagePaths = in.readArrayList(String.class.getClassLoader());
        mTapToActivateInline = in.readByte() > 0;
        mUseGyro = in.readByte() > 0;
    }
    
    /**
     * Builds a new view on every call. For inline blocks it also creates a new manager, replacing
     * any earlier one that the lifecycle methods would have reached.
     */
    @Override
    public View getView(Context context) {
        View view = null;
        
        if (mPanormaType == MEDIA_TYPE_INLINE) {
            // The cast needs an Activity context; any other Context throws ClassCastException at
            // this point.
            mPLManager = new PLManager((Activity)context);
            mPLManager.setContentView(R.layout.panorama);
            mPLManager.onCreate();
            
            PLCubicPanorama panorama = new PLCubicPanorama();
            // With 1 to 6 paths, list positions 0,2,3,1,4,5 are assigned to faces 0 through 5. A
            // list shorter than six, or a bitmap that fails to load, throws inside the try. The
            // error is printed, and the faces already set are kept.
            if (mImagePaths.size() > 0 && mImagePaths.size() < 7) {
                try {
                    panorama.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), mImagePaths.get(0)), false), 0);
                    panorama.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), mImagePaths.get(2)), false), 1);
                    panorama.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), mImagePaths.get(3)), false), 2);
                    panorama.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), mImagePaths.get(1)), false), 3);
                    panorama.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), mImagePaths.get(4)), false), 4);
                    panorama.setImage(new PLImage(PLUtils.getBitmap(context.getApplicationContext(), mImagePaths.get(5)), false), 5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The FOV range comes from the min/max fields, yaw is bounded by the left and right
            // limits, and pitch by the down and up limits.
            panorama.getCamera().setFov(mInitialFov);
            panorama.getCamera().setFovMax(mMaximumFov);
            panorama.getCamera().setFovMin(mMinimumFov);
            panorama.getCamera().setYawMax(1.0f * mRightLimit);
            panorama.getCamera().setYawMin(1.0f * mLeftLimit);
            panorama.getCamera().setPitchMin(1.0f * mDownLimit);
            panorama.getCamera().setPitchMax(1.0f * mUpLimit);
            // mRotateY is passed before mRotateX, both for the initial view direction and for the
            // current one.
            panorama.getCamera().setInitialLookAt(mRotateY, mRotateX);
            panorama.getCamera().lookAt(mRotateY, mRotateX);
            
            mPLManager.setPanorama(panorama);
            // Gyro rotation starts at once only when tap-to-activate is off; otherwise the touch
            // listener starts it on a tap.
            if (mUseGyro && !mTapToActivateInline) {
                mPLManager.startSensorialRotation();
            }
            
            view = mPLManager.getView();
        } else {
            // The fullscreen path only inflates the layout and leaves mPLManager as it was.
            LayoutInflater inflater = LayoutInflater.from(context);
            view = (FrameLayout) inflater.inflate(R.layout.panorama, null);
        }
        
        final PanoramaBlock block = this;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (mPLManager != null) {
                    // Stops the parent container from taking the gesture, so drags move the
                    // panorama instead of scrolling the page.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    // Without gyro, touches drive the viewer. With gyro and tap-to-activate, each
                    // ACTION_UP toggles sensor rotation. With gyro alone, the method returns false
                    // and touches are not consumed.
                    if (!mUseGyro) {
                        return mPLManager.onTouchEvent(event);
                    } else if (mTapToActivateInline) {
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            return true;
                        }
                        if (!mPLManager.isValidForSensorialRotation()) {
                            mPLManager.startSensorialRotation();
                        } else {
                            mPLManager.stopSensorialRotation();
                        }
                        return true;
                    }
                    return false;
                } else {
                    // Events before ACTION_UP are consumed so that the tap completes here. The
                    // activity receives this block's settings through
                    // PanoramaActivity.createBundle, and a failed launch is only logged.
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return true;
                    }
                    Intent panormaIntent = new Intent(context, PanoramaActivity.class);
                    panormaIntent.putExtras(PanoramaActivity.createBundle(block));
                    try {
                        context.startActivity(panormaIntent);
                    } catch (Exception ex) {
                        Log.e("a", "onTouch: ", ex);
                    }
                }
                return false;
            }
        });
        return view;
    }
    
    /**
     * Has an effect only after an inline getView has created the manager; the host must call it in
     * step with its own lifecycle, as with onPause and onDestroy.
     */
    public void onResume() {
        if (mPLManager != null) {
            mPLManager.onResume();
        }
    }
    
    public void onPause() {
        if (mPLManager != null) {
            mPLManager.onPause();
        }
    }
    
    public void onDestroy() {
        if (mPLManager != null) {
            mPLManager.onDestroy();
        }
    }
}
