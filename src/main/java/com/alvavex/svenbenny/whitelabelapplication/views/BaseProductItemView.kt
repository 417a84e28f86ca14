/*
 * Drives one product tile's buttons, download percentage, progress bar, thumbnail pulse and
 * extraction dots from the state of a ProductInfo. setProduct registers the view as that product's
 * state listener, and the product's callbacks then reach onProductInfoChanged, onDownloadProgress
 * and onDecompressProgress. Each of these sends its UI work through runOnMainThread.
 * onFinishInflate must bind the child views before any callback arrives. threadHandler and
 * runnable, which run the extraction dot loop, are shared by the state branches and the attach and
 * detach hooks, and the view also posts DownloadFeaturedContentEvent on the default EventBus as
 * downloads start and finish.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.animation.Animator
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.util.AlvaVexAnimationUtils
import com.alvavex.svenbenny.mibkit.events.ShowArchiveEvent
import com.alvavex.svenbenny.mibkit.utils.CancelDownloadSingleton
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.events.DownloadFeaturedContentEvent
import com.nostra13.universalimageloader.core.ImageLoader

import de.greenrobot.event.EventBus

/**
 * Subclasses supply the layout, and onFinishInflate finds the children by id. Any child missing
 * from that layout is left null and skipped by changeViewVisibility, but code that dereferences it
 * with !! expects it to be present.
 */
abstract class BaseProductItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RelativeLayout(context, attrs, defStyle), ProductInfo.ProductInfoChangedListener {

    /**
     * Changed only through setProduct so that the listener registration stays paired with the
     * current product. The attach and detach hooks register and unregister against this same
     * field.
     */
    protected var mProduct: ProductInfo? = null

    /**
     * Unregisters from the old product before swapping so a recycled tile stops reacting to the
     * old product's updates. Passing null only detaches. The UI is not refreshed here and keeps
     * its old state until the new product reports a change.
     */
    open fun setProduct(p: ProductInfo?) {
        if (mProduct != null) {
            mProduct!!.removeStateUpdateListener(this)
        }
        mProduct = p
        if (mProduct != null) {
            mProduct!!.addStateUpdateListener(this)
        }
    }

    fun getProduct(): ProductInfo? {
        return mProduct
    }

    /**
     * When true, onInterceptTouchEvent claims every touch. No method shown here sets it back to
     * false.
     */
    protected var isArchiveMode = false
    /**
     * False makes the next download-progress update set the bar directly; that update then flips
     * this to true, so later updates are animated.
     */
    protected var mAnimateDownloadProgress = false

    protected var mPurchaseButton: Button? = null
    protected var mDownloadButton: Button? = null
    protected var mReadNowButton: Button? = null
    protected var mPlayButton: Button? = null
    protected var mPreviewButton: Button? = null
    protected var mCancelDownloadButton: Button? = null
    protected var mNewBadgeView: View? = null
    protected var mFavoriteButton: FavoriteStarView? = null
    protected var mDownloadTextView: TextView? = null
    protected var mIssueTitle: TextView? = null
    protected var mExtractingTxt: TextView? = null
    protected var mExtractingView: LinearLayout? = null
    protected var mExtractingProgress: TextView? = null
    protected var mDownloadProgressBar: ProgressBar? = null
    protected var mThumbNailView: ImageView? = null
    protected var mTapToRead: View? = null

    fun setAnimateDownloadProgress(animate: Boolean) {
        this.mAnimateDownloadProgress = animate
    }

    /**
     * Runs the block inline when already on the main thread, so the caller sees the change at
     * once. From any other thread it is posted to this view's message queue and runs later.
     */
    protected fun runOnMainThread(r: Runnable) {
        val mainLooper = Looper.getMainLooper()
        if (mainLooper.getThread() === Thread.currentThread()) {
            r.run()
        } else {
            this.post(r)
        }
    }

