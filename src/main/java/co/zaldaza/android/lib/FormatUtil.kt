/*
 * Turns dates and money amounts into display strings. Relative dates come from a shared
 * Korean-locale PrettyTime, and absolute dates use fixed SimpleDateFormat patterns. moneyChange
 * builds on money to describe a signed amount.
 */
package co.zaldaza.android.lib

import android.text.format.DateUtils
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.ocpsoft.prettytime.PrettyTime

object FormatUtil {

    fun date(date: Date?): String {
        if (date == null) {
            return ""
        }
        return prettyTime.format(date)
    }

    fun dateToStringTodayOrNot(date: Date): String {
        // Dates from today show only hour and minute; any other day shows year.month.day.
        val format = if (DateUtils.isToday(date.time)) {
            SimpleDateFormat("HH:mm")
        } else {
            SimpleDateFormat("yyyy.MM.dd")
        }
        return format.format(date)
    }

    fun dateToStringDetail(date: Date): String {
        return SimpleDateFormat("yyyy.MM.dd HH:mm").format(date)
    }

    fun money(money: Int?): String {
        // Only groups digits, e.g. 1234567 becomes "1,234,567".
        val moneyFormat = DecimalFormat("###,###,###,###,###")
        return moneyFormat.format(money)
    }

    /**
     * 금액 변동을 "원 증가" 또는 "원 감소" 형식으로 표시한다. 변동이 없으면 "0"을 반환한다.
     */
    fun moneyChange(money: Int): String {
        if (money == 0) {
            return "0"
        } else if (money > 0) {
            return money(money) + "원 증가"
        } else {
            // The amount is negated so the text has no minus sign, e.g. -1500 gives "1,500원 감소".
            return money(money * -1) + "원 감소"
        }
    }

}

val prettyTime: PrettyTime = PrettyTime(Locale("ko"))
