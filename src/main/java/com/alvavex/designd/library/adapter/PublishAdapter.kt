/*
 * Shows a list of library items as RecyclerView rows, using one PublishViewHolder type for every
 * kind of item. onCreateViewHolder picks a layout from the numeric view type and attaches click
 * and long-click listeners once per holder. Those listeners look up the row's current item by
 * adapterPosition and pass it to the optional callbacks. onBindViewHolder branches on the item's
 * concrete model class to fill text, visibility and Picasso cover images. For issue rows it also
 * wires a popup menu whose selections go to onMenuItemClicked.
 */
package com.alvavex.designd.library.adapter

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import com.alvavex.designd.library.R
import com.alvavex.designd.library.model.BannerModel
import com.alvavex.designd.library.model.IssueModel
import com.alvavex.designd.library.model.LibraryItem
import com.alvavex.designd.library.model.SubscriptionModel
import com.alvavex.designd.library.view.holder.PublishViewHolder
import com.squareup.picasso.Picasso

/**
 * Every callback is optional; when one is null, a plain click does nothing and long clicks and
 * menu selections report that the event was not handled.
 */
class PublishAdapter(
        data: List<LibraryItem> = mutableListOf(),
        val onItemClicked: ((PublishViewHolder, LibraryItem) -> Unit)? = null,
        val onItemLongClick: ((PublishViewHolder, LibraryItem) -> Boolean)? = null,
        val onMenuItemClicked: ((LibraryItem, MenuItem) -> Boolean)? = null
) : LibraryAdapter<PublishViewHolder, LibraryItem>(data) {
    override fun onBindViewHolder(holder: PublishViewHolder, position: Int) {
        // Items that are not a banner, issue or subscription fall into the empty else branch and
        // leave the recycled holder's views as they were.
        data[position].let { item ->
            when (item) {
                is BannerModel -> {
                    Picasso.get()
                            .load(item.imageUrl)
                            .into(holder.cover)
                }

                is IssueModel -> {
                    // Copies the model's selected flag onto the card, so the card's selected state
                    // follows the item.
                    holder.cardView!!.isSelected = item.selected
                    holder.title!!.text = item.title
                    holder.description!!.text = item.description
                    holder.menu!!.visibility = View.VISIBLE
                    holder.price!!.text = item.price
                    // The price view is shown only when the item has a price and is hidden
                    // otherwise.
                    holder.price?.visibility = if (item.price != null) View.VISIBLE else View.GONE
                    holder
                            .menu
                            ?.setOnClickListener {
                                PopupMenu(holder.itemView.context, holder.menu!!).apply {
                                    menuInflater.inflate(R.menu.issue_item_menu, menu)
                                    setOnMenuItemClickListener {
                                        // The item is read through the holder's adapterPosition
                                        // when the menu entry is picked, not captured at bind
                                        // time, so it matches the row's current position. If there
                                        // is no callback, false reports the click as not consumed.
                                        onMenuItemClicked?.invoke(data[holder.adapterPosition], it)
                                                ?: false
                                    }
                                    show()
                                }
                            }
                    // Picasso loads the cover asynchronously into the holder's cover view.
                    Picasso.get()
                            .load(item.coverUrl)
                            .into(holder.cover)
                }

                is SubscriptionModel -> {
                    holder.title!!.text = item.title
                    holder.description!!.text = item.description
                    // Subscription rows hide the menu button, unlike issue rows.
                    holder.menu!!.visibility = View.GONE
                    holder.price!!.text = item.price
                    holder.price?.visibility = if (item.price != null) View.VISIBLE else View.GONE
                    holder
                            .menu
                            ?.setOnClickListener {
                                PopupMenu(holder.itemView.context, holder.menu!!).apply {
                                    menuInflater.inflate(R.menu.subscription_item_menu, menu)
                                    setOnMenuItemClickListener {
                                        onMenuItemClicked?.invoke(data[holder.adapterPosition], it)
                                                ?: false
                                    }
                                    show()
                                }
                            }
                    Picasso.get()
                            .load(item.coverUrl)
                            .into(holder.cover)
                }

                else -> {
                }
            }
        }
    }

    /**
     * View type 0 gives the banner layout, 1 small, 2 medium and 3 big; any other value, such as
     * 7, falls back to the medium layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PublishViewHolder {
        return LayoutInflater.from(parent.context).let { inflater ->
            val layout = when (viewType) {
                0 -> R.layout.library_item_banner
                1 -> R.layout.library_item_small
                2 -> R.layout.library_item_medium
                3 -> R.layout.library_item_big
                else -> R.layout.library_item_medium
            }
            // Passing false for attachToRoot leaves adding the view to RecyclerView. The listeners
            // are set here once per holder instead of on every bind.
            PublishViewHolder(inflater.inflate(layout, parent, false)).apply {
                itemView.setOnClickListener {
                    // A negative adapterPosition means the holder has no current position, so the
                    // click is dropped rather than indexing the list with it.
                    if (adapterPosition >= 0) onItemClicked?.invoke(this, data[adapterPosition])
                }
                // The long click counts as consumed only when a callback exists and returns true;
                // otherwise false lets default handling continue.
                itemView.setOnLongClickListener { adapterPosition >= 0 && onItemLongClick?.invoke(this, data[adapterPosition]) == true }
            }
        }
    }

}
