/*
 * Serializable holder of nullable text, declared read-only and not set by any constructor
 * parameter.
 */
package co.zaldaza.android.lib.webview

import java.io.Serializable

class ToastDTO: Serializable {
    val text : String? = null
}
