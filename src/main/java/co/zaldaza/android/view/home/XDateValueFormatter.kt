/*
 * Labels chart x values with the hour from timeMap plus 시; negative values get an empty label.
 */
package co.zaldaza.android.view.home

import com.github.mikephil.charting.formatter.ValueFormatter

class XDateValueFormatter(val timeMap:Map<Float, Int>) : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        return if (value.toInt() < 0) "" else timeMap[value].toString()+"시"
    }
}
