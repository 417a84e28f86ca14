/*
 * A featured-content view shows one product and sends taps to a preview, HTML, PDF, grid or issue
 * reader, depending on the product's state and content type. It also shows download and extraction
 * progress. Click listeners are wired once a product exists, from onFinishInflate or setProduct.
 * onProductInfoChanged rebuilds the pager adapter, texts, subscribe button and progress groups on
 * the main thread. The view registers with the default EventBus when inflated and stays registered
 * until endEvent is called. Through that registration, DownloadFeaturedContentEvent switches the
 * buttons between downloading and ready for the matching product id.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.content.SharedPreferences
import android.text.method.ScrollingMovementMethod
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.alvavex.svenbenny.mibkit.utils.ClickableAreaTriggerActionState
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.adapters.FeaturedContentAdapter
import com.alvavex.svenbenny.whitelabelapplication.events.DownloadFeaturedContentEvent
import com.alvavex.svenbenny.whitelabelapplication.events.IssuePreviewEvent
import de.greenrobot.event.EventBus

class FeaturedContentView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : BaseProductItemView(context, attrs, defStyle), ProductInfo.ProductInfoChangedListener {

    private var mFeaturedContentViewPager: FeaturedContentViewPager? = null
    private var mSubscribeButton: Button? = null
    /**
     * One listener is shared by this view and by every page of the pager adapter, so a tap
     * anywhere on the card follows the same routing.
     */
    private val mOnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            if (mProduct != null) {
                // Any state other than these two posts a preview event and returns early, so the
                // code below only sees READY or DOWNLOADING_READY_TO_READ.
                if (mProduct!!.state != ProductInfo.STATE_READY) {
                    if (mProduct!!.state != ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                        val event = IssuePreviewEvent()
                        event.mProduct = mProduct
                        event.mOnlyThisProduct = true
                        EventBus.getDefault().post(event)
                        return
                    }

                }


                // The content type match is case-sensitive, so "HTML" misses this branch. "video"
                // has no branch here, so video products fall through to the preview check or
                // openIssue.
                if (mProduct!!.contentType != null && mProduct!!.contentType.equals("html", ignoreCase = false)) {
                    ItemViewHelper.openHTMLContent(mProduct!!)
                }else if(mProduct!!.contentType!= null && mProduct!!.contentType.equals("pdf", ignoreCase = false)){
                    ItemViewHelper.openPDFContent(mProduct!!)
                }else if(mProduct!!.contentType!= null && mProduct!!.contentType.equals("grid", ignoreCase = false)){
                    ItemViewHelper.openGridContent(mProduct!!)
                } else if (showPreviewButton() && mProduct!!.interactablePreviewEnable && !mProduct!!.isEntitled && mProduct!!.verticalPreviewToIndex > 0) {
                    // Non-entitled issue with an interactive preview
                    if (mProduct!!.state == ProductInfo.STATE_READY) {
                        // This path needs a preview button, an interactive preview, no entitlement
                        // and a positive preview index. A READY issue then shows the preview,
                        // while one still downloading but readable opens directly.
                        val event = IssuePreviewEvent()
                        event.mProduct = mProduct
                        event.mOnlyThisProduct = true
                        EventBus.getDefault().post(event)
                    } else if (mProduct!!.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                        ItemViewHelper.openIssue(mProduct!!)
                    }
                } else {
                    // Content with no type, or with a type not matched above, opens as a regular
                    // issue.
                    ItemViewHelper.openIssue(mProduct!!)


                }

                // After any routing that did not return early, the stored search entry is deleted.
                // commit writes it synchronously. The preferences and editor land in companion
                // fields, so each click overwrites the values shared by all instances.
                mSharedPreferences = view.context.getSharedPreferences(FeaturedContentView.PREFS_PAN_AMERICANO_SEARCH_FILE, Context.MODE_PRIVATE)
                mEditor = mSharedPreferences!!.edit()
                if (mSharedPreferences!!.contains(FeaturedContentView.PREFS_PAN_AMERICANO_SEARCHED_DATA)) {
                    mEditor!!.remove(FeaturedContentView.PREFS_PAN_AMERICANO_SEARCHED_DATA)
                    mEditor!!.commit()
                }
                // getInstance is called with the context before the static saveReadValue; its
                // return value is not used.
                ClickableAreaTriggerActionState.getInstance(view.context)
                ClickableAreaTriggerActionState.saveReadValue(1)
            }
        }
    }

    /**
     * In edit mode the method returns before the button lookup and before EventBus registration.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        if (isInEditMode) return
        mSubscribeButton = findViewById<View>(R.id.subscribe_button) as Button
        if (mProduct != null)
            // A product is usually set after inflation, in which case setProduct attaches the
            // listeners instead.
            setClickListeners()
        mFeaturedContentViewPager = findViewById<View>(R.id.featured_content_previews) as FeaturedContentViewPager
        // Two pages on each side of the current one stay created.
        mFeaturedContentViewPager!!.offscreenPageLimit = 2

        this.startEvent()
    }

    /**
     * The caller must ensure mProduct is non-null, because every listener is built with
     * mProduct!!. Each listener captures the current product, so this runs again whenever
     * setProduct supplies a new one.
     */
    private fun setClickListeners() {
        setOnClickListener(mOnClickListener)
        mDownloadButton?.setOnClickListener(ItemViewHelper.DownloadClickListener(mProduct!!, mNewBadgeView, null))
        mCancelDownloadButton?.setOnClickListener(ItemViewHelper.CancelDownloadClickListener(mProduct!!, mNewBadgeView, null))
        mPurchaseButton?.setOnClickListener(ItemViewHelper.PurchaseClickListener(mProduct!!, mNewBadgeView, null))
        if (mReadNowButton != null) {
            // The read button has five variants. html, pdf, video and grid each get their own
            // listener, and any other or null type uses the plain read listener.
            if (mProduct!!.contentType != null && mProduct!!.contentType.equals("html", ignoreCase = false)) {
                mReadNowButton!!.setOnClickListener(ItemViewHelper.ReadZipClickListener(mProduct!!, mNewBadgeView, null))
            }else if(mProduct!!.contentType!= null && mProduct!!.contentType.equals("pdf", ignoreCase = false)){
                mReadNowButton!!.setOnClickListener(ItemViewHelper.ReadPDFClickListener(mProduct!!, mNewBadgeView, null))
            }else if(mProduct!!.contentType!= null && mProduct!!.contentType.equals("video", ignoreCase = false)){
                mReadNowButton!!.setOnClickListener(ItemViewHelper.PlayVideoClickListener(mProduct!!, mNewBadgeView, null))
            }else if(mProduct!!.contentType!= null && mProduct!!.contentType.equals("grid", ignoreCase = false)){
                mReadNowButton!!.setOnClickListener(ItemViewHelper.ReadGridClickListener(mProduct!!, mNewBadgeView, null))
            }else {
                mReadNowButton!!.setOnClickListener(ItemViewHelper.ReadClickListener(mProduct!!, mNewBadgeView, null))
            }
        }
    }

    /**
     * Listeners are only rebound for a non-null product; passing null leaves the previous
     * listeners in place.
     */
    override fun setProduct(p: ProductInfo?) {
        super.setProduct(p)
        if (mProduct != null) {
            setClickListeners()
        }
    }


    /**
     * A null product skips the whole refresh. All view updates are posted through runOnMainThread.
     */
    override fun onProductInfoChanged() {
        super.onProductInfoChanged()
        if (mProduct == null)
            return

        runOnMainThread(Runnable {
            // An existing FeaturedContentAdapter is reused and only gets new product info.
            // Assigning it back to the pager makes the pager rebuild its pages.
            var adapter = mFeaturedContentViewPager!!.adapter as? FeaturedContentAdapter
            if (adapter == null) {
                adapter = FeaturedContentAdapter()
                adapter!!.setClickListener(mOnClickListener)
            }
            adapter.setProductInfo(mProduct!!)
            mFeaturedContentViewPager!!.adapter = adapter

            // The title view is required (hard cast), while the description view is optional (safe
            // cast).
            val txtTitle = findViewById<View>(R.id.product_title) as TextView
            txtTitle.text = mProduct!!.title

            val txtDescription = findViewById<View>(R.id.product_description) as? TextView
            if(txtDescription!=null) {
                txtDescription.text = mProduct!!.description
                txtDescription.movementMethod = ScrollingMovementMethod()
                // Let the description scroll instead of the surrounding views
                txtDescription.setOnTouchListener(View.OnTouchListener { v, _ ->
                    v.parent.requestDisallowInterceptTouchEvent(true)
                    // Returning false lets the TextView still handle the touch itself, so it
                    // scrolls while the parent is told not to intercept.
                    false
                })
            }
            if(mSubscribeButton!=null) {
                // When hidden, the subscribe button uses GONE, so it takes no layout space.
                if (showSubscribeButton()) {
                    mSubscribeButton!!.visibility = View.VISIBLE
                    mSubscribeButton!!.setOnClickListener(ItemViewHelper.SubscribeClickListener(mProduct!!, mNewBadgeView, null))
                } else {
                    mSubscribeButton!!.visibility = View.GONE
                }
            }

                // There are three layouts. Either downloading state shows the cancel group with
                // the percent text, decompressing shows the extract group, and any other state
                // hides both. The member views are assumed non-null here.
                val state = mProduct!!.state
                if (state == ProductInfo.STATE_DOWNLOADING || state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                    val extractGroup = findViewById<View>(R.id.extract_group)
                    extractGroup.visibility = View.GONE
                    mExtractingTxt!!.visibility = View.GONE
                    mExtractingProgress!!.visibility = View.GONE
                    val downCancelGroup = findViewById<View>(R.id.download_cancel_group)
                    downCancelGroup.visibility = View.VISIBLE
                    mCancelDownloadButton!!.visibility = View.VISIBLE
                    mDownloadTextView!!.visibility = View.VISIBLE

                } else if (state == ProductInfo.STATE_DECOMPRESSING) {
                    val downCancelGroup = findViewById<View>(R.id.download_cancel_group)
                    downCancelGroup.visibility = View.GONE
                    mCancelDownloadButton!!.visibility = View.GONE
                    mDownloadTextView!!.visibility = View.GONE
                    val extractGroup = findViewById<View>(R.id.extract_group)
                    extractGroup.visibility = View.VISIBLE
                    mExtractingTxt!!.visibility = View.VISIBLE
                    mExtractingProgress!!.visibility = View.VISIBLE
                } else {
                    val extractGroup = findViewById<View>(R.id.extract_group)
                    extractGroup.visibility = View.GONE
                    val downCancelGroup = findViewById<View>(R.id.download_cancel_group)
                    downCancelGroup.visibility = View.GONE
                    mCancelDownloadButton!!.visibility = View.GONE
                    mDownloadTextView!!.visibility = View.GONE
                    mExtractingTxt!!.visibility = View.GONE
                    mExtractingProgress!!.visibility = View.GONE
                }
            })

    }

    override fun onDownloadProgress(downloaded: Long, total: Long, isProgressive: Boolean) {
        runOnMainThread(Runnable {
            mDownloadTextView!!.visibility = View.VISIBLE
            // For example, 512 of 2048 bytes gives 0.25 × 100 = 25, shown as "25 %". If total is
            // 0, 0/0 gives NaN, which becomes 0, and a positive count gives Infinity, which
            // becomes Int.MAX_VALUE.
            val progress = (downloaded.toFloat() / total.toFloat() * 100f).toInt()
            mDownloadTextView!!.text = "$progress %"
        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    /**
     * Registering the same instance twice is rejected by EventBus, so this should run once per
     * registration.
     */
    fun startEvent() {
        EventBus.getDefault().register(this)
    }

    fun endEvent() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * EventBus delivers to this method on the main thread because of its onEventMainThread name. A
     * download value of 1 marks a started download and 2 a finished one; other values and other
     * product ids are ignored.
     */
    fun onEventMainThread(event: DownloadFeaturedContentEvent) {
        if (event.download == 1) {
            if (mProduct != null) {
                if (mProduct!!.id.compareTo(event.id) == 0) {
                    mDownloadButton!!.visibility = View.GONE
                    val downCancelGroup = findViewById<View>(R.id.download_cancel_group)
                    downCancelGroup.visibility = View.VISIBLE
                    mCancelDownloadButton!!.visibility = View.VISIBLE
                    mDownloadTextView!!.visibility = View.VISIBLE
                    // Progress resets to "0 %" so stale text from an earlier download does not
                    // flash before the first update.
                    mDownloadTextView!!.text = "0 %"
                }
            }
        } else if (event.download == 2) {
            if (mProduct != null) {
                if (mProduct!!.id.compareTo(event.id) == 0) {
                    val downCancelGroup = findViewById<View>(R.id.download_cancel_group)
                    downCancelGroup.visibility = View.GONE
                    mCancelDownloadButton!!.visibility = View.GONE
                    // The cancel button's text is restored from resources in case it was changed
                    // during the download.
                    mCancelDownloadButton!!.text = resources.getString(R.string.cancel_button_text)
                    mDownloadTextView!!.visibility = View.GONE
                    mDownloadTextView!!.text = "0 %"
                    // These nested checks repeat the interactive-preview condition from the click
                    // listener. When all of them hold, the read button stays hidden and the method
                    // returns.
                    if (showPreviewButton()) {
                        if (mProduct!!.interactablePreviewEnable) {
                            if (!mProduct!!.isEntitled) {
                                if (mProduct!!.verticalPreviewToIndex > 0) {
                                    mReadNowButton!!.visibility = View.GONE
                                    return
                                }
                            }
                        }
                    }
                    mReadNowButton!!.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * These fields are static, so every instance of the view reads and writes the same preferences
     * handle and editor.
     */
    companion object {

        private val PREFS_PAN_AMERICANO_SEARCH_FILE = "search_file"
        private val PREFS_PAN_AMERICANO_SEARCHED_DATA = "searched_data"
        private var mSharedPreferences: SharedPreferences? = null
        private var mEditor: SharedPreferences.Editor? = null
    }
}
