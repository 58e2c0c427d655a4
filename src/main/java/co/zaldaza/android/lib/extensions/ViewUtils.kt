/*
 * Wraps a view in a new LinearLayout that fills the parent, inset by padding (20.px by default) on
 * both sides.
 */
package co.zaldaza.android.lib.extensions

import android.view.View
import android.widget.LinearLayout

object ViewUtils {

    /**
     * Wrap with LinearLayout
     */
    fun wrapWithLinearLayout(view: View, padding: Int = 20.px): LinearLayout {
        return LinearLayout(view.context).apply {
            // Only the start and end margins are set; top and bottom stay zero.
            addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT).apply {
                marginStart = padding
                marginEnd = padding
            })
        }
    }
}
