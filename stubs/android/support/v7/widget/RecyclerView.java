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
        adapter.mRecyclerView = this;
        adapter.onAttachedToRecyclerView(this);
        mRow.removeAllViews();
        mHolders.clear();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ViewHolder holder = adapter.onCreateViewHolder(mRow, adapter.getItemViewType(i));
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
        RecyclerView mRecyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        private final List<AdapterDataObserver> mObservers = new ArrayList<>();

        public long getItemId(int position) {
            return -1;
        }

        public int getItemViewType(int position) {
            return 0;
        }

        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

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

        public final void notifyItemChanged(int position) {
            if (mRecyclerView != null) mRecyclerView.rebind(position);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    private LayoutManager mLayout;
    private ItemAnimator mItemAnimator;
    private final ArrayList<ItemDecoration> mDecorations = new ArrayList<>();

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        mLayout = layout;
        mRow.setOrientation(layout != null && layout.mVertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    public void setItemAnimator(ItemAnimator animator) {
        mItemAnimator = animator;
    }

    public ItemAnimator getItemAnimator() {
        return mItemAnimator;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        mDecorations.add(decoration);
    }

    public int getChildAdapterPosition(View child) {
        return mRow.indexOfChild(child);
    }

    public int getChildLayoutPosition(View child) {
        return mRow.indexOfChild(child);
    }

    public abstract static class LayoutManager {
        boolean mVertical = true;
    }

    public static class ItemAnimator {
    }

    public static class State {
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
        }
    }

    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }
    }
}
