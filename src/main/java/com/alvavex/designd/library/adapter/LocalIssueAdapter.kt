/*
 * Shows LocalIssueModel items as cards and passes clicks, long presses and popup-menu choices to
 * optional callbacks given at construction. Each new holder gets one listener per gesture. Those
 * listeners read the callbacks and data back from this adapter when they fire. Binding fills in
 * the card text and picks a cover source from the description string.
 */
package com.alvavex.designd.library.adapter

import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.alvavex.designd.library.R
import com.alvavex.designd.library.model.LocalIssueModel
import com.alvavex.designd.library.view.holder.LocalIssueViewHolder
import com.squareup.picasso.Picasso

class LocalIssueAdapter(data: MutableList<LocalIssueModel> = mutableListOf(),
                        val onItemClicked: ((holder: LocalIssueViewHolder, item: LocalIssueModel) -> Unit)? = null,
                        val onItemLongClick: ((holder: LocalIssueViewHolder, item: LocalIssueModel) -> Boolean)? = null,
                        val onMenuItemClicked: ((item: LocalIssueModel, menuItem: MenuItem) -> Boolean)? = null)
    : LibraryAdapter<LocalIssueViewHolder, LocalIssueModel>(data) {

    companion object {
        private const val TAG = "LocalIssueAdapter"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocalIssueViewHolder {
        // viewType is the item's layoutType, taken from LibraryAdapter.getItemViewType. For
        // example, 3 gives the big card, and any value outside 0 to 3 falls back to the medium
        // layout.
        val layout: Int = when (viewType) {
            0 -> R.layout.library_item_banner
            1 -> R.layout.library_item_small
            2 -> R.layout.library_item_medium
            3 -> R.layout.library_item_big
            else -> R.layout.library_item_medium
        }

        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        // The listeners read the holder's adapterPosition only when an event fires, so they stay
        // correct after the holder is rebound to another item.
        return LocalIssueViewHolder(view).apply {
            itemView.setOnClickListener(ItemClickListener(this, this@LocalIssueAdapter))
            itemView.setOnLongClickListener(ItemLongClickListener(this, this@LocalIssueAdapter))
            menu?.setOnClickListener(MenuButtonClickListener(this, this@LocalIssueAdapter))
        }
    }

    override fun onBindViewHolder(holder: LocalIssueViewHolder, position: Int) {
        val item = data[position] as LocalIssueModel
        holder.cardView!!.isSelected = item.selected
        holder.title!!.text = item.title
        holder.description!!.text = item.description

        // The price view, when the chosen layout has one, is always hidden for local issues.
        holder.price?.visibility = View.GONE

        // The description selects the cover source. pdf loads coverPath as a local file. html and
        // grid show a fixed drawable. video builds a micro thumbnail from the data file under
        // path. Any other value loads coverPath as given.
        if (item.description == "pdf") {
            Picasso.get().load("file://" + item.coverPath).placeholder(R.drawable.pdf_type).into(holder.cover)
        } else if (item.description == "html") {
            Picasso.get().load(R.drawable.html_type).placeholder(item.coverFallback).into(holder.cover)
        } else if (item.description == "video") {
            val bitmap = ThumbnailUtils.createVideoThumbnail(item.path + "/data", MediaStore.Images.Thumbnails.MICRO_KIND)
            holder.cover!!.setImageBitmap(bitmap)
        } else if (item.description == "grid") {
            Picasso.get().load(R.drawable.grid_type).placeholder(item.coverFallback).into(holder.cover)
        } else {
            Picasso.get().load(item.coverPath).placeholder(item.coverFallback).into(holder.cover)
        }
    }
}
