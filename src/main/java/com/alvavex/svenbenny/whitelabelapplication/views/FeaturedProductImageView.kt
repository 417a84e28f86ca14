package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.alvavex.svenbenny.applib.util.AlvaVexAnimationUtils
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R

// View to manage the UI for a product, showing: thumbnail, download progress bar, and the "Tap to Read" label.
// While downloading, shows the download progress bar; if the total size is unknown, the thumbnail
// pulses its alpha instead.
// For a product that is ready to read, shows the "Tap to Read" label if allowed.
// While the product is being decompressed, shows the progress bar and pulses the thumbnail.
class FeaturedProductImageView : RelativeLayout, ProductInfo.ProductInfoChangedListener {

    // product info that represents this thumbnail view.
    private var mProductInfo: ProductInfo? = null

    // download progress bar
    private var mDownloadProgressBar: ProgressBar? = null

    // "Tap to Read" overlay
    private var mTapToRead: TextView? = null

    private var mThumbNailView: View? = null

    // true once the download progress bar has been set initially (used to know whether
    // to animate to the new progress in onDownloadProgress())
    private var mAnimateDownloadProgress: Boolean = false

    // whether we can show the "Tap to Read" overlay
    private var mAllowTapToRead: Boolean = false

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    // tells us which product we represent
    fun setProductInfo(p: ProductInfo?) {
        // Unregister from the old product first, so its later state changes no longer reach this
        // view.
        if (mProductInfo != null) {
            // remove old listener
            mProductInfo!!.removeStateUpdateListener(this)
        }

        mProductInfo = p

        if (mProductInfo != null) {
            mProductInfo!!.addStateUpdateListener(this)

            // update state if there's something different
            if (mTapToRead != null) {
                // Only the ready-to-read state changes the label here; other states keep their
                // visibility until onProductInfoChanged() runs.
                if (mProductInfo!!.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                    mTapToRead!!.visibility = if (mAllowTapToRead) View.VISIBLE else View.GONE
                }
            }
        }
    }

    // updates download progress. bytesTotal may come in as zero if the total is
    // not known.
    override fun onDownloadProgress(bytesDone: Long, bytesTotal: Long, isProgressive: Boolean) {
        // Updates that arrive before onFinishInflate() are dropped.
        if (mDownloadProgressBar == null) {
            return
        }

        // Posting runs the update on the UI thread's queue, after any work already queued there.
        post(Runnable {
            if (bytesTotal <= 0) {
                // we don't know the total, so we need an indeterminate animation around the thumbnail
                // instead of a progress bar
                startIndeterminateAnimation()
            } else {
                // we know the total, so show a progress bar
                cancelIndeterminateAnimation()
                // toInt() keeps only the low 32 bits, so sizes above Int.MAX_VALUE wrap.
                mDownloadProgressBar!!.max = bytesTotal.toInt()
                if (bytesDone <= 0) {
                    // no progress, so we must be starting right now
                    mDownloadProgressBar!!.progress = bytesTotal.toInt()
                }

                // The bar counts down the bytes remaining: with total 1000 and done 250 it shows
                // 750. The first update jumps straight there. Later updates animate over 500 ms.
                // The flag is cleared when the product leaves the download states, so the next
                // download starts without animating.
                if (!mAnimateDownloadProgress) {
                    // set the initial position
                    mDownloadProgressBar!!.progress = (bytesTotal - bytesDone).toInt()
                    mAnimateDownloadProgress = true
                } else {
                    // animate to the new position
                    AlvaVexAnimationUtils.createProgressAnimator(mDownloadProgressBar!!,
                            (bytesTotal - bytesDone).toInt(),
                            500L)
                            .start()
                }
            }
        })

    }

    // decompression progress is not shown
    override fun onDecompressProgress(progress: Int, total: Int) {
    }

    // Called via listener by ProductInfo when the underlying product's state
    // changes. Serves to make appropriate UI adjustments (change which
    // widgets are visible, etc).
    override fun onProductInfoChanged() {
        if (mDownloadProgressBar == null) {
            return
        }

        mDownloadProgressBar!!.isIndeterminate = false
        this.post {
            // The state is read when the posted block runs, not when the callback fires.
            val state = mProductInfo!!.state
            if (state == ProductInfo.STATE_DOWNLOADING) {
                mDownloadProgressBar!!.visibility = View.VISIBLE
            } else if (state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                if (mTapToRead != null) {
                    mTapToRead!!.visibility = if (mAllowTapToRead) View.VISIBLE else View.GONE
                }
            } else if (state == ProductInfo.STATE_DECOMPRESSING) {
                mDownloadProgressBar!!.visibility = View.VISIBLE
                // start indeterminate animation around the thumbnail
                startIndeterminateAnimation()
            } else {
                // no more downloading, so make the download progress bar invisible
                cancelIndeterminateAnimation()
                mDownloadProgressBar!!.visibility = View.INVISIBLE
                mAnimateDownloadProgress = false
                if (mTapToRead != null) {
                    mTapToRead!!.visibility = View.GONE
                }
            }
        }
    }

    // Called during layout inflation. Find all the child views we need.
    override fun onFinishInflate() {
        super.onFinishInflate()
        // The cast throws if the layout has no view with this id. The thumbnail below is not cast
        // and may be absent.
        mDownloadProgressBar = findViewById(R.id.download_progress) as ProgressBar
        mDownloadProgressBar!!.isIndeterminate = false
        mTapToRead = findViewById(R.id.tap_to_read) as TextView
        mThumbNailView = findViewById(R.id.image)
    }

    // starts the indeterminate animation over the thumbnail
    private fun startIndeterminateAnimation() {
        if (mThumbNailView == null) {
            return
        }

        // While an animation is attached, repeated calls do nothing, so the pulse is not restarted
        // by each progress update.
        var anim = mThumbNailView!!.animation
        if (anim == null) {
            // Fades to 33% alpha over 1 s and back, forever, giving a 2 s pulse.
            anim = AlphaAnimation(1.0f, 0.33f)
            anim.duration = 1000
            anim.repeatCount = Animation.INFINITE
            anim.repeatMode = Animation.REVERSE
            mThumbNailView!!.startAnimation(anim)
        }
    }

    // cancels indeterminate animation over the thumbnail
    private fun cancelIndeterminateAnimation() {
        if (mThumbNailView == null) {
            return
        }
        val anim = mThumbNailView!!.animation
        if (anim != null) {
            anim.cancel()
        }
        // Clearing the reference lets the next startIndeterminateAnimation() create a fresh pulse.
        mThumbNailView!!.animation = null
    }

    // sets whether to show the "Tap to Read" overlay
    fun allowTapToRead(allow: Boolean) {
        // The flag is stored even before inflation, so later state changes still honour it.
        mAllowTapToRead = allow

        if (mTapToRead == null) {
            return
        }

        if (mProductInfo != null) {
            if (mProductInfo!!.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                mTapToRead!!.visibility = if (mAllowTapToRead) View.VISIBLE else View.GONE
            }
        }
    }
}
