/*
 * FrameLayout that paints a diagonal brand-colored "NEW" banner across its upper right corner,
 * underneath its children. The init block prepares four paints, a 3dp margin and the label string
 * once. onDraw rebuilds the banner, two dark corner triangles, a shadow line and the text path
 * from the current width and height on each pass, reusing the Path fields and resetting them
 * between shapes.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout

import com.alvavex.svenbenny.whitelabelapplication.R

/**
 * A Framelayout which draws a "NEW" badge
 */
class NewBadgeFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {
    private val mShadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mBadgePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * paint for the small triangles at the ends of the "New" banner in the upper right corner
     */
    private val mTrianglePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val mBadgePath = Path()
    private val mTrianglePath = Path()
    private val mTextPath = Path()
    private val mScaledMargin: Float

    private var mNewString: String? = null

    init {
        // ViewGroups skip onDraw by default; clearing this flag makes FrameLayout call the onDraw
        // override below.
        setWillNotDraw(false)
        mBadgePaint.isAntiAlias = true
        mBadgePaint.color = resources.getColor(R.color.brand_color)
        mTrianglePaint.isAntiAlias = true

        // As an ARGB int this is 0xFF000000, opaque black, used for the two small triangles at the
        // banner's ends.
        mTrianglePaint.color = -0x1000000

        mShadowPaint.isAntiAlias = true
        // Half-transparent black; with the paint's default stroke width of 0, drawLine renders a
        // hairline.
        mShadowPaint.color = Color.argb(128, 0, 0, 0)
        mTextPaint.isAntiAlias = true
        mTextPaint.color = Color.argb(255, 255, 255, 255)
        // 12sp converted to pixels, so the label follows the user's font scale.
        mTextPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)
        mTextPaint.typeface = Typeface.SANS_SERIF
        // With center alignment and an hOffset of 0, drawTextOnPath centers the label along the
        // length of the path.
        mTextPaint.textAlign = Paint.Align.CENTER

        setLayerType(View.LAYER_TYPE_SOFTWARE, mTextPaint)
        mNewString = resources.getString(R.string.new_issue_string)
        // onDraw asserts non-null with !!, and this fallback keeps that assertion from failing.
        if (mNewString == null) {
            mNewString = "new"
        }

        // 3dp margin in pixels, for example 6px at density 2.0. It sets the triangle size and
        // insets the shadow line and text path.
        mScaledMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics)

    }

    public override fun onDraw(canvas: Canvas) {
        // Banner corners as fractions of the view size. For 200x100 px, xLeft=116, xRight=164,
        // yLeft=13 and yRight=31, giving the quadrilateral (116,0), (164,0), (200,13), (200,31).
        val xLeft = width * 0.580f
        val xRight = width * 0.82f
        val yLeft = height * 0.130f
        val yRight = height * 0.310f


        mBadgePath.moveTo(xLeft, 0f)
        mBadgePath.lineTo(xRight, 0f)
        mBadgePath.lineTo(width.toFloat(), yLeft)
        mBadgePath.lineTo(width.toFloat(), yRight)
        mBadgePath.close()
        canvas.drawPath(mBadgePath, mBadgePaint)
        // The reset after drawing keeps the next onDraw from appending a second outline to the
        // same path.
        mBadgePath.reset()

        // Triangle at the banner's upper end. With a 6px margin it runs (116,0), (116,6), (122,6).
        mTrianglePath.reset()
        mTrianglePath.moveTo(xLeft, 0f)
        mTrianglePath.rLineTo(0f, mScaledMargin)
        mTrianglePath.rLineTo(mScaledMargin, 0f)
        mTrianglePath.close()
        canvas.drawPath(mTrianglePath, mTrianglePaint)
        mTrianglePath.reset()

        // Mirror triangle at the banner's lower end: (200,31), (194,31), (194,25) in the same
        // example. The reset at the top of the next triangle step clears it.
        mTrianglePath.moveTo(width.toFloat(), yRight)
        mTrianglePath.rLineTo(-mScaledMargin, 0f)
        mTrianglePath.rLineTo(0f, -mScaledMargin)
        mTrianglePath.close()
        canvas.drawPath(mTrianglePath, mTrianglePaint)
        // Shadow line inset by the margin at both ends, for example from (122,6) to (194,25).
        canvas.drawLine(xLeft + mScaledMargin, mScaledMargin, width - mScaledMargin, yRight - mScaledMargin, mShadowPaint)

        mTextPath.reset()
        // The text baseline runs from the middle of the banner's top edge to the middle of its
        // right edge, inset by the margin: (140,6) to (194,22) in the example.
        mTextPath.moveTo(xRight - (xRight - xLeft) / 2, mScaledMargin)
        mTextPath.lineTo(width - mScaledMargin, yRight - (yRight - yLeft) / 2)

        // Kotlin's uppercase() uses the invariant locale, so the casing of the label does not
        // depend on the device language.
        val text = mNewString!!.uppercase()
        // ascent is negative, so -(descent+ascent)/2 moves the baseline down by half the glyph
        // height and centers the text vertically on the path.
        canvas.drawTextOnPath(text, mTextPath, 0f, -(mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint)

        // Children are drawn later in dispatchDraw, so they paint over the badge.
        super.onDraw(canvas)
    }
}
