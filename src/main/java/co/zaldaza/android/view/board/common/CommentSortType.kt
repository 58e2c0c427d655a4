/*
 * Two constants whose description returns exactly their own names as strings.
 */
package co.zaldaza.android.view.board.common

enum class CommentSortType {
    CreatedAtASC, CreatedAtDESC;

    val description: String
        get() = when(this) {
            CreatedAtASC -> "CreatedAtASC"
            CreatedAtDESC -> "CreatedAtDESC"
        }
}
