/*
 * Serializable apartment record with addresses, an office phone, a management company, move and mr
 * date ranges and a type string. mrStatus defaults to Unused, and imageUrl defaults to an empty
 * string.
 */
package co.zaldaza.android.model.group

import com.fasterxml.jackson.annotation.JsonFormat
import java.io.Serializable
import java.util.Date

class Apt : Serializable {
    var aptMgmtCompany: AptMgmtCompany? = null
    var contracted: Boolean? = null
    var id: Int = 0
    /**
     * Jackson formats only the two move dates as yyyy-MM-dd; the mr dates keep the mapper's
     * default date handling.
     */
    @JsonFormat(pattern = "yyyy-MM-dd") var moveEndDate: Date? = null
    @JsonFormat(pattern = "yyyy-MM-dd") var moveStartDate: Date? = null
    var mrEndDate: Date? = null
    var mrStartDate: Date? = null
    var type: String? = null
    var name = ""
    var officePhone = ""
    var addressDoro = ""
    var addressJibun = ""
    var postcode = ""
    var imageUrl: String? = ""
    var mrStatus: MrStatus? = MrStatus.Unused
}
