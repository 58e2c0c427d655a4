/*
 * Declares four item kinds, each a constant with no data of its own.
 */
package co.zaldaza.android.view.board.common.adapter

enum class CommuItemType {
    Date,
    Divider,
    HotPost,
    Nomal
}
