// Stand-in for the support library's RecyclerView (not served here): a scrolling row that binds one view per adapter item.
package android.support.v7.widget;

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
        mRow.removeAllViews();
        mHolders.clear();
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
        return new LayoutManager();
    }

    /** Lays the item views out in one scrolling row. */
    public class LayoutManager {
        public boolean canScrollVertically() {
            return false;
        }

        public int getItemCount() {
            return mAdapter == null ? 0 : mAdapter.getItemCount();
        }

        public int getChildCount() {
            return mRow.getChildCount();
        }

        public View getChildAt(int index) {
            return mRow.getChildAt(index);
        }

        RecyclerView getRecyclerView() {
            return RecyclerView.this;
        }
    }
}
