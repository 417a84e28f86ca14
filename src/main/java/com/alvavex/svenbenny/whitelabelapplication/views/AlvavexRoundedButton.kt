/*
 * Button that, when the enable_material_design_ui boolean resource is true, computes a 4dp corner
 * radius in pixels and moves itself to a software layer. Each dispatchDraw then clips to a rounded
 * rectangle of the canvas size before delegating to super. Constructors without attrs or a style
 * pass null and 0 into decideView, which runs init only when the flag is set.
 */
package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Region
import android.os.Build
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import com.alvavex.svenbenny.whitelabelapplication.R

class AlvavexRoundedButton : AppCompatButton {

    /**
     * Radius in pixels. It stays 0 when the flag is off, so the clip path is then a plain
     * rectangle.
     */
    private var cornerRadius: Float = 0.toFloat()

    constructor(context: Context) : super(context) {
        decideView(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        decideView(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        decideView(context, attrs, defStyleAttr)
    }

    internal fun decideView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        if (context.resources.getBoolean(R.bool.enable_material_design_ui)) {
            init(context, attrs, defStyleAttr)
        }
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        val resources = context.resources
        val displayMetrics = resources.displayMetrics

        // Converts CORNER_RADIUS from dp to pixels; at density 2.0 the 4dp become 8px.
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS, displayMetrics)

        // Software rendering, so the path clip in dispatchDraw is handled by the software canvas;
        // hardware-accelerated clipPath is not supported on older API levels.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    /*
    * Clip the drawing to the rounded corner shape.
    */
    override fun dispatchDraw(canvas: Canvas) {
        // The save count is kept so that restoreToCount removes the clip after super has drawn,
        // leaving later drawing on this canvas unclipped.
        val count = canvas.save()
        val path = Path()
        val rect = RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat())
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW)
        // From Android P, clip operations that can expand the clip, such as REPLACE, are rejected,
        // so the one-argument form, which intersects, is used. Older releases replace the current
        // clip with the path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            canvas.clipPath(path)
        } else {
            @Suppress("DEPRECATION")
            canvas.clipPath(path, Region.Op.REPLACE)
        }
        super.dispatchDraw(canvas)
        canvas.restoreToCount(count)
    }

    companion object {

        /**
         * Radius in dp, converted per device density in init.
         */
        private val CORNER_RADIUS = 4.0f
    }
}
