/*
 * Serializable model of a survey or poll, with its ordered questions in items, its writer and a
 * start-to-end date range. Every field except name and description is nullable or zero by default
 * and cannot be assigned from outside the class.
 */
package co.zaldaza.android.model.survey

import co.zaldaza.android.model.user.User
import java.io.Serializable
import java.util.Date

class Survey : Serializable {
    val name: String = ""

    val description: String = ""

    var id: Int = 0
        private set

    /**
     * A null type means no kind was provided; otherwise it is Poll or Survey.
     */
    var type: SurveyType? = null
        private set

    var items: List<SurveyItem>? = null
        private set

    var writer: User? = null
        private set

    var startDate: Date? = null
        private set

    var endDate: Date? = null
        private set

    var totalAnswerCount = 0
        private set

    var participated: Boolean? = null
        private set
}
