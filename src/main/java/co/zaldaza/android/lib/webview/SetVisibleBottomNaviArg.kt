/*
 * Serializable visibility flag that defaults to true when not given.
 */
package co.zaldaza.android.lib.webview

import java.io.Serializable

data class SetVisibleBottomNaviArg(var isVisible: Boolean = true) : Serializable
