/*
 * Serializable holder pairing an optional Market with an optional clipboard success message.
 */
package co.zaldaza.android.lib.webview

import co.zaldaza.android.model.crawling.Market

import java.io.Serializable

data class MarketDialogArg (
        var market: Market?,
        var clipboardOkMessage: String?
) : Serializable
