/*
 * Three survey participation states, each paired with a Korean display label.
 */
package co.zaldaza.android.model.survey

enum class ParticipationStatus(val desc: String) {
    AlreadyJoin("참여완료"),
    NotFound("참여불가"),
    Checked("참여가능")
}
