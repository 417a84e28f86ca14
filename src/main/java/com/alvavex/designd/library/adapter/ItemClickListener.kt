/*
 * Forwards a tap on a row to the adapter's optional onItemClicked callback, along with the holder
 * and the item it currently shows.
 */
package com.alvavex.designd.library.adapter

import android.view.View

import com.alvavex.designd.library.view.holder.LocalIssueViewHolder

internal class ItemClickListener(private val holder: LocalIssueViewHolder, private val adapter: LocalIssueAdapter) : View.OnClickListener {
    override fun onClick(view: View) {
        val clickHandler = adapter.onItemClicked
        if (clickHandler != null) {
            val holderPos = holder.adapterPosition
            // A negative position means the holder is not bound to any item, so the tap is not
            // reported.
            if (holderPos < 0) return
            clickHandler(holder, adapter.data[holderPos])
        }
    }
}
