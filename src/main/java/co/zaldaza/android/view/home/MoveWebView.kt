/*
 * A WebView whose reported content height is the vertical scroll range from the first call that
 * measures it as nonzero, after which that value is returned unchanged.
 */
package co.zaldaza.android.view.home

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class MoveWebView : WebView {
    private var _contentHeight = 0

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
    }

    // Caches the first measured scroll range and reports it as the content height.
    override fun getContentHeight(): Int {
        // Zero means not yet measured, so a scroll range of zero is measured again on every call.
        if(_contentHeight == 0) {
            _contentHeight = computeVerticalScrollRange()
        }
        return _contentHeight
    }

}
