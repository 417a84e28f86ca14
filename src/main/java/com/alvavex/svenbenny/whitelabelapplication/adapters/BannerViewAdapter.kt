package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Intent
import android.net.Uri
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.alvavex.svenbenny.serviceplus.pojos.Banner
import com.nostra13.universalimageloader.core.ImageLoader

class BannerViewAdapter(private val mBanners: List<Banner>, private val mMaxWidth: Int, private val mMaxHeight: Int) : PagerAdapter() {
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val banner = mBanners[position]
        val imageView = ImageView(container.context)
        imageView.layoutParams = ViewGroup.LayoutParams(mMaxWidth, mMaxHeight)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        if (banner.link != null) {
            imageView.setOnClickListener { v -> v.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(banner.link))) }
        }
        ImageLoader.getInstance().displayImage(banner.image, imageView)
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int = mBanners.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`
}
