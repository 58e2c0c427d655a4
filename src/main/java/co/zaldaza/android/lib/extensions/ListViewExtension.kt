package co.zaldaza.android.lib.extensions

import android.widget.ListView

fun ListView.setListViewHeightBasedOnChildren() {
    // Without an adapter there is nothing to measure, so the height is left unchanged.
    val listAdapter = adapter ?: return

    var totalHeight = paddingTop + paddingBottom
    val count = listAdapter.count
    for (i in 0 until count) {
        val listItem = listAdapter.getView(i, null, this)
        // Measures each row with unconstrained specs so it reports its natural height.
        listItem.measure(0, 0)
        totalHeight += listItem.measuredHeight
    }

    val params = layoutParams
    // Dividers sit only between rows, hence one fewer than the row count, and none without rows.
    params.height = totalHeight + dividerHeight * maxOf(listAdapter.count - 1, 0)
    layoutParams = params
}
