// Stand-in for Android-GenericFilter (not served here): a Filter whose constraint is any type, filtered on the Filter's
// worker thread and published on the main thread.
package net.niiranen.genericfilter;

import android.widget.Filter;

public abstract class GenericFilter<E> extends Filter {
    private volatile E constraint;

    protected abstract FilterResults performFiltering(E constraint);

    protected abstract void publishResults(E constraint, FilterResults results);

    public final void filter(E constraint) {
        this.constraint = constraint;
        filter((CharSequence) null);
    }

    @Override
    protected final FilterResults performFiltering(CharSequence ignored) {
        return performFiltering(constraint);
    }

    @Override
    protected final void publishResults(CharSequence ignored, FilterResults results) {
        publishResults(constraint, results);
    }
}
