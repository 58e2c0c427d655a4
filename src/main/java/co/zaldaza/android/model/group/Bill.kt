/*
 * Serializable bill entry with a title, a subtitle and optional charges, link, gaContentType and
 * gaItemId.
 */
package co.zaldaza.android.model.group

import java.io.Serializable

class Bill : Serializable {
    var charges: Int? = null
    var gaContentType: String? = null
    var gaItemId: String? = null
    var link: String? = null
    var title = ""
    var subtitle = ""
}
