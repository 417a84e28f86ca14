package com.alvavex.designd.library.view.holder

import android.view.View

/**
 * A card of a downloaded issue.
 */
class LocalIssueViewHolder(itemView: View) : LibraryViewHolder(itemView)
