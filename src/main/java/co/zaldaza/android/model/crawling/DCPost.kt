/*
 * Serializable holder for one crawled post, with fields defaulting to zero, empty text, false or
 * null dates.
 */
package co.zaldaza.android.model.crawling

import java.io.Serializable
import java.util.Date

class DCPost: Serializable {
    var id: Int = 0

    var title: String = ""

    var writer: String = ""

    var linkUrl: String = ""

    var viewCount: Int = 0

    var newPost: Boolean = false

    var uniqueIdx: String = ""

    var writeDate: Date? = null

    var crawlingTime: Date? = null


}
