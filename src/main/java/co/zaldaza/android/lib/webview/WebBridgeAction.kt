/*
 * Two bridge actions: opening a screen or refreshing.
 */
package co.zaldaza.android.lib.webview

enum class WebBridgeAction {
    ScreenOpen,
    Refresh,
}
