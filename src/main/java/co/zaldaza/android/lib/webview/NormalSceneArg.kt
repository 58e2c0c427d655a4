/*
 * Serializable holder carrying a single optional string id.
 */
package co.zaldaza.android.lib.webview

import java.io.Serializable

data class NormalSceneArg (
        var id: String?
) : Serializable
