/*
 * Shrinks a size so that width plus height fits maxSum while keeping the aspect ratio, and lifts
 * the shorter side back to minPixel if needed.
 */
package co.zaldaza.android.util

object ImageUtil {
    fun calculateResizedSize(origin: Size, maxSum: Int, minPixel: Int): Size {
        val originSum = origin.width + origin.height
        if (originSum <= maxSum) return origin
        if (origin.width < minPixel || origin.height < minPixel) return origin
        var resizedSize: Size = origin
        val resizeRatio = maxSum.toDouble() / originSum.toDouble()
        val ratioWidth = origin.width * resizeRatio
        val ratioHeight = origin.height * resizeRatio
        if (ratioWidth < minPixel) {
            // For example, 6000x600 with maxSum 4000 and minPixel 500 gives a ratio of about
            // 0.606, so the result is 5000x500, which exceeds maxSum.
            val scaleHeight: Double = ratioHeight / ratioWidth * minPixel
            resizedSize = Size(minPixel, scaleHeight.toInt())
        } else if (ratioHeight < minPixel) {
            val scaleWidth: Double = ratioWidth / ratioHeight * minPixel
            resizedSize = Size(scaleWidth.toInt(), minPixel)
        } else {
            resizedSize = Size(ratioWidth.toInt(), ratioHeight.toInt())
        }
        return resizedSize
    }
}
