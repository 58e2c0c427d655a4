package co.zaldaza.android.view

/**
 * Request and result codes share one integer space, so each value here must stay distinct from the
 * others.
 */
const val POST_CHANGE = 98
const val RESULT_POST_WRITE = 100 // 글 작성 결과
const val RESULT_POST_EDIT = 101 // 글 수정 결과
const val RESULT_POST_BLOCK_USER = 102 // 사용자 차단
const val RESULT_POST_UNBLOCK_USER = 103 // 사용자 차단 해제
