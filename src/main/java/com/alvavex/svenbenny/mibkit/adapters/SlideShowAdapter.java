/*
 * Pages slideshow blocks in a ViewPager, rendering each Block into a new FrameLayout through
 * BlockRenderer. In infinite mode, getCount reports Integer.MAX_VALUE, positions wrap around the
 * block list by modulo, and notifyDataSetChanged pads a short list with repeated copies up to a
 * minimum count. Whenever the primary page changes, a SlideShowVisibilityEvent carrying the parent
 * block and the position is posted on the default EventBus.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.events.SlideShowVisibilityEvent;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.renderers.BlockRenderer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;

public class SlideShowAdapter extends PagerAdapter {

    private final Context mContext;
    private ArrayList<Block> mBlocks = null;
    /**
     * Universal Image Loader options: memory cache on, disk cache off, and no scaling of decoded
     * images.
     */
    private final DisplayImageOptions mImageDisplayOptions;
    private final SlideShowBlock mParent;
    /**
     * The last position reported as primary; starting at -1 lets the first primary page post an
     * event.
     */
    int mLastTriggered = -1;
    private boolean mInfinite = false;
    /**
     * mCount keeps the list size as added, before any padding; mMinCount is the size that infinite
     * mode pads toward.
     */
    private int mCount = 0;
    private int mMinCount = 0;

    public SlideShowAdapter (Context context, SlideShowBlock parent) {
        mContext = context;
        mImageDisplayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .imageScaleType(ImageScaleType.NONE)
                .build();

        mParent = parent;
    }
    public void addBlocks(Collection<Block> blocks){
        // Copies the collection, so padding appends only to this adapter's list; mCount is set
        // before the notify call so that padding uses the unpadded size.
        mBlocks = new ArrayList<Block>(blocks);
        mCount = mBlocks.size();
        notifyDataSetChanged();
    }
    public void setInfinite(boolean infinite){
        mInfinite = infinite;
        notifyDataSetChanged();
    }
    public boolean isInfinite(){
        return  mInfinite;
    }
    public void setMinCount (int minCount) {
        mMinCount = minCount;
        notifyDataSetChanged();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FrameLayout slideshowView = new FrameLayout(mContext.getApplicationContext());
        // The modulo maps the very large positions of infinite mode back into the block list.
        Block block = mBlocks.get(position % mBlocks.size());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(block.getWidth(), block.getHeight());
        // The left and top margins add the block's slideshow offsets to its own margins.
        params.setMargins(block.getMarginLeft() + block.getSlideShowOffsetX(),
                block.getMarginTop() + block.getSlideShowOffsetY(),
                block.getMarginRight(),
                block.getMarginBottom());

        BlockRenderer.renderBlock(mContext, slideshowView, block, params, 1.0f, mImageDisplayOptions, null);

        container.addView(slideshowView);
        return slideshowView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }
    @Override
    public int getCount() {
        if(mInfinite) {
            return mBlocks == null ? 0 : Integer.MAX_VALUE;
        } else {
            return mBlocks == null ? 0 : mBlocks.size();
        }
    }
    public int getRealCount() {
        // Returns the unpadded count, unlike getCount.
        return mBlocks == null ? 0 : mCount;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // ViewPager may call this repeatedly for the same page; comparing with mLastTriggered
        // means an event is posted only when the position changes.
        if (mBlocks != null && mLastTriggered != position) {
            mLastTriggered = position;
            EventBus.getDefault().post(new SlideShowVisibilityEvent(mParent, position, container));
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Padding example: with 3 blocks and a minimum of 8, loops is 2 and max is 6, so indices 0
        // to 5 are appended, the last three being copies just added. This gives 9 blocks in a
        // repeating order, and once the size reaches the minimum, later calls add nothing.
        if(mInfinite && mBlocks != null && mCount > 0 && mBlocks.size() < mMinCount) {
            int loops = mMinCount / mCount;
            int max = mCount * loops;
            for(int i = 0; i < max; i++) {
                mBlocks.add(mBlocks.get(i));
            }
        }
        super.notifyDataSetChanged();
    }

    public Block getBlock (int pos) {
        // Indexes the possibly padded list directly, without the modulo used for pages.
        return  mBlocks.get(pos);
    }
}
