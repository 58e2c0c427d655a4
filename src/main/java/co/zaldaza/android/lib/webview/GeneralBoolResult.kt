/*
 * Serializable wrapper around one mutable Boolean named result.
 */
package co.zaldaza.android.lib.webview

import java.io.Serializable

data class GeneralBoolResult(
    var result: Boolean
): Serializable
