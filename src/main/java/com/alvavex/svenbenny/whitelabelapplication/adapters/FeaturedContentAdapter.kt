package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.nostra13.universalimageloader.core.ImageLoader

class FeaturedContentAdapter : PagerAdapter() {
    private var mClickListener: View.OnClickListener? = null
    private val mImageUrls = ArrayList<String>()

    fun setClickListener(listener: View.OnClickListener?) {
        mClickListener = listener
    }

    fun setProductInfo(product: ProductInfo) {
        mImageUrls.clear()
        product.coverUrl?.let { mImageUrls.add(it) }
        product.imageUrls?.let { mImageUrls.addAll(it) }
        notifyDataSetChanged()
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(container.context)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.setOnClickListener(mClickListener)
        ImageLoader.getInstance().displayImage(mImageUrls[position], imageView)
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int = mImageUrls.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`
}
