/*
 * Serializable wrapper holding a single read-only Boolean, isAutoCheck.
 */
package co.zaldaza.android.lib.webview

import java.io.Serializable

data class GPSAutoCheck (
    val isAutoCheck: Boolean
): Serializable
