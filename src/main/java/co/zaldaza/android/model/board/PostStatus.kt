package co.zaldaza.android.model.board

/**
 * Post lifecycle states; Post starts as Active.
 */
enum class PostStatus {
    Active,      // 정상 상태

    Blocked,     // 블록 처리 됨
    Deleted,     // 사용자 삭제

    TempBlocked  // 임시 블록 처리 (한두명에서만 블록 처리 됨, 확실하지 않음)
}
