/*
 * A tab view whose icon and label follow its TabInfo and its selection state: setting tabInfo
 * fills the child views, and selection swaps the icon and text color.
 */
package co.zaldaza.android.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import co.zaldaza.android.R

class CustomTabView: LinearLayout {
    constructor(context: Context) : super(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)

    /**
     * Set this before setSelected runs, or the !! there throws.
     */
    var tabInfo: TabInfo? = null
        set(value) {
            field = value
            if(field != null) {
                findViewById<ImageView>(R.id.iconImageView).setImageResource(field!!.unselectedIcon)
                findViewById<TextView>(R.id.nameTextView).setText(field!!.title)
            }
        }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // Selected uses colorPrimary text and selectedIcon; unselected uses colorBlack and
        // unselectedIcon.
        findViewById<TextView>(R.id.nameTextView).setTextColor(ContextCompat.getColor(context, if(selected)R.color.colorPrimary else R.color.colorBlack))
        findViewById<ImageView>(R.id.iconImageView).setImageResource(if(selected) tabInfo!!.selectedIcon else tabInfo!!.unselectedIcon)
    }
}
