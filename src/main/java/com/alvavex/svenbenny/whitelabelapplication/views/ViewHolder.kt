package com.alvavex.svenbenny.whitelabelapplication.views

import android.util.SparseArray
import android.view.View

/**
 * Caches child view lookups in a SparseArray stored as the parent view's tag.
 */
object ViewHolder {
    /**
     * Child views are cached by id in a SparseArray kept as the parent's tag, which replaces any
     * other tag.
     */
    fun <T : View> get(view: View, id: Int): T? {
        var viewHolder: SparseArray<View>? = view.getTag() as? SparseArray<View>
        if (viewHolder == null) {
            viewHolder = SparseArray<View>()
            view.setTag(viewHolder)
        }

        var childView: View? = viewHolder!!.get(id)
        // A child that was not found is stored as null and searched for again on each call.
        if (childView == null) {
            childView = view.findViewById(id)
            viewHolder!!.put(id, childView)
        }
        // Unchecked cast: a wrong type fails only where the caller uses it.
        return childView as T?
    }
}
