/*
 * Keeps a normal product item's favorite star in step with the product's download state on narrow
 * screens, and lets a clickable star descriptor toggle the star. When product info changes, the
 * base update runs first. Then, on displays under 480dp in the measured dimension, the star is
 * hidden while downloading and shown otherwise, with the change sent through runOnMainThread.
 * After inflation, clicks on the descriptor are forwarded to the star found inside it.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R

/**
 * View for a 'normal' product item.
 */
class ProductItemView : BaseProductItemView {
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null, 0)

    override fun onProductInfoChanged() {
        super.onProductInfoChanged()

        // on small screens, hide the favorite button while the product is downloading
        val config = context.resources.configuration
        // Takes the height in landscape and the width in portrait; e.g. a 400x800dp phone yields
        // 400 in either orientation, so it counts as small.
        val smallestWidthDp
                = if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) config.screenHeightDp
                else config.screenWidthDp

        if (smallestWidthDp < 480) {
            val favoriteButton: View? = findViewById(R.id.favorite_button)
            // Layouts without a star have nothing to show or hide.
            if (favoriteButton == null) return

            val product = mProduct!!
            // Both downloading states hide the star; any other state shows it again, so a view
            // whose download has ended gets its star back.
            if (product.state == ProductInfo.STATE_DOWNLOADING
                    || product.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                runOnMainThread(HideViewRunnable(favoriteButton))
            } else {
                runOnMainThread(ShowViewRunnable(favoriteButton))
            }
        }
    }

    /**
     * A runnable that that shows a view.
     */
    private class ShowViewRunnable(private val view: View) : Runnable {
        override fun run() {
            view!!.visibility = View.VISIBLE
        }
    }

    /**
     * A runnable that that hides a view.
     */
    private class HideViewRunnable(private val view: View) : Runnable {
        override fun run() {
            view!!.visibility = View.GONE
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        if (isInEditMode) return

        val favoriteIcon = findViewById<View>(R.id.issue_title_star_descr)
        // Only a clickable descriptor gets the listener, and the listener looks for the star
        // inside the clicked view, so the star must be a descendant of the descriptor.
        if (favoriteIcon.isClickable) {
            favoriteIcon.setOnClickListener(FavoriteToggleListener)
        }
    }

    /**
     * OnClickListener that toggles the favorite star found inside the clicked view.
     */
    private object FavoriteToggleListener : View.OnClickListener {
        override fun onClick(view: View) {
            val button = view.findViewById<View>(R.id.favorite_button) as FavoriteStarView
            button.toggle()
        }
    }
}
