/*
 * Holds the layout description of one content block: an id, a type, size, margins, snap and
 * pinning settings, an optional popup and transition, zoom and content geometry, and the list of
 * items it shows. Static parsers turn text values into the int constants stored in those fields,
 * falling back to a zero "none" or "unknown" value. The whole object, item list included, is
 * flattened to and rebuilt from a Parcel, so writeToParcel and readFromParcel must keep the same
 * field order.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

/**
 * Class to store/load the block information
 */
public class Block implements Parcelable {

  /**
   * Source-retained marker that lets lint check int arguments against the type constants; at run
   * time the values are plain ints.
   */
  @Retention(RetentionPolicy.SOURCE)
  @IntDef({TYPE_UNKNOWN, TYPE_IMAGE, TYPE_MEDIA, TYPE_HTML, TYPE_POPUP, TYPE_SPACER,
      TYPE_SLIDESHOW, TYPE_IMAGESEQUENCE, TYPE_AD})
  public @interface BlockType {
  }

  /**
   * Stored in mType; 0 is the fallback for null or unrecognised text.
   */
  public static final int TYPE_UNKNOWN = 0;
  public static final int TYPE_IMAGE = 1;
  public static final int TYPE_MEDIA = 2;
  public static final int TYPE_HTML = 3;
  public static final int TYPE_POPUP = 4;
  public static final int TYPE_SPACER = 5;
  public static final int TYPE_SLIDESHOW = 6;
  public static final int TYPE_IMAGESEQUENCE = 7;
  public static final int TYPE_AD = 8;

  /**
   * Matches "image", "media", "html" and "popup" in any letter case, but "spacer", "slideshow",
   * "imagesequence" and "ad" only in lower case, so "Spacer" yields TYPE_UNKNOWN. Null or any
   * other text also yields TYPE_UNKNOWN (0).
   */
  public static int getBlockTypeFromString(String type) {
    int typeId = TYPE_UNKNOWN;
    if (type != null) {
      if (type.equalsIgnoreCase("image")) {
        typeId = TYPE_IMAGE;
      } else if (type.equalsIgnoreCase("media")) {
        typeId = TYPE_MEDIA;
      } else if (type.equalsIgnoreCase("html")) {
        typeId = TYPE_HTML;
      } else if (type.equalsIgnoreCase("popup")) {
        typeId = TYPE_POPUP;
      } else if (type.equals("spacer")) {
        typeId = TYPE_SPACER;
      } else if (type.equals("slideshow")) {
        typeId = TYPE_SLIDESHOW;
      } else if (type.equals("imagesequence")) {
        typeId = TYPE_IMAGESEQUENCE;
      } else if (type.equals("ad")) {
        typeId = TYPE_AD;
      }
    }
    return typeId;
  }

  /**
   * Source-only lint check for the snap constants.
   */
  @Retention(RetentionPolicy.SOURCE)
  @IntDef({SNAP_NONE, SNAP_TOP, SNAP_INNER_TOP,
      SNAP_OUTER_TOP})
  public @interface SnapType {
  }

  public static final int SNAP_NONE = 0;
  public static final int SNAP_TOP = 1;
  public static final int SNAP_INNER_TOP = 2;
  public static final int SNAP_OUTER_TOP = 3;

  /**
   * Case-insensitive; "top" gives SNAP_TOP (1), while null or unmatched text gives SNAP_NONE (0).
   */
  public static int getSnapTypeFromString(String type) {
    int typeId = SNAP_NONE;
    if (type != null) {
      if (type.equalsIgnoreCase("top")) {
        typeId = SNAP_TOP;
      } else if (type.equalsIgnoreCase("inner-top")) {
        typeId = SNAP_INNER_TOP;
      } else if (type.equalsIgnoreCase("outer-top")) {
        typeId = SNAP_OUTER_TOP;
      }
    }
    return typeId;
  }

