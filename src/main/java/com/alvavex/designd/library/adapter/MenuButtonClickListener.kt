/*
 * Opens a popup menu anchored to the card's menu button and sends the chosen entry, with the row's
 * item, to the adapter's optional onMenuItemClicked callback.
 */
package com.alvavex.designd.library.adapter

import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu

import com.alvavex.designd.library.R
import com.alvavex.designd.library.view.holder.LocalIssueViewHolder

internal class MenuButtonClickListener(private val holder: LocalIssueViewHolder, private val adapter: LocalIssueAdapter) : View.OnClickListener {

    override fun onClick(view: View) {
        val context = holder.itemView.context
        val popupMenu = PopupMenu(context, holder.menu)
        popupMenu.menuInflater.inflate(R.menu.local_issue_item_menu, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                val handler = adapter.onMenuItemClicked
                if (handler != null) {
                    // The item is looked up when an entry is chosen, not when the menu opens,
                    // using the holder's position at that moment.
                    return handler(adapter.data[holder.adapterPosition], item) ?: false
                }
                return false
            }
        })
        popupMenu.show()
    }
}
