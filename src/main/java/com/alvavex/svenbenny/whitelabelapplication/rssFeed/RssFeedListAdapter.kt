/*
 * Binds a fixed list of RSS items to RecyclerView rows. Each row shows the item's title and
 * description and opens its link in WebViewActivity when tapped. It also loads the item's image
 * through Universal Image Loader, or hides the image when the item has none. Rows are read from
 * the list by position, and the list's size sets the row count.
 */
package com.alvavex.svenbenny.whitelabelapplication.rssFeed

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alvavex.svenbenny.mibkit.activities.WebViewActivity
import com.alvavex.svenbenny.whitelabelapplication.R
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader

class RssFeedListAdapter(private val mRssFeedModels: List<RssFeedModel>,
                         val activity: Activity) : RecyclerView.Adapter<RssFeedListAdapter.FeedModelViewHolder>() {

    class FeedModelViewHolder(val rssFeedView: View) : RecyclerView.ViewHolder(rssFeedView)

    /**
     * One option set is shared by all rows and caches downloaded images in memory and on disk, so
     * rebinding a recycled row can reuse the image instead of fetching it again.
     */
    private val mDisplayImageOptions = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RssFeedListAdapter.FeedModelViewHolder {
        return RssFeedListAdapter.FeedModelViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_rss_feed, parent, false))
    }

    override fun onBindViewHolder(holder: RssFeedListAdapter.FeedModelViewHolder, position: Int) {
        val rssFeedModel = mRssFeedModels[position]


        (holder.rssFeedView.findViewById(R.id.feed_title) as TextView).text = rssFeedModel.title
        (holder.rssFeedView.findViewById(R.id.feed_description) as TextView).text = rssFeedModel.description

        val link = holder.rssFeedView.findViewById(R.id.rss_feed_linear_view) as LinearLayout
        // The listener captures this row's model, so a tap opens the link bound most recently;
        // rebinding a recycled row replaces the listener.
        link.setOnClickListener {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtras(WebViewActivity.createBundle(rssFeedModel.link, false, false))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        }

        val imageView = holder.rssFeedView.findViewById(R.id.feed_image) as ImageView
        // A null or empty URL hides the image. Otherwise the view has to be made visible again,
        // because a recycled row may have been hidden by an earlier item.
        if (rssFeedModel.feedImage == null || rssFeedModel.feedImage == "") {
            imageView.visibility = View.GONE
        } else {
            imageView.visibility = View.VISIBLE
            ImageLoader.getInstance().displayImage(rssFeedModel.feedImage, imageView, mDisplayImageOptions)
        }
    }

    override fun getItemCount(): Int {
        return mRssFeedModels.size
    }
}
