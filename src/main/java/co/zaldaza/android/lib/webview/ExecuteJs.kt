/*
 * Serializable pairing of an ActionNameType with a generic typed argument.
 */
package co.zaldaza.android.lib.webview

import java.io.Serializable

data class ExecuteJs<T>(
    var actionName: ActionNameType,
    var args: T
): Serializable