  @Retention(RetentionPolicy.SOURCE)
  @IntDef({PINNING_NONE, PINNING_LEFT, PINNING_OUTER_LEFT,
      PINNING_RIGHT, PINNING_OUTER_RIGHT, PINNING_TOP, PINNING_OUTER_TOP,
      PINNING_BOTTOM, PINNING_OUTER_BOTTOM})
  public @interface Pinning {
  }

  public static final int PINNING_NONE = 0;
  public static final int PINNING_LEFT = 1;
  public static final int PINNING_OUTER_LEFT = 2;
  public static final int PINNING_RIGHT = 3;
  public static final int PINNING_OUTER_RIGHT = 4;
  public static final int PINNING_TOP = 5;
  public static final int PINNING_OUTER_TOP = 6;
  public static final int PINNING_BOTTOM = 7;
  public static final int PINNING_OUTER_BOTTOM = 8;

  /**
   * Case-insensitive; the same text "top" gives PINNING_TOP (5) here but SNAP_TOP (1) in the snap
   * parser. Null or unmatched text gives PINNING_NONE (0).
   */
  public static int getPinningFromString(String type) {
    int typeId = PINNING_NONE;
    if (type != null) {
      if (type.equalsIgnoreCase("left")) {
        typeId = PINNING_LEFT;
      } else if (type.equalsIgnoreCase("outer-left")) {
        typeId = PINNING_OUTER_LEFT;
      } else if (type.equalsIgnoreCase("right")) {
        typeId = PINNING_RIGHT;
      } else if (type.equalsIgnoreCase("outer-right")) {
        typeId = PINNING_OUTER_RIGHT;
      } else if (type.equalsIgnoreCase("top")) {
        typeId = PINNING_TOP;
      } else if (type.equalsIgnoreCase("outer-top")) {
        typeId = PINNING_OUTER_TOP;
      } else if (type.equalsIgnoreCase("bottom")) {
        typeId = PINNING_BOTTOM;
      } else if (type.equalsIgnoreCase("outer-bottom")) {
        typeId = PINNING_OUTER_BOTTOM;
      }
    }
    return typeId;
  }

  @Retention(RetentionPolicy.SOURCE)
  @IntDef({PINNING_EDGE_NONE, PINNING_EDGE_LEFT, PINNING_EDGE_RIGHT,
      PINNING_EDGE_TOP, PINNING_EDGE_BOTTOM, PINNING_EDGE_CENTER})
  public @interface PinningEdge {
  }

  public static final int PINNING_EDGE_NONE = 0;
  public static final int PINNING_EDGE_LEFT = 1;
  public static final int PINNING_EDGE_RIGHT = 2;
  public static final int PINNING_EDGE_TOP = 3;
  public static final int PINNING_EDGE_BOTTOM = 4;
  public static final int PINNING_EDGE_CENTER = 5;

  /**
   * Case-insensitive parser for the edge constants, the only set with a "center" value. Null or
   * unmatched text gives PINNING_EDGE_NONE (0).
   */
  public static int getPinningEdgeFromString(String type) {
    int typeId = PINNING_EDGE_NONE;
    if (type != null) {
      if (type.equalsIgnoreCase("left")) {
        typeId = PINNING_EDGE_LEFT;
      } else if (type.equalsIgnoreCase("right")) {
        typeId = PINNING_EDGE_RIGHT;
      } else if (type.equalsIgnoreCase("top")) {
        typeId = PINNING_EDGE_TOP;
      } else if (type.equalsIgnoreCase("bottom")) {
        typeId = PINNING_EDGE_BOTTOM;
      } else if (type.equalsIgnoreCase("center")) {
        typeId = PINNING_EDGE_CENTER;
      }
    }
    return typeId;
  }

