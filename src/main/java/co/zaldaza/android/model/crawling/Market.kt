/*
 * Serializable store record with location, contact and type fields, plus an optional holiday date.
 * Three read-only properties turn that date into display text: day of month, month with a Korean
 * suffix, and Korean weekday name. They recompute on every read and yield null or empty when
 * holiday is unset.
 */
package co.zaldaza.android.model.crawling

import com.fasterxml.jackson.annotation.JsonFormat
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class Market : Serializable {
    var id: Int? = null
    var address: String? = null
    var branchName: String? = null
    var brandName: String? = null
    var lat: Double? = null
    var lng: Double? = null
    var contact: String? = null

    var marketType: String? = null

    var expected: Boolean? = true

    @get:JsonFormat(pattern = "yyyy-MM-dd")
    var holiday: Date? = null

    /**
     * Gives a two-digit day, so the 5th gives "05". It returns null rather than empty text when
     * there is no holiday.
     */
    val dayInHoliday: String?
        get() {
            if (holiday != null) {
                return SimpleDateFormat("dd").format(holiday!!)
            } else {
                return null
            }
        }

    val monthInHoliday: String
        get() {
            if (holiday != null) {
                // Parsing back to Int drops the leading zero, so March goes "03" to 3 to "3월".
                return SimpleDateFormat("MM").format(holiday!!).toInt().toString() + "월"
            } else {
                return ""
            }
        }

    val yoilInHoliday: String
        get() {
            return if (holiday != null) {
                val calendar = Calendar.getInstance()
                calendar.time = holiday!!
                // Calendar.getInstance uses the default time zone, like the SimpleDateFormat calls
                // above, so all three agree.
                when (calendar.get(Calendar.DAY_OF_WEEK)) {
                    Calendar.SUNDAY -> "일요일"
                    Calendar.MONDAY -> "월요일"
                    Calendar.TUESDAY -> "화요일"
                    Calendar.WEDNESDAY -> "수요일"
                    Calendar.THURSDAY -> "목요일"
                    Calendar.FRIDAY -> "금요일"
                    Calendar.SATURDAY -> "토요일"
                    else -> ""
                }
            } else {
                ""
            }
        }
}
