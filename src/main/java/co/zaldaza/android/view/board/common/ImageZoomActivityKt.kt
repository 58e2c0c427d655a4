@file:JvmName("ImageZoomActivityKt")

package co.zaldaza.android.view.board.common

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Uses the 12-hour "hh" with no AM/PM marker, so 01:05 and 13:05 produce the same string; the
 * default locale and time zone apply.
 */
fun toSimpleString() : String {
    return SimpleDateFormat("yyyy_MM_dd_hh_mm_ss").format(Date())
}
