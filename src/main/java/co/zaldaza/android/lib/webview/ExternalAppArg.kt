/*
 * Serializable holder of two optional strings: appLink and storeLink.
 */
package co.zaldaza.android.lib.webview

import java.io.Serializable

data class ExternalAppArg (
    var appLink: String?,
    var storeLink: String?,
): Serializable