  private String mId = null;
  private int mType = TYPE_UNKNOWN;
  private int mHeight = 0;
  private int mWidth = 0;
  private int mHangOffset = -1;
  private int mMarginLeft = 0;
  private int mMarginTop = 0;
  private int mMarginRight = 0;
  private int mMarginBottom = 0;
  /**
   * Holds one of the SNAP_ constants; hasSnapType compares it to SNAP_NONE.
   */
  private int mSnapType = SNAP_NONE;
  /**
   * mPinning and mVerticalPinning take PINNING_ values and the two edge fields take PINNING_EDGE_
   * values; all four start at their 0 "none" constant.
   */
  private int mPinning = PINNING_NONE;
  private int mVerticalPinning = PINNING_NONE;
  private int mPinningEdge = PINNING_EDGE_NONE;
  private int mVerticalPinningEdge = PINNING_EDGE_NONE;
  /**
   * Null means the block has no popup; getPopupId depends on this.
   */
  private PopupInfo mPopupInfo = null;
  private int mBackgroundColor = 0;

  /**
   * Starts empty, but setBlockItemList or readFromParcel may replace it with another list
   * instance.
   */
  private ArrayList<AbstractBlockItem> mBlockItemList = new ArrayList<>();

  /**
   * These zoom and content geometry fields have no initialiser, so they start at 0 or false until
   * set.
   */
  private float mMaxZoom;
  private boolean mIsPaginatedContent;
  private int mContentWidth;
  private int mContentHeight;
  private int mInitialX;
  private int mInitialY;
  private int mInitialWidth;
  private int mInitialHeight;
  private int mCalculatedTopMargin;
  private int mSlideShowOffsetX;
  private int mSlideShowOffsetY;
  private boolean mHideScrollbar;

  /**
   * Null when the block has no transition; parcels record this with a flag byte.
   */
  private Transition mTransition = null;

  private String mSlideIndex = null;

  public Block() {

  }

  /**
   * Private, so outside code rebuilds a block from a parcel only through CREATOR.
   */
  private Block(Parcel in) {
    readFromParcel(in);
  }

  public String getId() {
    return mId;
  }

  /**
   * Returns null when there is no popup info; otherwise a block id "b7" gives "pop:b7".
   */
  public String getPopupId() {
    String popupId = null;
    if (mPopupInfo != null) {
      //"pop:" prefix keeps the popup id distinct from the block id
      popupId = "pop:" + mId;
    }
    return popupId;
  }

  public void setId(String id) {
    mId = id;
  }

  public int getType() {
    return mType;
  }

