package co.zaldaza.android.model.survey

/**
 * Single allows one option, Multiple several, and Text a free answer.
 */
enum class SurveyAnswerType {
    Single, Multiple, Text //단일답변, 다답변, 서술형.
}
