/*
 * Binds a preview product item: its action buttons, favorite star, subscribe and sharing buttons,
 * and a swipeable pager of cover and extra images. setProduct looks up children through
 * ViewHolder, which caches them in this view's tag, then installs ItemViewHelper listeners,
 * choosing the read listener by contentType. The image pager pulses with an alpha animation while
 * a download reports no total size. Progress callbacks and product-info changes post the start or
 * cancel of that pulse to the view's message queue, so they run on the UI thread in the order they
 * were posted. Whether the sharing button shows is decided once, at inflation, from the service
 * config.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer

/**
 * View for a 'preview' product item.
 */
class ProductPreviewItemView : BaseProductItemView {
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null)

    private var mContext: Context? = null

    override fun setProduct(product: ProductInfo?) {
        super.setProduct(product)

        val purchaseButton = ViewHolder.get<Button>(this, R.id.purchase_button)
        val downloadButton = ViewHolder.get<Button>(this, R.id.download_button)
        val downloadCancelButton = ViewHolder.get<Button>(this, R.id.download_cancel_button)
        val readButton = ViewHolder.get<Button>(this, R.id.read_button)
        val playButton = ViewHolder.get<Button>(this, R.id.play_button)
        val previewBadge = ViewHolder.get<View>(this, R.id.badge_frame)
        val previewView = ViewHolder.get<Button>(this, R.id.preview_button)
        val favoriteView = ViewHolder.get<FavoriteStarView>(this, R.id.favorite_button)

        val subscribeView = ViewHolder.get<Button>(this, R.id.subscribe_button)

        val sharingView = ViewHolder.get<Button>(this, R.id.sharing_button)

        // progress views
        val readTextView = ViewHolder.get<View>(this, R.id.tap_to_read)
        // These lookups only store the views in ViewHolder's tag cache; the results are not used
        // here.
        ViewHolder.get<View>(this, R.id.extract_txt)
        ViewHolder.get<View>(this, R.id.extract_progress_txt)

        // Listeners are rebuilt on every setProduct, so each button acts on the current product;
        // those built with null as the third argument get no fragment manager.
        downloadButton!!.setOnClickListener(ItemViewHelper.DownloadClickListener(product, previewBadge, null))

        downloadCancelButton!!.setOnClickListener(ItemViewHelper.CancelDownloadClickListener(product, previewBadge, null))

        purchaseButton!!.setOnClickListener(ItemViewHelper.PurchaseClickListener(product, previewBadge, null))

        // contentType picks the reader: html, pdf and grid each get their own listener, and
        // anything else, including null, falls back to ReadClickListener. The context must be a
        // FragmentActivity or the cast throws.
        if (product!!.contentType != null && product.contentType.equals("html")){
            readButton!!.setOnClickListener(ItemViewHelper.ReadZipClickListener(product, previewBadge, (getContext() as FragmentActivity).supportFragmentManager))
        } else if (product.contentType != null && product.contentType.equals("pdf")){
            readButton!!.setOnClickListener(ItemViewHelper.ReadPDFClickListener(product, previewBadge, (getContext() as FragmentActivity).supportFragmentManager))
        } else if (product.contentType != null && product.contentType.equals("grid")){
            readButton!!.setOnClickListener(ItemViewHelper.ReadGridClickListener(product, previewBadge, (getContext() as FragmentActivity).supportFragmentManager))
        } else {
            readButton!!.setOnClickListener(ItemViewHelper.ReadClickListener(product, previewBadge, (getContext() as FragmentActivity).supportFragmentManager))
        }

        // Only video products get a play listener here; for other content types the play button's
        // listener is left as it was.
        if (product!!.contentType != null && product.contentType.equals("video")){
            playButton!!.setOnClickListener(ItemViewHelper.PlayVideoClickListener(product, previewBadge, (getContext() as FragmentActivity).supportFragmentManager))
        }

        // The preview button uses the same download listener as the download button, but is given
        // the fragment manager.
        previewView!!.setOnClickListener(ItemViewHelper.DownloadClickListener(product, previewBadge, (getContext() as FragmentActivity).supportFragmentManager))

        // first, unset the listener, so that we don't get called recursively when setting the state
        favoriteView!!.setOnCheckedChangeListener(null)
        val isFavorite = product!!.isFavorite
        favoriteView.isChecked = isFavorite!!
        // now reset the listener
        val clickCallbacks = (context as AlvaVexActivity) as FavoriteCallbacks
        // The context must be an AlvaVexActivity that also implements FavoriteCallbacks, or one of
        // the casts throws; later user toggles of the star are reported through it.
        favoriteView.setOnCheckedChangeListener(ItemViewHelper.FavoriteCheckedChangeListener(product, previewBadge, clickCallbacks))


        readTextView!!.setOnClickListener(ItemViewHelper.ReadClickListener(product, previewBadge, null))

        // A fresh adapter on each bind drops any pages left from a previous product.
        val pagerAdapter = ImagePagerAdapter()
        val pager = ViewHolder.get<ViewPager>(this, R.id.issue_preview_image_pager)
        pager!!.setAdapter(pagerAdapter)

        val pageContainer = findViewById<View>(R.id.pager_container)
        // Only an IssuePreviewPageContainer is handed the pager; any other container type is left
        // alone.
        if (pageContainer is IssuePreviewPageContainer) {
            val pagerContainer = pageContainer as IssuePreviewPageContainer
            pagerContainer.setViewPager(pager)
        }

        // Keeps up to two pages on each side of the current one attached, so nearby images are not
        // rebuilt on every swipe.
        pager.offscreenPageLimit = 2
        pager.pageMargin = resources.getDimensionPixelSize(R.dimen.issue_preview_item_image_negative_page_margin)


        // The cover comes first, then the extra images. For example, a cover plus two images gives
        // three pages with the cover at index 0; an empty or null cover is skipped.
        val imageUrls = ArrayList<String>()
        if (!TextUtils.isEmpty(mProduct!!.coverUrl)) {
            imageUrls.add(mProduct!!.coverUrl!!)
        }
        if (mProduct!!.imageUrls != null) {
            imageUrls.addAll(mProduct!!.imageUrls!!)
        }
        // The adapter gets its own copy of the list, and notifyDataSetChanged makes the pager read
        // getCount again.
        pagerAdapter.imageUrls = ArrayList(imageUrls)
        pagerAdapter.notifyDataSetChanged()

        val pagerIndicator = findViewById<View>(R.id.pager_indicator) as IssuePreviewPageIndicator?
        if (pagerIndicator != null) {
            // With one page or none, the indicator is made INVISIBLE rather than GONE, so it still
            // takes up its space in the layout.
            if (pagerAdapter.count > 1) {
                pagerIndicator.setViewPager(pager)
                pagerIndicator.setVisibility(View.VISIBLE)
            } else {
                pagerIndicator.setVisibility(View.INVISIBLE)
            }
        }

        // Visibility is decided on every bind, and a listener is set only when the button is
        // shown.
        if (BaseProductItemView.showSubscribeButton()) {
            subscribeView!!.setVisibility(View.VISIBLE)
            subscribeView.setOnClickListener(ItemViewHelper.SubscribeClickListener(product, previewBadge, null))
        } else {
            subscribeView!!.setVisibility(View.GONE)
        }

        sharingView!!.setOnClickListener(ItemViewHelper.ShareClickListener(product, previewBadge, null))
    }

    override fun onProductInfoChanged() {
        super.onProductInfoChanged()

        // make sure to cancel the indeterminate animation of the image pager
        post (object : Runnable {
            // Because this is posted, it runs after any progress update posted earlier, so a
            // product-info change ends the pulse even if that update started it.
            override fun run() {
                cancelIndeterminateAnimation()
            }
        })
    }

    /** Adapter implementation for the images view pager. */
    private inner class ImagePagerAdapter : PagerAdapter() {
        /**
         * Images are cached in memory and on disk and fade in over 250 ms.
         */
        private val displayOptions = DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(FadeInBitmapDisplayer(250))
                .build()

        /**
         * Null until setProduct assigns it; getCount treats null as zero pages.
         */
        var imageUrls: List<String>? = null

        /**
         * Each page is a new image view that is added to the container and returned as the page
         * key, which isViewFromObject compares by identity.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val context = container.context
            val imageView = CancelingImageView(context)

            val layoutParams = android.widget.FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER)
            // Only horizontal margins and padding are set; the vertical ones are zero.
            layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.issue_preview_item_image_margin), 0
                    , resources.getDimensionPixelSize(R.dimen.issue_preview_item_image_margin), 0)
            imageView.layoutParams = layoutParams
            imageView.setPadding(resources.getDimensionPixelSize(R.dimen.issue_preview_item_image_side_padding), 0
                    , resources.getDimensionPixelSize(R.dimen.issue_preview_item_image_side_padding), 0)

            imageView.scaleType = ImageView.ScaleType.FIT_CENTER

            val imageLoader = ImageLoader.getInstance()
            // The load runs asynchronously into the view; position indexes the list, which holds
            // the cover at 0 when there is one.
            imageLoader.displayImage(imageUrls!![position], imageView, displayOptions)

            container.addView(imageView)

            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Removing the view detaches it from the window, which runs CancelingImageView's
            // cleanup.
            container.removeView(`object` as View)
        }

        override fun getCount(): Int {
            return if (imageUrls != null) imageUrls!!.size else 0
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        /**
         * ImageView that cancels its pending image load and clears its drawable
         * when it is detached from the window.
         */
        private inner class CancelingImageView(context: Context) : ImageView(context) {
            override fun onDetachedFromWindow() {
                // Cancelling first stops a late load from setting a bitmap on a detached view;
                // clearing the drawable then drops the view's reference to the image.
                ImageLoader.getInstance().cancelDisplayTask(this)
                this.setImageDrawable(null)
                super.onDetachedFromWindow()
            }

        }
    }

    private fun startIndeterminateAnimation() {
        // Returns early when the layout has no pager, and starts only when no animation is set, so
        // repeated progress calls do not restart the pulse.
        val mImagePager = ViewHolder.get<ViewPager>(this, R.id.issue_preview_image_pager) ?: return
        if (mImagePager.animation == null) {
            // Alpha goes from 1.0 to 0.33 over 1000 ms and back, repeating until cancelled.
            val animation = AlphaAnimation(1.0f, 0.33f)
            animation.duration = 1000
            animation.repeatCount = Animation.INFINITE
            animation.repeatMode = Animation.REVERSE
            mImagePager.startAnimation(animation)
        }
    }

    private fun cancelIndeterminateAnimation() {
        val mImagePager = ViewHolder.get<ViewPager>(this, R.id.issue_preview_image_pager) ?: return
        val animation = mImagePager.animation
        animation?.cancel()
        // Clearing the animation lets startIndeterminateAnimation's null check pass again when the
        // next unknown-size download starts.
        mImagePager.animation = null
    }

    override fun onDownloadProgress(progressBytes: Long, totalBytes: Long, isProgressive: Boolean) {
        super.onDownloadProgress(progressBytes, totalBytes, isProgressive)

        // start or stop the indeterminate animation depending on whether the total size is known
        post(object : Runnable {
            override fun run() {
                // A total of 0 or less means the size is unknown. For example, 500 bytes of -1
                // starts the pulse, while 500 of 2000 stops it.
                if (totalBytes <= 0) {
                    //don't know the progress -> make sure that it cycles
                    startIndeterminateAnimation()
                } else {
                    cancelIndeterminateAnimation()
                }
            }
        })
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        if (isInEditMode) return

        // The cast requires the layout to contain a Button with this id.
        val mShareButton = findViewById<View>(R.id.sharing_button) as Button

        // Sharing is shown only when the service exists, has a config, and that config enables
        // sharing; if the service or config is null, the button is hidden.
        val mAppConfig = FulfillmentService.getService()?.mAppConfig
        if (mAppConfig != null && mAppConfig.isSharingEnabled) {
            mShareButton!!.setVisibility(View.VISIBLE)
        } else {
            mShareButton!!.setVisibility(View.GONE)
        }

        // ScrollingMovementMethod lets a long description scroll inside its own bounds.
        val descriptionView = this.findViewById<View>(R.id.product_description) as TextView
        if (descriptionView != null) {
            descriptionView!!.setMovementMethod(ScrollingMovementMethod())
        }
    }
}
