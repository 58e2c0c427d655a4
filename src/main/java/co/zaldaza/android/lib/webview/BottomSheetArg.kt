/*
 * Carries three non-null, mutable strings, all required at construction, in a Serializable data
 * class.
 */
package co.zaldaza.android.lib.webview

import java.io.Serializable

data class BottomSheetArg(
    var type : String,
    var title : String,
    var description : String
): Serializable
