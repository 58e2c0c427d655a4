package co.zaldaza.android.model.board

/**
 * Report-button state for a comment relative to the signed-in user.
 */
enum class CommentBlockStatus {

    Reportable, // 신고 가능 (로그인한 사용자의 댓글이 아닌 경우)
    Releasable, // 신고 해제 가능 (로그인한 사용자가 신고한 댓글)
    Disabled    // 신고 버튼 표시하지 않음 (로그인한 사용자의 댓글)

}
