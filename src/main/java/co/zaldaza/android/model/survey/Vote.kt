/*
 * Serializable vote summary; participationStatus defaults to NotFound, and every other field
 * starts null.
 */
package co.zaldaza.android.model.survey

import java.io.Serializable
import java.util.Date

class Vote : Serializable {
    var name: String? = null
    var participationStatus: ParticipationStatus = ParticipationStatus.NotFound
    var startDate: Date? = null
    var endDate: Date? = null
    var voteStatus: VoteStatus? = null
    var numberOfParticipants: Int? = null
}
