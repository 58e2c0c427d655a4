package co.zaldaza.android.model

import java.io.Serializable

/**
 * Page-number pagination of an APIPage; pages count from 0.
 */
class Pagination : Serializable {
    var currentPage: Int = 0
    /**
     * True when currentPage is the final page. BoardMainFragment then stops asking for more.
     */
    var last: Boolean = false
    var totalElements: Int = 0
}
