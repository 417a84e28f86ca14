package com.alvavex.designd.library.view.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alvavex.designd.library.R

/**
 * The views of one library card; a layout may leave any of them out.
 */
open class LibraryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val cardView: View? = itemView.findViewById(R.id.library_item_card)
    val title: TextView? = itemView.findViewById(R.id.library_item_title)
    val description: TextView? = itemView.findViewById(R.id.library_item_description)
    val price: TextView? = itemView.findViewById(R.id.library_item_price)
    val cover: ImageView? = itemView.findViewById(R.id.library_item_cover)
    val menu: View? = itemView.findViewById(R.id.library_item_menu)
}
