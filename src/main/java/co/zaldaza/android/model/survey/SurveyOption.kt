/*
 * Holds one answer choice with its order, selection flag and tally. Of these fields, only
 * answerPercent can be written from outside the class.
 */
package co.zaldaza.android.model.survey

import java.io.Serializable

class SurveyOption : Serializable {
    var id = 0
        private set

    val text = ""

    var order = 0
        private set

    var selected: Boolean? = null
        private set

    var answerCount = 0
        private set

    var answerPercent : Float? = null
}
