/*
 * Helpers for Activity and View: hiding the soft keyboard for the focused view, attaching a
 * throttled click listener, animating a view's height, and setting a height directly. The height
 * animator writes layoutParams.height on each frame and then requests layout.
 */
package co.zaldaza.android.lib.extensions

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import co.zaldaza.android.lib.OnThrottleClickListener

fun Activity.hideKeyboard() {
    val view = this.currentFocus
    // Nothing happens when no view has focus.
    view?.let {
        val imm: InputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(it.windowToken, 0)
    }
}

/**
 * Throttle Click listener
 */
fun View.setOnThrottleClickListner(callback: (View) -> Unit) = this.setOnClickListener(OnThrottleClickListener(callback))

/**
 * 현재 뷰의 높이를 변경에 따른 애니메이션 처리
 */
fun View.slideWithAnimation(currentHeight: Int, newHeight: Int) {
    // The height is animated from currentHeight to newHeight over 300 ms; the view must already
    // have layoutParams.
    ValueAnimator.ofInt(currentHeight, newHeight).apply {
        this.duration = 300
        this.addUpdateListener {
            val value = it.animatedValue as Int
            this@slideWithAnimation.layoutParams.height = value
            this@slideWithAnimation.requestLayout()
        }
    }.run {
        // The AnimatorSet supplies the ease-in-out interpolator and starts at once.
        AnimatorSet().apply {
            interpolator = AccelerateDecelerateInterpolator()
            play(this@run)
            start()
        }
    }
}

/**
 * View Height 지정
 */
fun View.setHeight(value: Int) {
    val params = this.layoutParams
    // A view without layoutParams is left unchanged; reassigning the params makes the view lay
    // itself out again.
    if (params != null) {
        params.height = value
        this.layoutParams = params
    }
}
