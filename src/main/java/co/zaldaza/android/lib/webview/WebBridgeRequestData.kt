/*
 * Serializable holder for one bridge request: a callback id with an optional action, category and
 * typed arguments.
 */
package co.zaldaza.android.lib.webview

import java.io.Serializable

data class WebBridgeRequestData<T>(
        val callbackId: String,
        var action: WebBridgeAction?,
        var category: WebBridgeCategory?,
        var actionArgs: T?
): Serializable
