package co.zaldaza.android.model.board

/**
 * Board kinds; Board.type is a plain String, not this enum.
 */
enum class BoardType {

    Free,    // 자유게시판
    Notice,  // 공지사항
    Request, // 건의사항
    Duty,    // 순찰게시판
    Popular  // 인기게시판

}
