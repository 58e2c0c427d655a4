/*
 * Callback for a click on one item of a collection, receiving the item and its index.
 */
package co.zaldaza.android.lib

interface OnItemClickListener<in ITEM> {

    fun onItemClick(item: ITEM, index: Int)
}
