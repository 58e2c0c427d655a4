/*
 * Three bridge message categories: command, event and data request.
 */
package co.zaldaza.android.lib.webview

enum class WebBridgeCategory {
    Command, OnEvent, GetData
}
