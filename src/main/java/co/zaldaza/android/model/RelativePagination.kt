/*
 * Relative pagination state: size and last flag, both null until set.
 */
package co.zaldaza.android.model

class RelativePagination {
    var size: Int? = null
    var last: Boolean? = null
}
