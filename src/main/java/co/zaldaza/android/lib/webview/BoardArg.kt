/*
 * Carries three nullable, mutable board fields; as a data class it compares by value and is
 * Serializable.
 */
package co.zaldaza.android.lib.webview

import java.io.Serializable

data class BoardArg(
    var boardId : Int?,
    var title : String?,
    var boardType : String?
): Serializable