  public void setType(int type) {
    mType = type;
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

  public int getHangOffset() {
    return mHangOffset;
  }

  public void setHangOffset(int offset) {
    mHangOffset = offset;
  }

  public int getMarginLeft() {
    return mMarginLeft;
  }

  public int getMarginTop() {
    return mMarginTop;
  }

  public int getMarginRight() {
    return mMarginRight;
  }

  public int getMarginBottom() {
    return mMarginBottom;
  }

  /**
   * Sets all four margins together; isPanningBlock subtracts them from the block size.
   */
  public void setMargins(int left, int top, int right, int bottom) {
    mMarginLeft = left;
    mMarginTop = top;
    mMarginRight = right;
    mMarginBottom = bottom;
  }

  public int getSnapType() {
    return mSnapType;
  }

  public void setSnapType(int type) {
    mSnapType = type;
  }

  public int getPinning() {
    return mPinning;
  }

  public void setPinning(int pinning) {
    mPinning = pinning;
  }

  public int getVerticalPinning() {
    return mVerticalPinning;
  }

  public void setVerticalPinning(int mVerticalPinning) {
    this.mVerticalPinning = mVerticalPinning;
  }

  public int getPinningEdge() {
    return mPinningEdge;
  }

  public void setPinningEdge(int pinningEdge) {
    mPinningEdge = pinningEdge;
  }

  public int getVerticalPinningEdge() {
    return mVerticalPinningEdge;
  }

  public void setVerticalPinningEdge(int mVerticalPinningEdge) {
    this.mVerticalPinningEdge = mVerticalPinningEdge;
  }

  public PopupInfo getPopupInfo() {
    return mPopupInfo;
  }

  public void setPopupInfo(PopupInfo popupInfo) {
    mPopupInfo = popupInfo;
  }

  public int getBackgroundColor() {
    return mBackgroundColor;
  }

  public void setBackgroundColor(int color) {
    mBackgroundColor = color;
  }

  /**
   * Returns the stored list itself, so changes made by the caller change this block's items.
   */
  public ArrayList<AbstractBlockItem> getBlockItemList() {
    return mBlockItemList;
  }

  public void setBlockItemList(ArrayList<AbstractBlockItem> blockItemList) {
    mBlockItemList = blockItemList;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Booleans are written as one byte each. The transition is written as a presence byte, followed
   * by easing, effect and target only when it exists. The popup info and item list are written as
   * parcelables, which works because every item extends AbstractBlockItem and so is Parcelable.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(mId);
    dest.writeInt(mType);
    dest.writeInt(mHeight);
    dest.writeInt(mWidth);
    dest.writeInt(mHangOffset);
    dest.writeInt(mMarginLeft);
    dest.writeInt(mMarginTop);
    dest.writeInt(mMarginRight);
    dest.writeInt(mMarginBottom);
    dest.writeInt(mSnapType);
    dest.writeInt(mPinning);
    dest.writeInt(mVerticalPinning);
    dest.writeInt(mPinningEdge);
    dest.writeInt(mVerticalPinningEdge);
    // A null popup info is written as a null marker, and readParcelable returns null for it.
    dest.writeParcelable(mPopupInfo, flags);
    dest.writeInt(mBackgroundColor);
    dest.writeFloat(mMaxZoom);
    dest.writeByte(mIsPaginatedContent ? (byte) 1 : (byte) 0);
    dest.writeInt(mContentWidth);
    dest.writeInt(mContentHeight);
    dest.writeInt(mInitialX);
    dest.writeInt(mInitialY);
    dest.writeInt(mInitialWidth);
    dest.writeInt(mInitialHeight);
    dest.writeInt(mCalculatedTopMargin);
    dest.writeInt(mSlideShowOffsetX);
    dest.writeInt(mSlideShowOffsetY);
    dest.writeByte(mHideScrollbar ? (byte) 1 : (byte) 0);
    if (mTransition != null) {
      dest.writeByte((byte) 1);
      dest.writeInt(mTransition.getEasing());
      dest.writeInt(mTransition.getEffect());
      dest.writeString(mTransition.getTarget());
    } else {
      dest.writeByte((byte) 0);
    }
    // Written after all fixed fields; readFromParcel reads it with the AbstractBlockItem class
    // loader so subclasses such as AdBlock can be loaded.
    dest.writeList(mBlockItemList);
    dest.writeString(mSlideIndex);
  }

  /**
   * Reads in exactly the order writeToParcel wrote; adding or moving a field on one side without
   * the other shifts every later read.
   */
  private void readFromParcel(Parcel in) {
    mId = in.readString();
    mType = in.readInt();
    mHeight = in.readInt();
    mWidth = in.readInt();
    mHangOffset = in.readInt();
    mMarginLeft = in.readInt();
    mMarginTop = in.readInt();
    mMarginRight = in.readInt();
    mMarginBottom = in.readInt();
    mSnapType = in.readInt();
    mPinning = in.readInt();
    mVerticalPinning = in.readInt();
    mPinningEdge = in.readInt();
    mVerticalPinningEdge = in.readInt();
    mPopupInfo = in.readParcelable(PopupInfo.class.getClassLoader());
    mBackgroundColor = in.readInt();
    mMaxZoom = in.readFloat();
    // Any non-zero byte counts as true.
    mIsPaginatedContent = in.readByte() > 0;
    mContentWidth = in.readInt();
    mContentHeight = in.readInt();
    mInitialX = in.readInt();
    mInitialY = in.readInt();
    mInitialWidth = in.readInt();
    mInitialHeight = in.readInt();
    mCalculatedTopMargin = in.readInt();
    mSlideShowOffsetX = in.readInt();
    mSlideShowOffsetY = in.readInt();
    mHideScrollbar = in.readByte() > 0;
    // When the flag is 0, mTransition keeps its null default and no transition values are read.
    boolean hasTransition = in.readByte() > 0;
    if (hasTransition) {
      mTransition = new Transition();
      mTransition.setEasing(in.readInt());
      mTransition.setEffect(in.readInt());
      mTransition.setTarget(in.readString());
    }
    mBlockItemList = in.readArrayList(AbstractBlockItem.class.getClassLoader());
    mSlideIndex = in.readString();
  }

  public void setMaxZoom(float maxZoom) {
    mMaxZoom = maxZoom;
  }

  public float getMaxZoom() {
    return mMaxZoom;
  }


  /**
   * The setter's name differs from the isPaginatedContent getter, but both use the same field.
   */
  public void setPagedContent(boolean pagedContent) {
    mIsPaginatedContent = pagedContent;
  }

  public boolean isPaginatedContent() {
    return mIsPaginatedContent;
  }

  public void setContentWidth(int contentWidth) {
    mContentWidth = contentWidth;
  }

  public int getContentWidth() {
    return mContentWidth;
  }

  public void setContentHeight(int contentHeight) {
    mContentHeight = contentHeight;
  }

  public int getContentHeight() {
    return mContentHeight;
  }

  public void setInitialX(int initialX) {
    mInitialX = initialX;
  }

  public int getInitialX() {
    return mInitialX;
  }

  public void setInitialY(int initialY) {
    mInitialY = initialY;
  }

  public int getInitialY() {
    return mInitialY;
  }

  public void setInitialWidth(int initialWidth) {
    mInitialWidth = initialWidth;
  }

  public int getInitialWidth() {
    return mInitialWidth;
  }

  public void setInitialHeight(int initialHeight) {
    mInitialHeight = initialHeight;
  }

  public int getInitialHeight() {
    return mInitialHeight;
  }

  public int getCalculatedTopMargin() {
    return mCalculatedTopMargin;
  }

  public void setCalculatedTopMargin(int calculatedTopMargin) {
    mCalculatedTopMargin = calculatedTopMargin;
  }

  public Transition getTransition() {
    return mTransition;
  }

  public void setTransition(Transition transition) {
    mTransition = transition;
  }

  /**
   * True when the content does not fit inside the block minus its margins in either direction.
   * Example: a width of 1024 with left and right margins of 12 leaves 1000, so a content width of
   * 1200 makes it true even if the height fits.
   */
  public boolean isPanningBlock() {
    return mContentWidth > (mWidth - (mMarginLeft + mMarginRight)) || mContentHeight > (mHeight - (mMarginTop
        + mMarginBottom));
  }

  public boolean hasTransition() {
    return (mTransition != null);
  }

  public boolean hasSnapType() {
    return (mSnapType != Block.SNAP_NONE);
  }

  public int getSlideShowOffsetX() {
    return mSlideShowOffsetX;
  }

  public void setSlideShowOffsetX(int slideShowOffsetX) {
    this.mSlideShowOffsetX = slideShowOffsetX;
  }

  public int getSlideShowOffsetY() {
    return mSlideShowOffsetY;
  }

  public void setSlideShowOffsetY(int slideShowOffsetY) {
    this.mSlideShowOffsetY = slideShowOffsetY;
  }

  public void setHideScrollbar(boolean hideScrollbar) {
    mHideScrollbar = hideScrollbar;
  }

  public boolean hideScrollbar() {
    return mHideScrollbar;
  }

  public String getSlideIndex() {
    return mSlideIndex;
  }

  /**
   * Stores the slide id as given; it is the last value written to the parcel.
   */
  public void setSlideIndex(String slideId) {
    this.mSlideIndex = slideId;
  }

  /**
   * Parcel factory that calls the private constructor, which reads fields in writeToParcel order.
   */
  public static final Creator<Block> CREATOR = new Creator<Block>() {
    @Override
    public Block createFromParcel(Parcel in) {
      return new Block(in);
    }

    @Override
    public Block[] newArray(int size) {
      return new Block[size];
    }
  };

}