    /**
     * Each recognised state hides or shows the full set of controls, so the result does not depend
     * on the previous state. A state matching no branch leaves the controls as they are, but the
     * favorite-star refresh at the end still runs for any non-null product.
     */
    override fun onProductInfoChanged() {
        if (mProduct == null) {
            return
        }
        val state = mProduct!!.state

        // While downloading, only cancel, the progress bar and the percentage text are visible.
        if (state == ProductInfo.STATE_DOWNLOADING) {
            runOnMainThread(Runnable {
                changeViewVisibility(mPurchaseButton, View.GONE)
                changeViewVisibility(mDownloadButton, View.GONE)
                changeViewVisibility(mReadNowButton, View.GONE)
                changeViewVisibility(mPlayButton, View.GONE)
                changeViewVisibility(mPreviewButton, View.GONE)
                changeViewVisibility(mCancelDownloadButton, View.VISIBLE)
                changeViewVisibility(mDownloadProgressBar, View.VISIBLE)
                changeViewVisibility(mDownloadTextView, View.VISIBLE)
                changeViewVisibility(mExtractingTxt, View.GONE)
                changeViewVisibility(mExtractingView, View.GONE)
                changeViewVisibility(mExtractingProgress, View.GONE)

                if (mDownloadTextView != null) {
                    // Percentage is first / second * 100 truncated, e.g. 512 of 2048 gives 25.0
                    // and shows "25 %". A second value of 0 or below keeps it at 0, which avoids
                    // dividing by zero.
                    val progressPercentage = mProduct!!.downloadProgress
                    if (progressPercentage != null) {
                        var finalValue = 0
                        if (progressPercentage.second.toLong() > 0) {
                            finalValue = (progressPercentage.first.toFloat() / progressPercentage.second.toLong() * 100).toInt()
                        }
                        val fValue = finalValue
                        mDownloadTextView!!.setText("$fValue %")
                    }
                }
                changeViewVisibility(mTapToRead, View.GONE)
                // Posted with download = 1 each time this state is reported, so subscribers can
                // receive it more than once for one download.
                val downloadContentEvent = DownloadFeaturedContentEvent()
                downloadContentEvent.download = 1
                downloadContentEvent.id = mProduct!!.id
                EventBus.getDefault().post(downloadContentEvent)
            })
        } else if (state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
            // Same layout as the plain downloading state, plus the tap-to-read view, which stays
            // visible while the cancel button and progress bar remain.
            runOnMainThread(Runnable {

                changeViewVisibility(mDownloadTextView, View.VISIBLE)
                if (mDownloadTextView != null) {
                    val progressPercentage = mProduct!!.downloadProgress
                    if (progressPercentage != null) {
                        // Same formula as above, e.g. 300 of 1200 gives 25 and shows "25 %", with
                        // a total of 0 or below showing "0 %".
                        val finalValue = if (progressPercentage.second.toLong() <= 0) 0 else (progressPercentage.first.toFloat() / progressPercentage.second.toLong() * 100).toInt()
                        val fValue = finalValue
                        mDownloadTextView!!.setText("$fValue %")
                    }
                }
                changeViewVisibility(mPurchaseButton, View.GONE)
                changeViewVisibility(mDownloadButton, View.GONE)
                changeViewVisibility(mReadNowButton, View.GONE)
                changeViewVisibility(mPlayButton, View.GONE)
                changeViewVisibility(mPreviewButton, View.GONE)
                changeViewVisibility(mCancelDownloadButton, View.VISIBLE)
                changeViewVisibility(mDownloadProgressBar, View.VISIBLE)
                changeViewVisibility(mTapToRead, View.VISIBLE)
                changeViewVisibility(mExtractingTxt, View.GONE)
                changeViewVisibility(mExtractingView, View.GONE)
                changeViewVisibility(mExtractingProgress, View.GONE)
                val downloadContentEvent = DownloadFeaturedContentEvent()
                downloadContentEvent.download = 1
                downloadContentEvent.id = mProduct!!.id
                EventBus.getDefault().post(downloadContentEvent)

            })
        } else if (state == ProductInfo.STATE_READY) {
            // Once content is ready, the download controls are hidden and exactly one of the
            // following is chosen: play, purchase plus preview, or read now.
            runOnMainThread(Runnable {

                changeViewVisibility(mDownloadTextView, View.GONE)
                changeViewVisibility(mPurchaseButton, View.GONE)
                changeViewVisibility(mDownloadButton, View.GONE)
                changeViewVisibility(mPreviewButton, View.GONE)
                changeViewVisibility(mCancelDownloadButton, View.GONE)
                changeViewVisibility(mDownloadProgressBar, View.GONE)

                // Video content only turns on the play button. The read-now button is not touched
                // on this path and keeps whatever visibility it had before.
                if (mProduct!!.contentType == "video") {
                    changeViewVisibility(mPlayButton, View.VISIBLE)
                } else if (showPreviewButton()) {
                    if (mProduct!!.interactablePreviewEnable) {
                        if (!mProduct!!.isEntitled) {
                            // Purchase and preview appear only when previews are enabled in the
                            // app config, the product allows interactive preview, the user is not
                            // entitled and the preview index is above 0. Failing any one of these
                            // shows read now instead.
                            if (mProduct!!.verticalPreviewToIndex > 0) {
                                changeViewVisibility(mReadNowButton, View.GONE)
                                changeViewVisibility(mPurchaseButton, View.VISIBLE)
                                changeViewVisibility(mPreviewButton, View.VISIBLE)
                                val purchaseInfo = mProduct!!.price
                                // A null price gives an enabled, brand-coloured button labelled
                                // with the price. A null price gives a disabled, textless button
                                // in the default or grey style.
                                if (purchaseInfo != null) {
                                    mPurchaseButton!!.setText(purchaseInfo)
                                    // The material design flag picks the rounded drawable. API 16
                                    // and newer use the background property, while older versions
                                    // use the older setBackgroundDrawable call.
                                    if (context.resources.getBoolean(R.bool.enable_material_design_ui)) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            mPurchaseButton!!.background = ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_color_round)
                                        } else {
                                            mPurchaseButton!!.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_color_round))
                                        }

                                    } else {
                                        mPurchaseButton!!.setBackgroundColor(this.resources.getColor(R.color.brand_color))
                                    }

                                    mPurchaseButton!!.setTextColor(this.resources.getColor(R.color.brand_text_color))
                                    mPurchaseButton!!.isEnabled = true
                                } else {
                                    mPurchaseButton!!.text = null
                                    mPurchaseButton!!.isEnabled = false
                                    if (context.resources.getBoolean(R.bool.enable_material_design_ui)) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            mPurchaseButton!!.background = ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_deafult_color_round)
                                        } else {
                                            mPurchaseButton!!.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_deafult_color_round))
                                        }
                                    } else {
                                        mPurchaseButton!!.setBackgroundColor(this.resources.getColor(R.color.solid_grey_40))
                                    }


                                    mPurchaseButton!!.setTextColor(this.resources.getColor(R.color.brand_text_color_dimmed))
                                }
                            } else {
                                changeViewVisibility(mReadNowButton, View.VISIBLE)
                            }

                        } else {
                            changeViewVisibility(mReadNowButton, View.VISIBLE)
                        }
                    } else {
                        changeViewVisibility(mReadNowButton, View.VISIBLE)
                    }

                } else {
                    changeViewVisibility(mReadNowButton, View.VISIBLE)
                }

                changeViewVisibility(mTapToRead, View.GONE)
                changeViewVisibility(mExtractingTxt, View.GONE)
                changeViewVisibility(mExtractingView, View.GONE)
                changeViewVisibility(mExtractingProgress, View.GONE)
                cancelIndeterminateAnimation()
                // One-shot flag: the archive event is posted once and the flag is reset to 0, so
                // later ready updates do not repost it.
                if (MIBUtils.isKindle() && MIBUtils.isVersionLollipop()) {
                    if (CancelDownloadSingleton.getInstance().showArchiveButton == 1) {
                        EventBus.getDefault().post(ShowArchiveEvent(1))
                        CancelDownloadSingleton.getInstance().showArchiveButton = 0
                    }
                }
                // Resets the cancel label and the percentage text so the next download starts from
                // "0 %".
                mCancelDownloadButton!!.text = resources.getString(R.string.cancel_button_text)
                mDownloadTextView!!.text = "0 %"

                val downloadContentEvent = DownloadFeaturedContentEvent()
                // download = 2 marks completion, where the downloading states post 1.
                downloadContentEvent.download = 2
                downloadContentEvent.id = mProduct!!.id

                EventBus.getDefault().post(downloadContentEvent)
                // Stops the dot loop. Both fields must be nulled because showExtractionAnimation
                // starts a new loop only when both are null.
                if (threadHandler != null) {
                    threadHandler!!.removeCallbacks(runnable)
                }
                threadHandler = null
                runnable = null
            })
        } else if (state == ProductInfo.STATE_DOWNLOAD_FAILED || state == ProductInfo.STATE_READY_TO_DOWNLOAD) {
            // A failed download and one not yet started share a layout in which only the download
            // button may show.
            runOnMainThread(Runnable {
                changeViewVisibility(mDownloadTextView, View.GONE)
                changeViewVisibility(mPurchaseButton, View.GONE)
                changeViewVisibility(mDownloadButton, View.GONE)
                changeViewVisibility(mCancelDownloadButton, View.GONE)
                changeViewVisibility(mDownloadProgressBar, View.GONE)
                changeViewVisibility(mReadNowButton, View.GONE)
                changeViewVisibility(mPlayButton, View.GONE)
                changeViewVisibility(mPreviewButton, View.GONE)
                changeViewVisibility(mExtractingTxt, View.GONE)
                changeViewVisibility(mExtractingView, View.GONE)
                changeViewVisibility(mExtractingProgress, View.GONE)

                // Type 1 uses INVISIBLE rather than GONE, so the button still takes up its layout
                // space.
                if (mProduct!!.type != 1) {
                    mDownloadButton!!.setText(R.string.store_download_issue_button)
                    changeViewVisibility(mDownloadButton, View.VISIBLE)
                } else {
                    changeViewVisibility(mDownloadButton, View.INVISIBLE)
                }

                changeViewVisibility(mTapToRead, View.GONE)
                cancelIndeterminateAnimation()
                if (threadHandler != null) {
                    threadHandler!!.removeCallbacks(runnable)
                }
                threadHandler = null
                runnable = null
            })
        } else if (state == ProductInfo.STATE_READY_TO_PURCHASE) {
            // The purchase button is always shown here, with preview added under the same four
            // conditions used in the ready state.
            runOnMainThread(Runnable {

                changeViewVisibility(mPurchaseButton, View.GONE)
                changeViewVisibility(mDownloadTextView, View.GONE)
                changeViewVisibility(mDownloadButton, View.GONE)
                changeViewVisibility(mReadNowButton, View.GONE)
                changeViewVisibility(mPlayButton, View.GONE)
                changeViewVisibility(mPreviewButton, View.GONE)
                changeViewVisibility(mCancelDownloadButton, View.GONE)
                changeViewVisibility(mDownloadProgressBar, View.GONE)
                changeViewVisibility(mExtractingTxt, View.GONE)
                changeViewVisibility(mExtractingView, View.GONE)
                changeViewVisibility(mExtractingProgress, View.GONE)
                // Clears both progress values so that a later download or extraction does not
                // start from stale bar contents.
                if (mDownloadProgressBar != null) {
                    mDownloadProgressBar!!.progress = 0
                    mDownloadProgressBar!!.secondaryProgress = 0
                }
                if (showPreviewButton()) {
                    if (mProduct!!.interactablePreviewEnable) {
                        if (!mProduct!!.isEntitled) {
                            if (mProduct!!.verticalPreviewToIndex > 0) {
                                changeViewVisibility(mPreviewButton, View.VISIBLE)
                            }
                        }
                    }
                }
                changeViewVisibility(mPurchaseButton, View.VISIBLE)
                val purchaseInfo = mProduct!!.price
                if (purchaseInfo != null) {
                    mPurchaseButton!!.setText(purchaseInfo)
                    if (context.resources.getBoolean(R.bool.enable_material_design_ui)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mPurchaseButton!!.background = ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_color_round)
                        } else {
                            mPurchaseButton!!.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_color_round))

                        }

                    } else {
                        mPurchaseButton!!.setBackgroundColor(this.resources.getColor(R.color.brand_color))
                    }
                    mPurchaseButton!!.setTextColor(this.resources.getColor(R.color.brand_text_color))
                    mPurchaseButton!!.isEnabled = true
                } else {
                    mPurchaseButton!!.text = null
                    mPurchaseButton!!.isEnabled = false

                    if (context.resources.getBoolean(R.bool.enable_material_design_ui)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mPurchaseButton!!.background = ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_deafult_color_round)
                        } else {
                            mPurchaseButton!!.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_deafult_color_round))

                        }
                    } else {
                        mPurchaseButton!!.setBackgroundColor(this.resources.getColor(R.color.solid_grey_40))
                    }


                    mPurchaseButton!!.setTextColor(this.resources.getColor(R.color.brand_text_color_dimmed))

                }
                changeViewVisibility(mTapToRead, View.GONE)
            })
        } else if (state == ProductInfo.STATE_DECOMPRESSING) {
            // Extraction shows the bar, the extraction text and the dots, starts the dot loop and
            // pulses the thumbnail.
            runOnMainThread(Runnable {

                changeViewVisibility(mDownloadTextView, View.GONE)
                changeViewVisibility(mDownloadButton, View.GONE)
                changeViewVisibility(mReadNowButton, View.GONE)
                changeViewVisibility(mPlayButton, View.GONE)
                changeViewVisibility(mPreviewButton, View.GONE)
                changeViewVisibility(mCancelDownloadButton, View.GONE)
                changeViewVisibility(mPurchaseButton, View.GONE)
                changeViewVisibility(mDownloadProgressBar, View.VISIBLE)
                changeViewVisibility(mTapToRead, View.GONE)
                changeViewVisibility(mExtractingTxt, View.VISIBLE)
                changeViewVisibility(mExtractingView, View.VISIBLE)
                changeViewVisibility(mExtractingProgress, View.VISIBLE)
                showExtractionAnimation()
                // startIndeterminateAnimation is called only when a progress bar exists, even
                // though it acts on the thumbnail.
                if (mDownloadProgressBar != null) {
                    mDownloadProgressBar!!.progress = 0
                    mDownloadProgressBar!!.secondaryProgress = 0
                    startIndeterminateAnimation()
                }
            })
        }

        if (mFavoriteButton != null) {
            // The old listener is removed before isChecked is set, so this refresh from product
            // data does not fire a favorite-change handler. The listener needs the hosting context
            // to be an AlvaVexActivity, and isFavorite must be non-null.
            runOnMainThread(Runnable {
                mFavoriteButton!!.setOnCheckedChangeListener(null)
                val isFavorite = mProduct!!.isFavorite
                mFavoriteButton!!.isChecked = isFavorite!!
                val badgeFrame = ViewHolder.get<View>(this@BaseProductItemView, R.id.badge_frame)
                mFavoriteButton!!.setOnCheckedChangeListener(ItemViewHelper.FavoriteCheckedChangeListener(mProduct!!, badgeFrame, context as AlvaVexActivity))

                // Only type 0 products show the favorite star.
                if (mProduct!!.type == 0) {
                    mFavoriteButton!!.visibility = View.VISIBLE
                } else {
                    mFavoriteButton!!.visibility = View.GONE
                }
            })
        }
    }

    /**
     * Pulses thumbnail alpha between 1.0 and 0.33, one leg per TASK_INTERVAL (1000 ms), reversing
     * forever. An animation already set on the thumbnail is kept, so repeated calls do not restart
     * it.
     */
    private fun startIndeterminateAnimation() {
        if (mThumbNailView == null)
            return
        if (mThumbNailView!!.animation == null) {
            val anim = AlphaAnimation(1.0f, 0.33f)
            anim.duration = TASK_INTERVAL.toLong()
            anim.repeatCount = Animation.INFINITE
            anim.repeatMode = Animation.REVERSE
            mThumbNailView!!.startAnimation(anim)
        }
    }

    /**
     * Cancels the animation and clears it from the view, which lets startIndeterminateAnimation
     * start a fresh pulse later.
     */
    private fun cancelIndeterminateAnimation() {
        if (mThumbNailView == null)
            return
        val anim = mThumbNailView!!.animation
        anim?.cancel()
        mThumbNailView!!.animation = null
    }

    /**
     * Both fields are non-null while the extraction dot loop runs, and every stop path nulls them
     * together.
     */
    var threadHandler: Handler? = null
    var runnable: Runnable? = null

    /**
     * The bar shows the bytes still missing rather than the bytes downloaded. The Long sizes are
     * narrowed with toInt() for the bar.
     */
    override fun onDownloadProgress(downloaded: Long, total: Long, finishing: Boolean) {
        if (mDownloadProgressBar == null)
            return
        mDownloadProgressBar!!.isIndeterminate = false
        runOnMainThread(Runnable {
            // An unknown size (0 or below) pulses the thumbnail and leaves the bar and text
            // untouched.
            if (total <= 0) {
                startIndeterminateAnimation()
                return@Runnable
            }
            cancelIndeterminateAnimation()
            // E.g. 900 of 1000 gives 90. With finishing set, 90 or more swaps the cancel button
            // and percentage for the extraction text and dots before extraction begins.
            val progressPercentage = (downloaded.toFloat() / total * 100).toInt()
            mDownloadTextView!!.text = "$progressPercentage %"
            if (finishing && progressPercentage >= 90) {
                mCancelDownloadButton!!.visibility = View.GONE
                mDownloadTextView!!.visibility = View.GONE
                mExtractingTxt!!.visibility = View.VISIBLE
                if (mExtractingView != null) {
                    mExtractingView!!.visibility = View.VISIBLE
                }
                mExtractingProgress!!.visibility = View.VISIBLE
                showExtractionAnimation()
            }
            mDownloadProgressBar!!.max = total.toInt()
            // Zero downloaded bytes means nothing is done yet, so the bar starts full at total;
            // the next step sets it to max - 0 anyway.
            if (downloaded <= 0) {
                mDownloadProgressBar!!.progress = total.toInt()
            }
            // For a total of 1000 with 250 downloaded, the bar goes to 750. The first update jumps
            // straight there, and later ones animate through animateProgress.
            if (!mAnimateDownloadProgress) {
                mDownloadProgressBar!!.progress = mDownloadProgressBar!!.max - downloaded.toInt()
                mAnimateDownloadProgress = true
            } else {
                animateProgress(mDownloadProgressBar!!.max - downloaded.toInt())
            }
        })

    }

    // Cycles the extraction dots every 500 ms until the handler is cleared
    fun showExtractionAnimation() {
        // The guard keeps a second loop from starting while one is running. The no-argument
        // Handler binds to the calling thread's looper, and the callers shown here run on the main
        // thread.
        if (threadHandler == null && runnable == null) {
            threadHandler = Handler()
            runnable = object : Runnable {
                override fun run() {
                    // The next tick is queued before the text changes, so the loop continues until
                    // the callback is removed and the fields are nulled.
                    if (threadHandler != null) {
                        threadHandler!!.postDelayed(this, 500)
                    }
                    if (mExtractingProgress != null) {

                        // Steps through empty, dot_1, dot_2, dot_3, dot_4 and back to empty. Text
                        // matching none of these is left as it is.
                        if (mExtractingProgress!!.text == "") {
                            mExtractingProgress!!.setText(R.string.dot_1)
                        } else if (mExtractingProgress!!.text == context.getString(R.string.dot_1)) {
                            mExtractingProgress!!.setText(R.string.dot_2)
                        } else if (mExtractingProgress!!.text == context.getString(R.string.dot_2)) {
                            mExtractingProgress!!.setText(R.string.dot_3)
                        } else if (mExtractingProgress!!.text == context.getString(R.string.dot_3)) {
                            mExtractingProgress!!.setText(R.string.dot_4)
                        } else if (mExtractingProgress!!.text == context.getString(R.string.dot_4)) {
                            mExtractingProgress!!.setText("")
                        }

                        mExtractingProgress!!.invalidate()
                    } else {
                        // With no progress text view, this removes the tick just queued above,
                        // which ends the loop after this run.
                        if (threadHandler != null) {
                            threadHandler!!.removeCallbacks(runnable)
                        }
                    }
                }
            }
            // Runs the first tick at once rather than waiting the first 500 ms.
            runnable!!.run()
        }
    }

    /**
     * A progress of 0 rescales the bar to the decompression total and animates it to full.
     * Reaching the total fades the bar out. Values in between update secondaryProgress and rescale
     * first if the total changed. Because progress 0 is tested first, a total of 0 takes the
     * rescale path rather than the fade.
     */
    override fun onDecompressProgress(progress: Int, total: Int) {
        if (progress == 0) {
            runOnMainThread(Runnable {
                rescaleProgress(mDownloadProgressBar!!, total)
                animateProgress(mDownloadProgressBar!!.max)
            })
        } else if (progress == total) {
            // The fade lasts 500 ms, and FadeOutAnimationListener hides the bar when it ends.
            runOnMainThread(Runnable { AlvaVexAnimationUtils.animateFadeOut(mDownloadProgressBar!!, 500, FadeOutAnimationListener()) })
        } else {
            runOnMainThread(Runnable {
                if (mDownloadProgressBar!!.max != total) {
                    rescaleProgress(mDownloadProgressBar!!, total)
                    animateProgress(mDownloadProgressBar!!.max)
                }
                mDownloadProgressBar!!.secondaryProgress = progress
            })
        }
    }

    /**
     * Layout-editor previews return before the view lookups, so no child fields are bound there.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        if (isInEditMode) {
            return
        }
        mThumbNailView = ViewHolder.get<ImageView>(this, R.id.image)
        mPurchaseButton = ViewHolder.get<Button>(this, R.id.purchase_button)
        mDownloadButton = ViewHolder.get<Button>(this, R.id.download_button)
        mReadNowButton = ViewHolder.get<Button>(this, R.id.read_button)
        mPlayButton = ViewHolder.get<Button>(this, R.id.play_button)
        mPreviewButton = ViewHolder.get<Button>(this, R.id.preview_button)
        mCancelDownloadButton = ViewHolder.get<Button>(this, R.id.download_cancel_button)
        mFavoriteButton = ViewHolder.get<FavoriteStarView>(this, R.id.favorite_button)
        mNewBadgeView = ViewHolder.get<View>(this, R.id.badge_frame)
        mDownloadProgressBar = ViewHolder.get<ProgressBar>(this, R.id.download_progress)
        mDownloadTextView = ViewHolder.get<TextView>(this, R.id.download_textview)
        mIssueTitle = ViewHolder.get<TextView>(this, R.id.product_title)
        mTapToRead = ViewHolder.get<View>(this, R.id.tap_to_read)
        mExtractingTxt = ViewHolder.get<TextView>(this, R.id.extract_txt)
        mExtractingView = ViewHolder.get<LinearLayout>(this, R.id.extracting_view)
        mExtractingProgress = ViewHolder.get<TextView>(this, R.id.extract_progress_txt)
        // The purchase button starts disabled and in the dimmed default style until a state update
        // supplies a price.
        mPurchaseButton!!.isEnabled = false

        if (context.resources.getBoolean(R.bool.enable_material_design_ui)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mPurchaseButton!!.background = ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_deafult_color_round)
            } else {
                mPurchaseButton!!.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.purchase_button_brand_deafult_color_round))

            }
        } else {
            mPurchaseButton!!.setBackgroundColor(this.resources.getColor(R.color.solid_grey_40))
        }

        mPurchaseButton!!.setTextColor(this.resources.getColor(R.color.brand_text_color_dimmed))
    }

    fun setArchiveMode() {
        isArchiveMode = true
    }

    /**
     * Returning true sends every touch to this view's own onTouchEvent, so the child buttons get
     * none while archive mode is on.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return isArchiveMode
    }

    /**
     * Passes TASK_INTERVAL / 2 (500) to the animator helper along with the target value.
     */
    private fun animateProgress(value: Int) {
        val animator = AlvaVexAnimationUtils.createProgressAnimator(mDownloadProgressBar!!, value, TASK_INTERVAL / 2)
        animator.start()
    }

    /**
     * Only the end of the fade is handled. Cancel, repeat and start are no-ops.
     */
    private inner class FadeOutAnimationListener : Animator.AnimatorListener {

        override fun onAnimationEnd(animation: Animator) {
            mDownloadProgressBar!!.visibility = View.GONE
            // Alpha is restored to 1 so a bar shown again later is not left fully transparent
            // after the fade.
            mDownloadProgressBar!!.alpha = 1f
            if (mThumbNailView != null) {
                // A colour value of 0 is passed as the thumbnail's colour filter.
                mThumbNailView!!.setColorFilter(0)
            }
        }

        override fun onAnimationCancel(animation: Animator) {

        }

        override fun onAnimationRepeat(animation: Animator) {

        }

        override fun onAnimationStart(animation: Animator) {

        }
    }

    /**
     * Stops the dot loop, cancels any pending ImageLoader display into the thumbnail and
     * unregisters from the product. mProduct is kept so that onAttachedToWindow can register
     * again.
     */
    override fun onDetachedFromWindow() {
        if (threadHandler != null) {
            threadHandler!!.removeCallbacks(runnable)
        }
        threadHandler = null
        runnable = null
        if (mThumbNailView != null) {
            ImageLoader.getInstance().cancelDisplayTask(mThumbNailView!!)
        }

        if (mProduct != null) {
            mProduct!!.removeStateUpdateListener(this)
        }
        super.onDetachedFromWindow()
    }

    /**
     * Restarts the dot loop if the extraction dots were still visible when the view was detached,
     * then registers with the product again.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (mProduct != null && mExtractingProgress?.visibility == View.VISIBLE) {
            showExtractionAnimation()
        }
        if (mProduct != null) {
            mProduct!!.addStateUpdateListener(this)
        }
    }

    companion object {
        private val LOG_TAG = "BaseProductItemView"
        /**
         * 1000 ms, used for the thumbnail pulse; half of it (500) goes to progress animations.
         */
        protected val TASK_INTERVAL = 1000
        protected val ONE_MEGABYTE = 1024 * 1024
        protected var TEN_MEGABYTES = ONE_MEGABYTE * 10
        protected val ONE_FLOATING_MEGABYTE = 1024f * 1024f

        /**
         * A null view is ignored, which is why layouts without some of the optional controls still
         * work here.
         */
        internal fun changeViewVisibility(v: View?, visibility: Int) {
            v?.visibility = visibility
        }

        /**
         * True only when a fulfillment service exists, its library lists at least one available
         * subscription product and there is no active subscription. A missing service, library or
         * list gives false.
         */
        internal fun showSubscribeButton(): Boolean {
            val fulfillmentService = FulfillmentService.getService() ?: return false
            val library = fulfillmentService.mLibrary
            return library != null && library.available_subscription_products != null &&
                    !library.available_subscription_products!!.isEmpty() && library.activeSubscriptionProducts.isEmpty()
        }

        /**
         * False when there is no fulfillment service or app config; otherwise it returns the
         * config's preview flag.
         */
        internal fun showPreviewButton(): Boolean {
            val fulfillmentService = FulfillmentService.getService() ?: return false
            val appConfig = fulfillmentService.mAppConfig
            return appConfig != null && appConfig.preview_enabled
        }

        /**
         * Keeps the same fraction filled under the new max. For example, 50 of 200 rescaled to
         * 1000 gives 0.25 * 1000 = 250.
         */
        private fun rescaleProgress(progress: ProgressBar, newMax: Int) {
            val newProgress = (progress.progress.toFloat() / progress.max * newMax).toInt()
            progress.max = newMax
            progress.progress = newProgress
        }
    }

}
