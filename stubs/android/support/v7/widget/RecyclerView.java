// Stand-in for the support library's RecyclerView (not served here): a scrolling row that binds one view per adapter item.
package android.support.v7.widget;

import android.graphics.Rect;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class RecyclerView extends HorizontalScrollView {
    private final LinearLayout mRow;
    private Adapter mAdapter;
    private final ArrayList<ViewHolder> mHolders = new ArrayList<>();

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRow = new LinearLayout(context);
        addView(mRow);
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        mRow.removeAllViews();
        mHolders.clear();
        if (adapter == null) return;
        adapter.mRecyclerView = this;
        adapter.onAttachedToRecyclerView(this);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ViewHolder holder = adapter.onCreateViewHolder(mRow, adapter.getItemViewType(i));
            holder.mPosition = i;
            mHolders.add(holder);
            mRow.addView(holder.itemView);
            adapter.onBindViewHolder(holder, i);
        }
    }

    @SuppressWarnings("unchecked")
    void rebind(int position) {
        if (position >= 0 && position < mHolders.size()) mAdapter.onBindViewHolder(mHolders.get(position), position);
    }

    public void scrollToPosition(int position) {
        if (position >= 0 && position < mRow.getChildCount()) scrollTo(mRow.getChildAt(position).getLeft(), 0);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<AdapterDataObserver> mObservers = new ArrayList<>();

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            mObservers.add(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            mObservers.remove(observer);
        }

        public final void notifyDataSetChanged() {
            if (mRecyclerView != null) mRecyclerView.setAdapter(this);
            for (AdapterDataObserver observer : new ArrayList<>(mObservers)) observer.onChanged();
        }

        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

        RecyclerView mRecyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public final void notifyItemChanged(int position) {
            if (mRecyclerView != null) mRecyclerView.rebind(position);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        int mPosition = NO_POSITION;

        public final int getAdapterPosition() {
            return mPosition;
        }
    }

    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;

    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public int getChildAdapterPosition(View child) {
        return mRow.indexOfChild(child);
    }

    public LayoutManager getLayoutManager() {
        if (mLayoutManager == null) mLayoutManager = new LayoutManager();
        mLayoutManager.mRecyclerView = this;
        return mLayoutManager;
    }

    /** Lays the item views out in one scrolling row. */
    public static class LayoutManager {
        RecyclerView mRecyclerView;

        public boolean canScrollVertically() {
            return false;
        }

        public int getItemCount() {
            return mRecyclerView.mAdapter == null ? 0 : mRecyclerView.mAdapter.getItemCount();
        }

        public int getChildCount() {
            return mRecyclerView.mRow.getChildCount();
        }

        public View getChildAt(int index) {
            return mRecyclerView.mRow.getChildAt(index);
        }

        RecyclerView getRecyclerView() {
            return mRecyclerView;
        }
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    private LayoutManager mLayoutManager;

    public void setLayoutManager(LayoutManager layout) {
        mLayoutManager = layout;
        mRow.setOrientation(layout != null ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    }

    private ItemAnimator mItemAnimator;

    public void setItemAnimator(ItemAnimator animator) {
        mItemAnimator = animator;
    }

    public ItemAnimator getItemAnimator() {
        return mItemAnimator;
    }

    public static class ItemAnimator {
    }

    private final ArrayList<ItemDecoration> mDecorations = new ArrayList<>();

    public void addItemDecoration(ItemDecoration decoration) {
        mDecorations.add(decoration);
    }

    public static class State {
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
        }
    }

    public int getChildLayoutPosition(View child) {
        return mRow.indexOfChild(child);
    }

    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }
    }
}
