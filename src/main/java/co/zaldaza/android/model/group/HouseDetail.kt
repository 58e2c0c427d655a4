/*
 * Serializable details of one house: its apartment's name, addresses and date ranges, plus block
 * and house identifiers. Every field is nullable and starts as null.
 */
package co.zaldaza.android.model.group

import java.io.Serializable
import java.util.Date

class HouseDetail : Serializable {
    var aptDoroAddress: String? = null
    var aptId: Int? = null
    var aptJibunAddress: String? = null
    var aptName: String? = null
    var blockId: Int? = null
    var blockName: String? = null
    var id: Int? = null
    var ladderable: Boolean? = null
    var moveEndDate: Date? = null
    var moveStartDate: Date? = null
    var mrEndDate: Date? = null
    var mrStartDate: Date? = null
    /**
     * Unlike Apt.mrStatus, this starts as null rather than Unused, so callers must handle a
     * missing status.
     */
    var mrStatus: MrStatus? = null
    var name: String? = null

}
