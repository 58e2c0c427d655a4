package co.zaldaza.android.model.board

/**
 * Report-button state for a post relative to the signed-in user.
 */
enum class PostBlockStatus {

    Reportable, // 신고 가능 (로그인한 사용자의 게시글이 아닌 경우)
    Releasable, // 신고 해제 가능 (로그인한 사용자가 신고한 게시글)
    Disabled    // 신고 버튼 표시하지 않음 (로그인한 사용자의 게시글)

}
