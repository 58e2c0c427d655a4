package co.zaldaza.android.lib

import android.content.Context
import androidx.appcompat.widget.AppCompatImageView

/**
 * Takes the full width it is given and the height that keeps the drawable's aspect ratio.
 */
class ProportionalImageView(context: Context) : AppCompatImageView(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val d = drawable
        // With no drawable, or no intrinsic width, there is no ratio, so normal measuring applies.
        if (d == null || d.intrinsicWidth <= 0) return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // The height spec is ignored. For example, width 1080 with an 800×600 drawable gives 1080
        // × 600 / 800 = 810; integer division rounds down.
        setMeasuredDimension(width, width * d.intrinsicHeight / d.intrinsicWidth)
    }
}
