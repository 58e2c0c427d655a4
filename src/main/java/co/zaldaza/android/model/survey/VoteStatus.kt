/*
 * Four vote states, each paired with a Korean display label.
 */
package co.zaldaza.android.model.survey

enum class VoteStatus(val desc: String) {
    Hidden("숨김"),
    Ready("대기 중"),
    Opened("공개"),
    ResultPosted("결과 게시됨")
}
