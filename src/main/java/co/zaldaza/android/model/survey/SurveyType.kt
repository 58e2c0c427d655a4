/*
 * Two survey kinds, where description maps each one to a Korean label.
 */
package co.zaldaza.android.model.survey

enum class SurveyType {
    Poll, Survey;

    val description: String
        get() {
            // This exhaustive when has no else branch, so any new constant needs its own branch
            // here.
            return when (this) {
                Poll -> "투표"
                Survey -> "설문조사"
            }
        }
}
