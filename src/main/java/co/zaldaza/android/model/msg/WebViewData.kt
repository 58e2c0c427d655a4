/*
 * Pairs a view name, empty by default, with an optional map of arbitrary values.
 */
package co.zaldaza.android.model.msg

import java.io.Serializable

class WebViewData : Serializable {
    var view = ""
    var data: Map<String, Any>? = null
}
