package co.zaldaza.android.view.home.marketdetail

import java.util.Calendar
import java.util.TimeZone

/**
 * The month that the closed-day calendar shows, in Korean time: dataList holds the day numbers of
 * the previous month's last days that fill the first week up to the month's first weekday (weeks
 * start on Sunday), then the month's own days.
 */
class BaseCalendar {

    private val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"))

    var prevMonthTailOffset = 0
        private set
    var currentMonthMaxDate = 0
        private set
    val dataList = arrayListOf<Int>()

    fun initBaseCalendar(): Calendar {
        makeMonthDate()
        return calendar
    }

    fun changeToPrevMonth(): Calendar {
        calendar.add(Calendar.MONTH, -1)
        makeMonthDate()
        return calendar
    }

    fun changeToNextMonth(): Calendar {
        calendar.add(Calendar.MONTH, 1)
        makeMonthDate()
        return calendar
    }

    private fun makeMonthDate() {
        // Day 1 first, so DAY_OF_WEEK below is the first day's weekday and the month steps start
        // from day 1.
        calendar.set(Calendar.DATE, 1)
        currentMonthMaxDate = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        // Sunday is 1, so the offset is 0 to 6: a month starting on Wednesday (4) gets 3 leading
        // days.
        prevMonthTailOffset = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY

        val prevMonth = (calendar.clone() as Calendar).apply { add(Calendar.MONTH, -1) }
        val prevMonthMaxDate = prevMonth.getActualMaximum(Calendar.DAY_OF_MONTH)
        dataList.clear()
        // E.g. offset 3 after a 31-day month adds 29, 30, 31, oldest first.
        for (i in prevMonthTailOffset - 1 downTo 0) dataList.add(prevMonthMaxDate - i)
        for (day in 1..currentMonthMaxDate) dataList.add(day)
    }
}
