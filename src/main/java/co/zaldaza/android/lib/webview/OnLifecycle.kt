/*
 * Serializable wrapper around a single non-null Lifecycle value named type.
 */
package co.zaldaza.android.lib.webview

import java.io.Serializable

data class OnLifecycle (
        var type: Lifecycle
): Serializable
