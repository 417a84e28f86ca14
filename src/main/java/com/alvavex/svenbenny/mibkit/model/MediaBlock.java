/*
 * Describes one media item on a page and, for inline video only, builds and wires the view that
 * plays it. getMediaTypeFromString turns a type string into one of the MEDIA_TYPE codes. The
 * settings travel as a Parcel, written and read in one fixed field order. getView creates the
 * video view on its first call and reuses it after that; the completion and touch handlers it
 * attaches read the block's fields when the events fire. equals and hashCode cover the same
 * settings and leave out the view.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.utils.VerticalActionHandler;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

public class MediaBlock extends AbstractBlockItem {
    
    /**
     * Media type codes returned by getMediaTypeFromString and compared in getView; only
     * MEDIA_TYPE_INLINE makes getView return a view.
     */
    public static final int MEDIA_TYPE_INLINE = 0;
    public static final int MEDIA_TYPE_POPUP = 1;
    public static final int MEDIA_TYPE_FULLSCREEN = 2;
    public static final int MEDIA_TYPE_AUDIO = 3;
    public static final int MEDIA_TYPE_SOUNDEFFECT = 4;
    
    /**
     * Autoplay codes; no constant exists for 2, and setAutoStart stores an incoming 2 as
     * AUTOPLAY_INVIEW.
     */
    public static final int AUTOPLAY_NONE = 0;
    public static final int AUTOPLAY_INVIEW = 1;
    public static final int AUTOPLAY_ONCE_VERTICAL = 3;
    public static final int AUTOPLAY_ONCE_ISSUE = 4;
    
    /**
     * Accepts either a type name, matched case-insensitively, or its digit, so "PopUp" and "1"
     * both give MEDIA_TYPE_POPUP, and "Fullscreen" and "2" both give MEDIA_TYPE_FULLSCREEN.
     */
    public static int getMediaTypeFromString(String typeString) {
        if (typeString != null) {
            if (typeString.equalsIgnoreCase("inline")) {
                return MEDIA_TYPE_INLINE;
                
            } else if (typeString.equalsIgnoreCase("popup")) {
                return MEDIA_TYPE_POPUP;
                
            } else if (typeString.equalsIgnoreCase("fullscreen")) {
                return MEDIA_TYPE_FULLSCREEN;
                
            } else if (typeString.equalsIgnoreCase("audio")) {
                return MEDIA_TYPE_AUDIO;
                
            } else if (typeString.equalsIgnoreCase("soundeffect")) {
                return MEDIA_TYPE_SOUNDEFFECT;
                
            }else if (typeString.equalsIgnoreCase("0")) {
                return MEDIA_TYPE_INLINE;
                
            } else if (typeString.equalsIgnoreCase("1")) {
                return MEDIA_TYPE_POPUP;
                
            } else if (typeString.equalsIgnoreCase("2")) {
                return MEDIA_TYPE_FULLSCREEN;
                
            } else if (typeString.equalsIgnoreCase("3")) {
                return MEDIA_TYPE_AUDIO;
                
            } else if (typeString.equalsIgnoreCase("4")) {
                return MEDIA_TYPE_SOUNDEFFECT;
                
            }
        }
        
        // Reached for null and for any unmatched text such as "video" or "5". -1 matches no
        // MEDIA_TYPE code, so getView builds no view for a block given this value.
        return -1;
    }
    
    private String mId;
    private int mMediaType;
    private int mAutoStart;
    private boolean mHideMediaAtEnd;
    private boolean mRepeatMediaAtEnd;
    private boolean mAddToPlayList;
    private boolean mRestartOnToggle;
    
    private int mX;
    private int mY;
    private int mHeight;
    private int mWidth;
    /**
     * Created lazily by getView and kept for later calls; it is neither parcelled nor compared in
     * equals or hashed, so a block rebuilt from a Parcel starts without a view.
     */
    private AlvaVexVideoView mVideoView;
    private String mIssueGuid;
    private String mVerticalId;
    
    /**
     * mMediaType, the coordinates and mRestartOnToggle keep Java's defaults of 0 and false, so a
     * new block counts as MEDIA_TYPE_INLINE.
     */
    public MediaBlock() {
        mId = null;
        mAutoStart = AUTOPLAY_NONE;
        mHideMediaAtEnd = false;
        mRepeatMediaAtEnd = false;
        mAddToPlayList = false;
        mVideoView = null;
        mIssueGuid = null;
        mVerticalId = null;
    }
    
    @Override
    public int hashCode() {
        // Mixes every field that equals compares, using the usual multiply-by-31 step; a field
        // added to one method needs adding to the other so that equal blocks keep equal hashes.
        int result = mUri != null ? mUri.hashCode() : 0;
        result = 31 * result + (mId != null ? mId.hashCode() : 0);
        result = 31 * result + mMediaType;
        result = 31 * result + mAutoStart;
        result = 31 * result + (mHideMediaAtEnd ? 1 : 0);
        result = 31 * result + (mRepeatMediaAtEnd ? 1 : 0);
        result = 31 * result + (mAddToPlayList ? 1 : 0);
        result = 31 * result + (mRestartOnToggle ? 1 : 0);
        result = 31 * result + mX;
        result = 31 * result + mY;
        result = 31 * result + mHeight;
        result = 31 * result + mWidth;
        result = 31 * result + (mIssueGuid != null ? mIssueGuid.hashCode() : 0);
        result = 31 * result + (mVerticalId != null ? mVerticalId.hashCode() : 0);
        
        return result;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        
        MediaBlock that = (MediaBlock) o;
        
        // mUri is compared null-safely, so two blocks that both lack a URI still pass this check.
        if (mUri != null ? !mUri.equals(that.mUri) : that.mUri != null)
            return false;
        if (!mId.equals(that.mId))
            return false;
        if (mMediaType != that.mMediaType) {
            return false;
        }
        if (mAutoStart != that.mAutoStart) {
            return false;
        }
        if (mHideMediaAtEnd != that.mHideMediaAtEnd) {
            return false;
        }
        if (mRepeatMediaAtEnd != that.mRepeatMediaAtEnd) {
            return false;
        }
        if (mAddToPlayList != that.mAddToPlayList) {
            return false;
        }
        if (mRestartOnToggle != that.mRestartOnToggle) {
            return false;
        }
        if (mX != that.mX) {
            return false;
        }
        if (mY != that.mY) {
            return false;
        }
        if (mHeight != that.mHeight) {
            return false;
        }
        if (mWidth != that.mWidth) {
            return false;
        }
        if (!mIssueGuid.equals(that.mIssueGuid))
            return false;
        return mVerticalId.equals(that.mVerticalId);
        
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes here must match readFromParcel exactly, because a Parcel holds
        // values by position and not by name; each boolean goes out as a byte of 1 or 0.
        dest.writeParcelable(mUri, flags);
        dest.writeString(mId);
        dest.writeInt(mMediaType);
        dest.writeInt(mAutoStart);
        dest.writeByte((byte) (mHideMediaAtEnd ? 1 : 0));
        dest.writeByte((byte) (mRepeatMediaAtEnd ? 1 : 0));
        dest.writeByte((byte) (mAddToPlayList ? 1 : 0));
        dest.writeByte((byte) (mRestartOnToggle ? 1 : 0));
        dest.writeInt(mX);
        dest.writeInt(mY);
        dest.writeInt(mHeight);
        dest.writeInt(mWidth);
        dest.writeString(mIssueGuid);
        dest.writeString(mVerticalId);
    }
    
    public static final Parcelable.Creator<MediaBlock> CREATOR = new Parcelable.Creator<MediaBlock>() {
        @Override
        public MediaBlock createFromParcel(Parcel in) {
            return new MediaBlock(in);
        }
        
        @Override
        public MediaBlock[] newArray(int size) {
            return new MediaBlock[size];
        }
    };
    
    /**
     * Reached only through CREATOR, which fills every parcelled field; mVideoView stays null until
     * getView runs.
     */
    private MediaBlock(Parcel in) {
        readFromParcel(in);
    }
    
    private void readFromParcel(Parcel in) {
        mUri = in.readParcelable(Uri.class.getClassLoader());
        mId = in.readString();
        mMediaType = in.readInt();
        mAutoStart = in.readInt();
        // Any positive byte reads back as true, which matches the 1/0 bytes that writeToParcel
        // writes.
        mHideMediaAtEnd = in.readByte() > 0;
        mRepeatMediaAtEnd = in.readByte() > 0;
        mAddToPlayList = in.readByte() > 0;
        mRestartOnToggle = in.readByte() > 0;
        mX = in.readInt();
        mY = in.readInt();
        mHeight = in.readInt();
        mWidth = in.readInt();
        mIssueGuid = in.readString();
        mVerticalId = in.readString();
    }
    
    public String getId() {
        return mId;
    }
    
    public void setId(String id) {
        mId = id;
    }
    
    public int getMediaType() {
        return mMediaType;
    }
    
    public void setMediaType(int mediaType) {
        mMediaType = mediaType;
    }
    
    public int getAutoStart() {
        return mAutoStart;
    }
    
    /**
     * An incoming 2 is stored as AUTOPLAY_INVIEW, so setAutoStart(2) followed by getAutoStart()
     * returns 1. Other values, including unknown ones, are stored unchanged.
     */
    public void setAutoStart(int autoStart) {
        mAutoStart = autoStart;
        if (mAutoStart == 2) {
            mAutoStart = AUTOPLAY_INVIEW;
        }
    }
    
    public boolean isHideMediaAtEnd() {
        return mHideMediaAtEnd;
    }
    
    public void setHideMediaAtEnd(boolean hideMediaAtEnd) {
        mHideMediaAtEnd = hideMediaAtEnd;
    }
    
    public boolean isRepeatMediaAtEnd() {
        return mRepeatMediaAtEnd;
    }
    
    public void setRepeatMediaAtEnd(boolean repeatMediaAtEnd) {
        mRepeatMediaAtEnd = repeatMediaAtEnd;
    }
    
    public boolean isAddToPlayList() {
        return mAddToPlayList;
    }
    
    public void setAddToPlayList(boolean addToPlayList) {
        mAddToPlayList = addToPlayList;
    }
    
    public boolean isRestartOnToggle() {
        return mRestartOnToggle;
    }
    
    public void setRestartOnToggle(boolean restartOnToggle) {
        mRestartOnToggle = restartOnToggle;
    }
    
    public int getX() {
        return mX;
    }
    
    public void setX(int x) {
        mX = x;
    }
    
    public int getY() {
        return mY;
    }
    
    public void setY(int y) {
        mY = y;
    }
    
    public int getHeight() {
        return mHeight;
    }
    
    public void setHeight(int height) {
        mHeight = height;
    }
    
    public int getWidth() {
        return mWidth;
    }
    
    public void setWidth(int width) {
        mWidth = width;
    }
    
    public int getViewId() {
        // The id is derived from mId through RenderUtils, so blocks that share an mId get the same
        // view id.
        return RenderUtils.getValidHashIdFromString(mId);
    }
    
    public String getIssueGuid() {
        return mIssueGuid;
    }
    
    public void setIssueGuid(String issueGuid) {
        mIssueGuid = issueGuid;
    }
    
    public String getVerticalId() {
        return mVerticalId;
    }
    
    public void setVerticalId(String verticalId) {
        mVerticalId = verticalId;
    }
    
    /**
     * Returns null for every type except MEDIA_TYPE_INLINE. For inline blocks, each call returns
     * the same video view instance.
     */
    @Override
    public View getView(Context context) {
        View view = null;
        
        if (mMediaType == MEDIA_TYPE_INLINE) {
            // The source and the looping flag are applied only when the view is created. Calling
            // setRepeatMediaAtEnd afterwards does not change looping on a view that already
            // exists.
            if (mVideoView == null) {
                mVideoView = new AlvaVexVideoView(context);
                mVideoView.setSource(mUri);
                mVideoView.setLooping(mRepeatMediaAtEnd);
                
                mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // mHideMediaAtEnd is read when playback completes, not when the listener
                        // is attached, so a change made after getView still takes effect.
                        if (mHideMediaAtEnd) {
                            mVideoView.setVisibility(View.GONE);
                        }
                        // Analytics are sent only when both the issue guid and the vertical id are
                        // set and neither is the string "0".
                        if (mIssueGuid != null && mVerticalId != null && !mIssueGuid.equals("0") && !mVerticalId.equals("0")) {
                            VerticalActionHandler.sendVideoAnalytics(getIssueGuid(), getVerticalId(), getId(), 2);
                        }
                    }
                });
            }
            // This listener is attached again on every call, replacing the previous one. While the
            // view is visible it consumes every event and toggles between pause and start on
            // ACTION_UP only. When the view is hidden, for example after completion with
            // mHideMediaAtEnd set, it returns false so that touches pass on.
            mVideoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mVideoView == v && mVideoView.getVisibility() == View.VISIBLE) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            AlvaVexVideoView mPlayer = ((AlvaVexVideoView) v);
                            if (mPlayer.isPlaying()) {
                                mPlayer.pause();
                            } else {
                                mPlayer.start();
                            }
                        }
                        return true;
                    }
                    return false;
                    
                }
            });
            mVideoView.setEnabled(false);
            mVideoView.setClickable(false);
            view = mVideoView;
        }
        
        if (view != null) {
            // A view id is assigned only when none is set yet, so repeated calls keep the first
            // id.
            if ((view.getId() == View.NO_ID)) {
                view.setId(getViewId());
            }
        }
        return view;
    }
}
