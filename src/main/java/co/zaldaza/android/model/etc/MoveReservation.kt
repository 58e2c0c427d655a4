/*
 * Mutable moving reservation record linking a user, apartment, block and house with means, time
 * slot, status and date ranges, all nullable. The three move dates carry a yyyy-MM-dd format, and
 * moveMeansDesc derives a description text.
 */
package co.zaldaza.android.model.etc

import co.zaldaza.android.model.group.MrStatus
import com.fasterxml.jackson.annotation.JsonFormat
import java.util.Date

class MoveReservation {
    var id: Int? = null
    var userId: Int? = null
    var realName: String? = null
    var phone: String? = null
    var moveMeans: MoveMeans? = null
    var timeSlot: String? = null
    var ladderable: Boolean? = null
    var mrStatus: MrStatus? = null
    var createdDate: Date? = null
    var updatedDate: Date? = null
    var houseId: Int? = null
    var houseName: String? = null
    var blockId: Int? = null
    var blockName: String? = null
    var aptName: String? = null
    var aptId: Int? = null
    var mrEndDate: Date? = null
    var mrStartDate: Date? = null
    @get:JsonFormat(pattern = "yyyy-MM-dd")
    var moveDate: Date? = null

    @get:JsonFormat(pattern = "yyyy-MM-dd")
    var moveStartDate: Date? = null

    @get:JsonFormat(pattern = "yyyy-MM-dd")
    var moveEndDate: Date? = null

    var useLadder: Boolean? = null


    /**
     * When useLadder is true, it returns the same text as ElevatorAndLadder.desc, whatever
     * moveMeans holds. Otherwise it uses moveMeans.desc, or empty when moveMeans is null.
     */
    val moveMeansDesc: String get() {
        return if (useLadder == true) {
            "승강기 이용 + 사다리차"
        } else {
            moveMeans?.desc ?: ""
        }
    }

}
