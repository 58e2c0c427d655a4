/*
 * Stand-in for com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler (pinchtozoom), which the registry does not
 * serve: only the members the app calls. A touch listener for an ImageView that moves the image with the fingers
 * and scales it by the pinch around their middle, through the view's image matrix.
 */
package com.bogdwellers.pinchtozoom

import android.content.Context
import android.graphics.Matrix
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import kotlin.math.hypot

open class ImageMatrixTouchHandler(context: Context) : View.OnTouchListener {

    private val matrix = Matrix()
    private var lastX = 0f
    private var lastY = 0f
    private var lastSpan = 0f

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val image = view as? ImageView ?: return false
        if (image.scaleType != ImageView.ScaleType.MATRIX) {
            matrix.set(image.imageMatrix)
            image.scaleType = ImageView.ScaleType.MATRIX
        }
        // A finger that is lifting no longer counts, so the next move goes on from the others.
        val skip = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
        val fingers = (0 until event.pointerCount).filter { it != skip }
        if (fingers.isEmpty()) return true
        val x = fingers.map { event.getX(it) }.average().toFloat()
        val y = fingers.map { event.getY(it) }.average().toFloat()
        val span = if (fingers.size > 1) hypot(event.getX(fingers[0]) - event.getX(fingers[1]), event.getY(fingers[0]) - event.getY(fingers[1])) else 0f
        if (event.actionMasked == MotionEvent.ACTION_MOVE) {
            matrix.postTranslate(x - lastX, y - lastY)
            if (span > 0f && lastSpan > 0f) matrix.postScale(span / lastSpan, span / lastSpan, x, y)
            image.imageMatrix = matrix
        }
        lastX = x
        lastY = y
        lastSpan = span
        return true
    }
}
