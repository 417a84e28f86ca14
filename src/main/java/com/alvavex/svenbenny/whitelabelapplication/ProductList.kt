package com.alvavex.svenbenny.whitelabelapplication

import android.database.DataSetObservable
import android.database.DataSetObserver
import android.text.TextUtils
import android.widget.Filter
import android.widget.Filterable

import java.util.Collections
import java.util.TreeSet
import java.util.concurrent.ConcurrentSkipListSet
import java.util.regex.Pattern

/**
 * Products stay sorted by TypeThenIdComparator. Add, remove and clear never notify observers;
 * callers must call notifyDataSetChanged themselves.
 */
class ProductList : Iterable<ProductInfo>, Filterable {
    /**
     * Used for synchronization when appending data to the data sets.
     */
    private val mDataLock = Any()
    private val mDataSetObservable = DataSetObservable()
    /**
     * The underlying data set for this list.
     */
    private val mData: MutableSet<ProductInfo> = ConcurrentSkipListSet(sComparator)
    /**
     * The filtered data set for this list, used during searches.
     */
    private val mFilteredData: MutableSet<ProductInfo> = ConcurrentSkipListSet(sComparator)
    /**
     * Read-only view that still reflects later changes to the backing set.
     */
    val data: Set<ProductInfo>
        /**
         * Returns the underlying [Set] of products in this list.
         *
         * @return The underlying [Set] of products in this list.
         */
        get() = Collections.unmodifiableSet(mData)
    val filteredData: Set<ProductInfo>
        /**
         * Returns the filtered set of products.
         *
         * @return The filtered set of products.
         */
        get() = Collections.unmodifiableSet(mFilteredData)
    private val mFilter = ProductSearchFilter()
    fun registerDataSetObserver(observer: DataSetObserver) {
        mDataSetObservable.registerObserver(observer)
    }

    fun unregisterDataSetObserver(observer: DataSetObserver) {
        mDataSetObservable.unregisterObserver(observer)
    }

    /**
     * The set treats items as duplicates when their type and ID are equal, so such an item is not
     * added and false is returned.
     */
    fun add(p: ProductInfo): Boolean {
        synchronized(mDataLock) { return mData.add(p) }
    }

    fun addAll(products: Collection<ProductInfo>): Boolean {
        synchronized(mDataLock) { return mData.addAll(products) }
    }

    fun remove(p: ProductInfo): Boolean {
        synchronized(mDataLock) { return mData.remove(p) }
    }

    fun removeAll(products: Collection<ProductInfo>): Boolean {
        synchronized(mDataLock) { return mData.removeAll(products) }
    }

    /**
     * Replaces an element with the same type and ID by p, because add alone would keep the old
     * one. Returns true when p was added or swapped in.
     */
    fun put(p: ProductInfo): Boolean {
        synchronized(mDataLock) { // Add may not replace inserts inside if there is a previous element
            return if (mData.add(p)) {
                true
            } else {
                if (mData.remove(p)) {
                    mData.add(p)
                } else {
                    false
                }
            }
        }
    }

    fun clear() {
        if (!mData.isEmpty()) {
            synchronized(mDataLock) { mData.clear() }
        }
    }

    /**
     * Reruns the last search text. Filter runs the search on a worker thread and publishes the
     * results on the UI thread.
     */
    fun updateFilter() {
        mFilter.filter(mFilter.mConstraint)
    }

    fun notifyDataSetChanged() {
        mDataSetObservable.notifyChanged()
    }

    fun notifyDataSetInvalidated() {
        mDataSetObservable.notifyInvalidated()
    }

    /**
     * A ConcurrentSkipListSet iterator never throws ConcurrentModificationException and may or may
     * not show changes made during iteration.
     */
    override fun iterator(): Iterator<ProductInfo> {
        return mData.iterator()
    }

    /**
     * Finds a [ProductInfo] with the specified ID and type.
     *
     * @param id The ID of the product info.
     * @param type The type of the product info.
     * @return The [ProductInfo] associated with the specified info, or null.
     */
    fun getProductItem(id: Long, type: Int): ProductInfo? {
        // Linear scan over all products.
        for (item in mData) {
            if (item.id == id && item.type == type) {
                return item
            }
        }

        return null
    }

    /**
     * Finds a [ProductInfo] with the specified directory.
     *
     * @param issueDirectory The path of the issue.
     * @return The [ProductInfo] associated with the directory, or null.
     */
    fun getProductItem(issueDirectory: String): ProductInfo? {
        for (item in mData) {
            if (issueDirectory == item.issueDirectory) {
                return item
            }
        }

        return null
    }

    override fun getFilter(): Filter {
        return mFilter
    }

    /**
     * The filter used to filter the products by title or description.
     */
    inner class ProductSearchFilter : Filter() {
        /**
         * Last constraint used, kept so that updateFilter can repeat it; an empty value means no
         * search.
         */
        var mConstraint: CharSequence = ""
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val filterResults = FilterResults()

            mConstraint = constraint
            // An empty constraint returns empty results, and publishResults then shows every
            // product instead.
            if (TextUtils.isEmpty(constraint)) {
                return filterResults
            }

            /*
             * Regex searching:
             * "(?i:" Means it is case insensitive
             * ".*" matches any characters around the quoted search text
             */
            val regex = Pattern.compile("(?i:.*" + Pattern.quote(constraint.toString()) + ".*)")
            // Uses the same comparator, so matches collapse into one entry exactly as they do in
            // mData.
            val filteredItems: MutableSet<ProductInfo> = TreeSet(sComparator)
            for (p in mData) {
                // Title and description are joined by a newline, so a plain query cannot match
                // across the end of one and the start of the other.
                val matcher = regex.matcher(p.title + "\n" + p.description)
                if (matcher.find()) {
                    filteredItems.add(p)
                }
            }
            filterResults.values = filteredItems
            filterResults.count = filteredItems.size
            return filterResults
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // Cleared before refilling, and observers are notified even when nothing matched.
            mFilteredData.clear()
            if (TextUtils.isEmpty(constraint)) {
                // If no search parameters where specified, send all products
                synchronized(mDataLock) {
                    mFilteredData.addAll(
                        mData
                    )
                }
            } else if (results.count != -1 && results.values != null) {
                mFilteredData.addAll(results.values as Collection<ProductInfo>)
            }
            notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * This comparator is used to sort product info objects in the set of downloaded
         * magazines.
         */
        private val sComparator: Comparator<ProductInfo> =
            TypeThenIdComparator
    }
}
