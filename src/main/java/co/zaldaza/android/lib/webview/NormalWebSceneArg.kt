/*
 * Serializable holder of an optional link URL, a title and a fetch-cookie flag.
 */
package co.zaldaza.android.lib.webview

import java.io.Serializable

data class NormalWebSceneArg(
        var linkUrl: String?,
        var title: String?,
        var musthaveFetchCookieParameter: Boolean?
) : Serializable
