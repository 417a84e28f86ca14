// Stand-in for the support library's OrientationHelper (not served here): item edges along the RecyclerView's row, in its own coordinates.
package android.support.v7.widget;

import android.view.View;

public class OrientationHelper {
    private final RecyclerView mRecyclerView;
    private final boolean mVertical;

    private OrientationHelper(RecyclerView.LayoutManager layoutManager, boolean vertical) {
        mRecyclerView = layoutManager.getRecyclerView();
        mVertical = vertical;
    }

    public static OrientationHelper createVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        return new OrientationHelper(layoutManager, true);
    }

    public static OrientationHelper createHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        return new OrientationHelper(layoutManager, false);
    }

    public int getStartAfterPadding() {
        return mVertical ? mRecyclerView.getPaddingTop() : mRecyclerView.getPaddingLeft();
    }

    public int getEndAfterPadding() {
        return mVertical ? mRecyclerView.getHeight() - mRecyclerView.getPaddingBottom()
                : mRecyclerView.getWidth() - mRecyclerView.getPaddingRight();
    }

    public int getDecoratedStart(View child) {
        return mVertical ? child.getTop() - mRecyclerView.getScrollY() : child.getLeft() - mRecyclerView.getScrollX();
    }

    public int getDecoratedEnd(View child) {
        return mVertical ? child.getBottom() - mRecyclerView.getScrollY() : child.getRight() - mRecyclerView.getScrollX();
    }
}
