/*
 * Holds the settings of a slideshow made of child blocks, carries them through a Parcel, and
 * builds a paged view from them. getView must run first: it inflates the layout, wires the
 * adapter, the optional page indicator and a page transformer into the pager, and fills in the
 * default autoplay interval and transition duration from resources. start, stop, getCurrentSlide
 * and handleAction act only on the pager that getView created, and before that they do nothing or
 * return -1. Action strings move the pager to the first, last, next or previous page, or to the
 * child whose slide index matches.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.SlideShowAdapter;
import com.alvavex.svenbenny.mibkit.pagetransformers.FadeInPageTransformer;
import com.alvavex.svenbenny.mibkit.pagetransformers.FadePageTransformer;
import com.alvavex.svenbenny.mibkit.pagetransformers.InstantPageTransformer;
import com.alvavex.svenbenny.mibkit.utils.ViewIdGenerator;
import com.alvavex.svenbenny.mibkit.views.SlideShowPageIndicator;
import com.alvavex.svenbenny.mibkit.views.SlideShowViewPager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SlideShowBlock extends AbstractBlockItem {
  /**
   * Action strings recognised by handleAction; the numeric form "$slideshow-slide-N" is matched
   * separately by mSlideIndexPattern.
   */
  public static final String SLIDESHOW_SLIDE_FIRST = "$slideshow-slide-first";
  public static final String SLIDESHOW_SLIDE_LAST  = "$slideshow-slide-last";
  public static final String SLIDESHOW_SLIDE_NEXT  = "$slideshow-slide-next";
  public static final String SLIDESHOW_SLIDE_PREVIOUS = "$slideshow-slide-previous";

  /**
   * Marks ints meant to hold one of the TRANSITION_ constants below; it is kept in source only.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface TransitionType {
  }
  /**
   * Values stored in mTransitionType; for each value getView picks a page transformer and a
   * default scroll duration.
   */
  public static final int TRANSITION_NONE = 0;
  public static final int TRANSITION_SLIDE = 1;
  public static final int TRANSITION_FADE = 2;
  public static final int TRANSITION_FADEIN = 3;

  private boolean mShowPageIndicator;
  private boolean mUserScrollable;
  private boolean mAutoPlay;
  /**
   * 0 means unset; getView replaces it with the resource default.
   */
  private int     mAutoPlayInterval;
  @TransitionType private int mTransitionType;
  private boolean mLooping;
  private ArrayList<Block> mBlocks;
  private SlideShowAdapter mAdapter;
  private SlideShowViewPager mPager;
  private SlideShowPageIndicator mPageIndicator;
  private FrameLayout mFrameLayout;
  /**
   * 0 means keep the indicator's own colors, because getView applies only nonzero values.
   */
  private int     mIndicatorColor = 0;
  private int     mCurrentIndicatorColor = 0;
  /**
   * Stays -1 until getViewId generates an id on first use.
   */
  private int     mViewId;
  private boolean mUseSmoothScroll;
  /**
   * -1 means unset; getView raises any value below the resource default to that default.
   */
  private int     mTransitionDuration;
  /**
   * Captures the digits after "$slideshow-slide-", so "$slideshow-slide-12" gives "12"; the group
   * is compared as text with each child's slide index and is never parsed.
   */
  private Pattern mSlideIndexPattern = Pattern.compile("^\\$slideshow-slide-(\\d+)$");

  @TransitionType
  public static int getTransitionTypeFromString(String s) {
    // null and any unrecognised string, such as "zoom", give TRANSITION_NONE; matching ignores
    // case, so "FADE" gives TRANSITION_FADE.
    if (s == null) {
      return TRANSITION_NONE;
    }
    if (s.equalsIgnoreCase("slide")) {
      return TRANSITION_SLIDE;
    } else if (s.equalsIgnoreCase("fade")) {
      return TRANSITION_FADE;
    } else if (s.equalsIgnoreCase("fadein")) {
      return TRANSITION_FADEIN;
    } else if (s.equalsIgnoreCase("none")) {
      return TRANSITION_NONE;
    } else
      return TRANSITION_NONE;
  }

  /**
   * Starts with no indicator, no user scrolling, no autoplay, no looping and smooth scroll on,
   * while interval, duration and view id hold their unset sentinels.
   */
  public SlideShowBlock() {
    mShowPageIndicator = false;
    mUserScrollable = false;
    mAutoPlay = false;
    mAutoPlayInterval = 0;
    mTransitionType = TRANSITION_NONE;
    mLooping = false;
    mBlocks = new ArrayList<Block>();
    mAdapter = null;
    mPager = null;
    mPageIndicator = null;
    mFrameLayout = null;
    mViewId = -1;
    mUseSmoothScroll = true;
    mTransitionDuration = -1;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Field order here must match readFromParcel exactly; the indicator colors are not written, so
    // a restored block has both at 0.
    dest.writeParcelable(mUri, flags);
    // Each boolean goes as one byte, 1 for true; readFromParcel treats any byte above 0 as true.
    dest.writeByte((byte) (mShowPageIndicator ? 1 : 0));
    dest.writeByte((byte) (mUserScrollable ? 1 : 0));
    dest.writeByte((byte) (mAutoPlay ? 1 : 0));
    dest.writeByte((byte) (mLooping ? 1 : 0));
    dest.writeByte((byte) (mUseSmoothScroll ? 1 : 0));
    dest.writeInt(mAutoPlayInterval);
    dest.writeInt(mTransitionType);
    dest.writeInt(mTransitionDuration);
    // Children are written with writeList and read back with Block's class loader, so every child
    // must be something a Parcel can write.
    dest.writeList(mBlocks);
  }

  public static final Parcelable.Creator<SlideShowBlock> CREATOR = new Parcelable.Creator<SlideShowBlock>() {
    @Override
    public SlideShowBlock createFromParcel(Parcel in) {
      return new SlideShowBlock(in);
    }

    @Override
    public SlideShowBlock[] newArray(int size) {
      return new SlideShowBlock[size];
    }
  };

  /**
   * Field initializers still run before readFromParcel, so the slide index pattern and the color
   * defaults are set on a restored block.
   */
  private SlideShowBlock(Parcel in) {
    readFromParcel(in);
  }

  private void readFromParcel(Parcel in) {
    mUri = in.readParcelable(Uri.class.getClassLoader());
    mShowPageIndicator = in.readByte() > 0;
    mUserScrollable = in.readByte() > 0;
    mAutoPlay = in.readByte() > 0;
    mLooping = in.readByte() > 0;
    mUseSmoothScroll = in.readByte() > 0;
    mAutoPlayInterval = in.readInt();
    mTransitionType = in.readInt();
    mTransitionDuration = in.readInt();
    mBlocks = in.readArrayList(Block.class.getClassLoader());
  }

  public void setShowPageIndicator(boolean showPageIndicator) {
    mShowPageIndicator = showPageIndicator;
  }

  public boolean getShowPageIndicator() { return mShowPageIndicator; }

  public void setUserScrollable(boolean userScrollable) {
    mUserScrollable = userScrollable;
  }

  public boolean getUserScrollable() { return mUserScrollable; }

  public void setAutoPlay(boolean autoPlay) {
    mAutoPlay = autoPlay;
  }

  public void setAutoPlayInterval(int autoPlayInterval) {
    mAutoPlayInterval = autoPlayInterval;
  }

  public int getAutoPlayInterval() {
    return mAutoPlayInterval;
  }

  public void setTransitionType(@TransitionType int transitionType) {
    mTransitionType = transitionType;
  }

  @TransitionType
  public int getTransitionType() {
    return mTransitionType;
  }

  public void setLooping(boolean looping) {
    mLooping = looping;
  }

  public boolean isLooping() {
    return mLooping;
  }

  public void setTransitionDuration(int transitionDuration) {
    mTransitionDuration = transitionDuration;
  }

  public int getTransitionDuration() {
    return mTransitionDuration;
  }

  /**
   * Appends to the same list that getView hands to the adapter.
   */
  public void addBlock (Block block) {
    mBlocks.add(block);
  }

  /**
   * Returns the live list, not a copy, so changes made by callers reach later parcels and views.
   */
  public List<Block> getBlocks() {
    return mBlocks;
  }

  public int getIndicatorColor() {
    return mIndicatorColor;
  }

  public void setIndicatorColor(int indicatorColor) {
    mIndicatorColor = indicatorColor;
  }

  public int getCurrentIndicatorColor() {
    return mCurrentIndicatorColor;
  }

  public void setCurrentIndicatorColor(int currentIndicatorColor) {
    mCurrentIndicatorColor = currentIndicatorColor;
  }

  /**
   * Returns -1 until getView has built the pager.
   */
  public int getCurrentSlide() {
    if (mPager != null) {
      return mPager.getCurrentItem();
    }
    return -1;
  }

  /**
   * Generates an id on the first call and reuses it afterwards, so repeated calls agree.
   */
  public int getViewId() {
    if (mViewId == -1) {
      mViewId = ViewIdGenerator.generateViewId();
    }
    return mViewId;
  }

  //
  // View creation
  //

  @Override
  public View getView(Context context) {
    // A zero interval counts as unset, so the resource default is written back into the field and
    // later calls keep it.
    if (mAutoPlayInterval == 0) {
      mAutoPlayInterval = context.getResources().getInteger(R.integer.default_slideShow_autoPlayInterval);
    }

    // Inflate the slideshow layout
    mFrameLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.slideshow, null);
    // The pager, and later the indicator, are looked up by id inside the freshly inflated layout.
    mPager = (SlideShowViewPager) mFrameLayout.findViewById(R.id.view_pager);
    // Set off-screen page limit
    int offScreenPageLimit = context.getResources().getInteger(R.integer.default_slideShow_offscreenPageLimit);
    mPager.setOffscreenPageLimit(offScreenPageLimit);

    // The adapter receives this block and the child list; looping makes it infinite.
    mAdapter = new SlideShowAdapter(context, this);
    mAdapter.addBlocks(mBlocks);
    mAdapter.setInfinite(mLooping);
    if (mLooping) {
      // With looping the adapter gets a minimum count of twice the offscreen limit plus one, so a
      // limit of 2 gives 5: the current page and the kept pages on both sides.
      mAdapter.setMinCount(offScreenPageLimit * 2 + 1);
    }
    mPager.setAdapter(mAdapter);

    // The indicator is looked up and bound only when requested; otherwise mPageIndicator stays
    // null.
    if (mShowPageIndicator) {
      mPageIndicator = (SlideShowPageIndicator) mFrameLayout.findViewById(R.id.slideShowPageIndicator);
      // 0 counts as unset, so only nonzero colors are applied; the normal color sets both the page
      // color and the stroke color.
      if (mIndicatorColor != 0) {
        mPageIndicator.setPageColor(mIndicatorColor);
        mPageIndicator.setStrokeColor(mIndicatorColor);
      }
      if (mCurrentIndicatorColor != 0) {
        mPageIndicator.setFillColor(mCurrentIndicatorColor);
      }
      // Binds both ways: the indicator follows the pager, and the pager holds the indicator.
      mPageIndicator.setViewPager(mPager);
      mPager.setPageIndicator(mPageIndicator);
    }
    // Starts from the generic default; each case below may replace it.
    int defaultScrollDuration = context.getResources().getInteger(R.integer.default_slideShow_pageTransition_scrollDuration);
    switch (mTransitionType) {
      case TRANSITION_FADE:
        mPager.setPageTransformer(false, new FadePageTransformer());
        defaultScrollDuration = context.getResources().getInteger(R.integer.default_slideShow_fadePageTransition_scrollDuration);
        break;
      case TRANSITION_FADEIN:
        // The transformer gets the pager's current item at build time, which right after
        // setAdapter is the starting page.
        mPager.setPageTransformer(false, new FadeInPageTransformer(mPager.getCurrentItem()));
        defaultScrollDuration = context.getResources().getInteger(R.integer.default_slideShow_slidePageTransition_scrollDuration);
        break;
      // No transition also turns smooth scrolling off and sets the default duration to 0, so page
      // changes are instant.
      case TRANSITION_NONE:
        mUseSmoothScroll = false;
        mPager.setPageTransformer(false, new InstantPageTransformer());
        defaultScrollDuration = 0;
        break;
      case TRANSITION_SLIDE:
        defaultScrollDuration = context.getResources().getInteger(R.integer.default_slideShow_slidePageTransition_scrollDuration);
        break;
      // Any other value keeps the generic default duration and sets no transformer.
      default:
        break;
    }

    // use default scroll duration if mTransitionDuration not specified
    if (mTransitionDuration < defaultScrollDuration) {
      mTransitionDuration = defaultScrollDuration;
    }

    // These push the resolved settings into the pager; autoplay itself begins only in start().
    mPager.setAutoScrollDuration(mTransitionDuration);
    mPager.setUserCanScroll(mUserScrollable);
    mPager.setAutoPlayInterval(mAutoPlayInterval);
    mPager.setSmoothScroll(mUseSmoothScroll);
    return mFrameLayout;
  }

  public boolean isAutoPlay() {
    return mAutoPlay;
  }

  /**
   * Does nothing before getView; the autoplay flag reaches the pager only here, so changing it
   * later needs another call to start.
   */
  public void start() {
    if (mPager != null) {
      mPager.setAutoPlay(mAutoPlay);
      mPager.startAutoPlay();
    }
  }

  public void stop() {
    if (mPager != null) {
      mPager.stopAutoPlay();
    }
  }

  //
  // Action handling
  //

  /**
   * Handle an action. The following actions are supported by SlideShow.
   *
   * $slideshow-slide-first: switch to first item.
   * $slideshow-slide-last: switch to last item.
   * $slideshow-slide-next: switch to next item.
   * $slideshow-slide-previous: switch to previous item.
   * $slideshow-slide-[slideIndex]: switch to the item with the given slide index.
   *
   * @param action the action string
   */
  @Override
  public void handleAction(String action) {
    // Ignored when the action is empty or before getView has built the pager.
    if (TextUtils.isEmpty(action) || mPager == null) {
      return;
    }
    if (SLIDESHOW_SLIDE_FIRST.equals(action)) {
      mPager.setCurrentItem(0);
    } else if (SLIDESHOW_SLIDE_LAST.equals(action)) {
      // Targets getRealCount minus one, which is -1 when the adapter has no children.
      mPager.setCurrentItem(mAdapter.getRealCount() - 1);
    } else if (SLIDESHOW_SLIDE_NEXT.equals(action)) {
      // Next and previous step by one from the current pager position; any wrapping at the ends is
      // left to the pager and adapter.
      mPager.setCurrentItem(mPager.getCurrentItem() + 1);
    } else if (SLIDESHOW_SLIDE_PREVIOUS.equals(action)) {
      mPager.setCurrentItem(mPager.getCurrentItem() - 1);
    } else {
      Matcher m = mSlideIndexPattern.matcher(action);
      if (m.matches()) {
        String slideIndex = m.group(1);
        // Scans positions 0 to getRealCount minus one and jumps without animation to the first
        // child whose slide index text equals the captured digits, so "$slideshow-slide-3" reaches
        // a child with index "3" but not one with "03"; with no match the pager stays where it is.
        for (int i = 0; i < mAdapter.getRealCount(); i++) {
          Block block = mAdapter.getBlock(i);
          if (block != null && slideIndex.equals(block.getSlideIndex())) {
            mPager.setCurrentItem(i, false);
            break;
          }
        }
      }
    }
  }
}
