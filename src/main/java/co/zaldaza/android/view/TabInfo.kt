/*
 * Immutable holder for one tab's title and its unselected and selected icons.
 */
package co.zaldaza.android.view

data class TabInfo(val title: String, val unselectedIcon: Int, val selectedIcon: Int)
