/*
 * Enum of two constants, viewWillAppear then viewWillDisappear, ordinals 0 and 1.
 */
package co.zaldaza.android.lib.webview

enum class Lifecycle {
    viewWillAppear,
    viewWillDisappear
}
