/*
 * Base Android view for one layout block: it sizes and places itself from the block's designed
 * frame, lets a group or parent view adjust that frame, and routes clicks and long presses to the
 * fragment tagged "Grid". layoutView scales the designed rect by the grid's width factor and then
 * applies bottom pinning or a neighbour's renderRect before writing position and size. Subclasses
 * override renderRect to push other blocks around. Pinned views hold their place through
 * scrollPositionChanged, and the shared static fragment manager has to be supplied through
 * getFragmentManager before touches arrive.
 */
package com.alvavex.semblekit.blockviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;

import com.alvavex.semblekit.LinkHandler;
import com.alvavex.semblekit.LongPressEventHandler;
import com.alvavex.semblekit.model.blocks.Block;
import com.alvavex.semblekit.utils.Rect;

public class BlockView extends FrameLayout implements Comparable<BlockView> {
    private final static String TAG = BlockView.class.getSimpleName();
    private final Block mBlock;
    protected Rect mRect;
    public GroupView mGroupView;
    /**
     * Shared by all BlockViews; FeedView keeps its own separate static copy, so both setters need
     * calling.
     */
    private static FragmentManager mFragmentManager;

    public static void getFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    /**
     * Only linked blocks get click handling and the selectable foreground; the transparent
     * background leaves drawing to subclasses.
     */
    BlockView(@NonNull Context context, @NonNull Block block) {
        super(context);
        mBlock = block;
        if (mBlock.hasLink()) {
            setTouchEvent(this);
        }
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Layout the view according to its original rect and parents actual rect.
     */
    public BlockView layoutView(BlockView parentView, Point gridScale) {
        // The point's y is not a scale here; for bottom-pinned blocks it acts as the grid's bottom
        // edge in pixels.
        float scale = gridScale.x; // use width scale only
        mRect = mBlock.getRect().designedFrame(scale);

        // Pinning 1 keeps the scaled designed frame. Pinning 2 anchors the block to the bottom, so
        // height 50, bottom margin 10, scale 2 and gridScale.y 800 give top 730 and bottom 780.
        // Other values let the group view, or failing that the parent, reposition the rect.
        switch (mBlock.pinning()) {
            case 1:
                break;
            case 2:
                mRect.top = gridScale.y - mRect.getHeight() - mBlock.getPinningBottom() * scale;
                mRect.bottom = gridScale.y - mBlock.getPinningBottom() * scale;
                break;
            default:
                if (mGroupView != null) {
                    mRect = mGroupView.renderRect(mRect, scale);
                } else if (parentView != null) {
                    mRect = parentView.renderRect(mRect, scale);
                }
                break;
        }

        setX(mRect.left);
        setY(mRect.top);
        LayoutParams lp = new LayoutParams(Math.round(mRect.getWidth()),
                Math.round(mRect.getHeight()));
        setLayoutParams(lp);
        // Returns the parent passed in, whereas FeedView's override returns itself.
        return parentView;
    }

    /**
     * This rect of the view when we first create it based on scale factor.
     */
    public Rect originalRect(float scale) {
        return mBlock.getRect().designedFrame(scale);
    }

    /**
     * Get the actual view rect during final layout process.
     */
    public Rect getActualRect() {
        return mRect;
    }

    /**
     * Called by other BlockView to let me to adjust my rect.
     */
    public Rect renderRect(Rect originalRect, float scale) {
        // Ignores both arguments and hands back this view's own rect; GroupView and FeedView
        // override it to shift the given rect instead.
        return mRect;
    }

    public float pxFromDp(final double dp) {
        // For example, 2dp at density 3 gives 6px.
        return (float) (dp * getContext().getResources().getDisplayMetrics().density);
    }

    @Override
    public int compareTo(@NonNull BlockView blockView) {
        // Ordering follows the blocks' own comparison, so sorted views follow block order.
        return mBlock.compareTo(blockView.mBlock);
    }

    // for Touch & Click Events
    protected void setTouchEvent(View view) {
        if (view != null) {
            view.setOnClickListener(getOnClickListener());
            view.setOnLongClickListener(getOnLongClickListener());
        }

        // Context.getDrawable needs API 21, so older devices get the listeners but no theme
        // highlight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int[] attrs = new int[]{android.R.attr.selectableItemBackground};
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
            int backgroundResource = typedArray.getResourceId(0, 0);
            Drawable drawable = getContext().getDrawable(backgroundResource);
            setForeground(drawable);
        }
    }

    protected View.OnClickListener getOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                final Fragment fragment = mFragmentManager.findFragmentByTag("Grid");
                if (fragment instanceof LinkHandler) {
                    ((LinkHandler) fragment).onLinkActivated(mBlock, BlockView.this);
                }
            }
        };
    }

    public OnLongClickListener getOnLongClickListener() {
        return new OnLongClickListener() {
            @Override
            public final boolean onLongClick(View view) {
                final Fragment fragment = mFragmentManager.findFragmentByTag("Grid");
                if (fragment instanceof LongPressEventHandler) {
                    ((LongPressEventHandler) fragment).onLongPressActivated();
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        };
    }


    protected void touchEventHandler(View view) {
        final Fragment fragment = mFragmentManager.findFragmentByTag("Grid");
        if (fragment instanceof LinkHandler) {
            ((LinkHandler) fragment).onLinkActivated(mBlock, this);
        }
    }

    public boolean isPinned() {
        // Any non-zero pinning value counts, so both top- and bottom-pinned blocks follow the
        // scroll.
        return mBlock.pinning() != 0;
    }

    /**
     * Adds the scroll offsets to the laid-out position so a pinned view stays at the same spot in
     * the visible area; for example, top 730 with t=300 sets y to 1030.
     */
    public void scrollPositionChanged(int l, int t, int oldl, int oldt) {
        if (isPinned()) {
            setY(getActualRect().top + t);
            setX(getActualRect().left + l);
        }
    }

    public Block getBlock() {
        return mBlock;
    }
}
