/*
 * Holds two strings that both default to empty, so it can be built with no arguments, and it is
 * Serializable.
 */
package co.zaldaza.android.lib.webview

import java.io.Serializable

data class AppInfo(val p: String = "", val v: String = ""):Serializable  // package name & version
