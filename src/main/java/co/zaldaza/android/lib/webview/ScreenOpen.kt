/*
 * Serializable screen-open request; Java serialization fails unless args is also serializable.
 */
package co.zaldaza.android.lib.webview

import java.io.Serializable

data class ScreenOpen<T>(
    var shouldFinishCurVC: Boolean = false,
    var openType: String,
    var screenName: String,
    var args: T?
) : Serializable
