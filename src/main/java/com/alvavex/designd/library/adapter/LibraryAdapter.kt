/*
 * Base RecyclerView adapter that reads the item count, view type and stable id straight from data,
 * so subclasses only create and bind holders.
 */
package com.alvavex.designd.library.adapter

import android.support.v7.widget.RecyclerView

import com.alvavex.designd.library.model.LibraryItem
import com.alvavex.designd.library.view.holder.LibraryViewHolder

abstract class LibraryAdapter<VH, Item : LibraryItem>(var data: List<Item> = ArrayList())
    : RecyclerView.Adapter<VH>() where VH : LibraryViewHolder {

    override fun getItemCount() = data.size

    /**
     * The item's layoutType becomes the viewType that a subclass receives in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int) = data[position].layoutType

    override fun getItemId(position: Int) = data[position].id
}
