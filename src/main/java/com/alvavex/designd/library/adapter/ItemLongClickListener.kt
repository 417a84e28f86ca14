/*
 * Forwards a long press on a row to the adapter's optional onItemLongClick callback and returns
 * that callback's answer as whether the press was consumed.
 */
package com.alvavex.designd.library.adapter

import android.view.View

import com.alvavex.designd.library.view.holder.LocalIssueViewHolder

internal class ItemLongClickListener(private val holder: LocalIssueViewHolder, private val adapter: LocalIssueAdapter) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        val clickHandler = adapter.onItemLongClick
        if (clickHandler != null) {
            val holderPos = holder.adapterPosition
            // A holder that is not bound reports a negative position, and returning false leaves
            // the press unconsumed.
            if (holderPos < 0) return false
            return clickHandler(holder, adapter.data[holderPos]) ?: false
        }
        return false
    }
}
