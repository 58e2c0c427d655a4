/*
 * Lists four fixed action names as enum constants; their declaration order sets each ordinal.
 */
package co.zaldaza.android.lib.webview

enum class ActionNameType {
    lifecycle,
    onHardwareBackPressed,
    nativeGPScheked,
    gpsAutoCheckChange,
}
