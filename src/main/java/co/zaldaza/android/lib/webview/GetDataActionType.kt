/*
 * Enum of four constants, ordinals 0 to 3 in declared order.
 */
package co.zaldaza.android.lib.webview

enum class GetDataActionType {
    App,
    IsPatrolling,
    IsBackground,
    StatusBarHeight
}
