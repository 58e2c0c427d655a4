/*
 * Holds one survey question with its choices in options. selectedOptions and editText are the only
 * publicly writable state, and selectedOptions starts as an empty list.
 */
package co.zaldaza.android.model.survey

import java.io.Serializable

class SurveyItem : Serializable {
    var id = 0
        private set

    val text: String = ""

    var order = 0
        private set

    var answerType: SurveyAnswerType? = null
        private set

    var options: List<SurveyOption>? = null
        private set

    /**
     * A mutable list that starts empty and may hold null entries, unlike the read-only options
     * list.
     */
    val selectedOptions: MutableList<SurveyOption?> = ArrayList()

    // 다답변 시 사용됨.
    var maximumSelectCount = 0
        private set

    var editText = ""
}
