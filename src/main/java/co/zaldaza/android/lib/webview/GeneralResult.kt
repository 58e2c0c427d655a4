package co.zaldaza.android.lib.webview

import java.io.Serializable

/**
 * Serializable wrapper around one text result, such as an error message sent back to the page.
 */
data class GeneralResult(
    var result: String
): Serializable
