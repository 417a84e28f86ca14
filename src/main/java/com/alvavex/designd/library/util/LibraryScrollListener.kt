package com.alvavex.designd.library.util

import android.support.v7.widget.OrientationHelper
import android.support.v7.widget.RecyclerView
import android.view.View

class LibraryScrollListener(val endReached: () -> Unit) : RecyclerView.OnScrollListener() {
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private var visibleThreshold = 2
    // The adapter position of the first visible item
    private var firstVisibleItem: Int = 0
    // The total number of items in the dataset after the last load
    private var previousTotal = 0
    private var totalItemCount: Int = 0
    private var visibleItemCount: Int = 0

    // True if we are still waiting for the last set of data to load.
    private var loading = true


    /**
     * Starting with loading true and previousTotal 0, the first scroll over a non-empty list
     * records its size and can call endReached in the same call.
     */
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        recyclerView.apply {
            visibleItemCount = childCount
            // Requires a layout manager to be set; otherwise this throws.
            totalItemCount = layoutManager!!.itemCount
            // Is NO_POSITION (-1) when no child overlaps the padded bounds.
            firstVisibleItem = findFirstVisibleItemPosition(this)

            // loading clears only once itemCount grows past the count recorded at the last load,
            // so endReached fires at most once per increase.
            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false
                    previousTotal = totalItemCount
                }
            }

            // With a threshold of 2, 20 items, 5 attached children and the first visible at 13, 20
            // - 5 = 15 <= 13 + 2, so endReached fires.
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                endReached()
                loading = true
            }
        }
    }

    /***
     * Convenience method to find the visible item closest to the provided limit.
     * A "visible" item is defined as a view that's both attached and at least
     * partially overlapping the base layout manager's boundaries.
     *
     * @param completelyVisible Whether a child must be completely inside the
     * RecyclerView's undecorated padded bounds (where padding
     * and decorations are ignored) to be a valid candidate.
     * @param acceptPartiallyVisible Whether a child can be considered as a valid
     * candidate when it only overlaps partially with the RecyclerView layout
     * bounds. If this flag is set to true, the snapped view may not be
     * completely inside of the RecyclerView.
     * Note that this flag does not have any impact when the other param,
     * completelyVisible, is not set since a partially overlapping child is
     * returned directly then.
     * @param start Child index of where to start looking.
     * @param end Child index of where to stop looking. This index won't be included in
     * traversal, so pass childCount to visit the last child in RecyclerView
     *
     * @return The first child in traversal order that is within the view port and meets
     * all the specified constraints.
     */
    private fun findOneVisibleChild(recyclerView: RecyclerView, start: Int, end: Int, completelyVisible: Boolean, acceptPartiallyVisible: Boolean): View? {
        // The orientation helper follows the scroll axis, so vertical and horizontal lists are
        // both measured correctly.
        val helper =
                if (recyclerView.layoutManager!!.canScrollVertically())
                    OrientationHelper.createVerticalHelper(recyclerView.layoutManager)
                else
                    OrientationHelper.createHorizontalHelper(recyclerView.layoutManager)

        val boundsStart = helper.startAfterPadding
        val boundsEnd = helper.endAfterPadding
        // Steps backward when end is below start.
        val next = if (end > start) 1 else -1
        var partiallyVisible: View? = null
        var i = start
        while (i != end) {
            val child = recyclerView.layoutManager!!.getChildAt(i)
            val childStart = helper.getDecoratedStart(child)
            val childEnd = helper.getDecoratedEnd(child)
            if (childStart < boundsEnd && childEnd > boundsStart) {
                if (completelyVisible) {
                    if (childStart >= boundsStart && childEnd <= boundsEnd) {
                        return child
                    } else if (acceptPartiallyVisible && partiallyVisible == null) {
                        partiallyVisible = child
                    }
                } else {
                    return child
                }
            }
            i += next
        }
        return partiallyVisible
    }

    /**
     * @return The adapter position of the first visible item or [RecyclerView.NO_POSITION] if
     * there aren't any visible items.
     */
    private fun findFirstVisibleItemPosition(recyclerView: RecyclerView): Int {
        // With completelyVisible false, the first child overlapping the bounds is returned, and
        // acceptPartiallyVisible has no effect.
        val child = findOneVisibleChild(recyclerView, 0, recyclerView.layoutManager!!.childCount, false, true)
        return if (child == null) RecyclerView.NO_POSITION else recyclerView.getChildAdapterPosition(child)
    }

}
