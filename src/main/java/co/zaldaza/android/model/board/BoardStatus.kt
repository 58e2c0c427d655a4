/*
 * Lifecycle states of a board; Board starts every instance at Active.
 */
package co.zaldaza.android.model.board

enum class BoardStatus {
    Active, Hidden, Deleted
}
