/*
 * Accumulates loaded items of type T from successive APIPage results and keeps the latest
 * pagination to derive the next page number and whether the end is reached.
 */
package co.zaldaza.android.model

import co.zaldaza.android.api.APIPage

class Page<T>() {
    var pagination: Pagination? = null
    var items = mutableListOf<T>()

    fun addItems(result: APIPage<T>?, clearBeforeAdd: Boolean = false) {
        if (clearBeforeAdd)
            clear()
        result?.let {
            it.content?.let {
                items.addAll(it)
            }
            it.pagination?.let {
                pagination = it
            }
        }
    }

    fun clear() {
        pagination = null
        items.clear()
    }

    val count get() = items.size
    /**
     * With no pagination yet this gives 0; after currentPage 2 it gives 3.
     */
    val nextPage get() = (pagination?.currentPage ?: -1) + 1
    val isLast get() = pagination?.last ?: false
}
