/*
 * Holds one month's fee figures as nullable fields, all null until set.
 */
package co.zaldaza.android.model.maintenanceFee

import java.io.Serializable
import java.util.Date

/*
    "year": 2009,
    "month": 8,
    "chargesBeforeDueDate": 0,
    "closingDate": "2009-08-25 00:00:00",
    "totalChargesDiff": 0,
 */
class MaintenanceFee: Serializable {
    var year: Int? = null
    var month: Int? = null
    var chargesBeforeDueDate: Int? = null
    /**
     * The sample gives this as date-time text, so deserialization must parse it into a Date.
     */
    var closingDate: Date? = null
    var totalChargesDiff: Int? = null
    var link: String? = null
}
