package com.alvavex.designd.library.view.holder

import android.view.View

/**
 * A card of an issue, subscription or banner in the store.
 */
class PublishViewHolder(itemView: View) : LibraryViewHolder(itemView)
