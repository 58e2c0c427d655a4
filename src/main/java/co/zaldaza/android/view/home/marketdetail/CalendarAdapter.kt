/*
 * Shows a month of days in a seven-column RecyclerView grid. It draws a ring on today and filled
 * circles on closed days. BaseCalendar supplies the layout: the first prevMonthTailOffset cells
 * are blank, and the next currentMonthMaxDate cells are the month's days. Only two months are
 * handled. thisMonth is used while isCurrentMonth is true, and nextMonth otherwise.
 * changeToPrevMonth and changeToNextMonth move the BaseCalendar, set that flag, and rebind every
 * cell through refreshView.
 */
package co.zaldaza.android.view.home.marketdetail

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.model.inhome.Closedday
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CalendarAdapter(private val mContext: Context) : RecyclerView.Adapter<CalendarAdapter.CalendarViewHolder>() {

    private val mBaseCalendar = BaseCalendar()
    private val mCurCalendar = mBaseCalendar.initBaseCalendar()

    /**
     * True after construction and after changeToPrevMonth; it picks thisMonth over nextMonth and
     * enables the today ring.
     */
    private var isCurrentMonth = true

    var thisMonth: List<Closedday>? = null
    var nextMonth: List<Closedday>? = null


    init {
        refreshView(mCurCalendar)
    }


    // Today's day of month in Korean time
    private val currentDay = {
        @SuppressLint("SimpleDateFormat") val format = SimpleDateFormat("dd", Locale.ENGLISH).apply {
            // The lambda runs once, when the adapter is built, so the value is the day of month at
            // that moment.
            timeZone = TimeZone.getTimeZone("Asia/Seoul")
        }.format(Date())
        Integer.parseInt(format)
    }()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CalendarViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_market_calendar, parent, false)
        // Splits the parent's measured width into seven columns; a 700 px parent gives 100 px
        // cells.
        view.layoutParams.width = parent.measuredWidth / 7

        return CalendarViewHolder(view)
    }


    override fun onBindViewHolder(holder: CalendarViewHolder, position: Int) {

        // 전체 색깔 reset
        holder.roundImageView.visibility = View.INVISIBLE
        // Holders are recycled and may carry a ring or a closed-day colour from another cell, so
        // both are reset before styling.
        holder.tv_date.setTextColor(ContextCompat.getColor(mContext, R.color.color_666666))

        // With an offset of 3 and a 30-day month, positions 3 to 32 are styled as days, and 0 to 2
        // stay blank.
        if(position >= mBaseCalendar.prevMonthTailOffset && position < mBaseCalendar.prevMonthTailOffset + mBaseCalendar.currentMonthMaxDate) {
            holder.tv_date.alpha = 1f

            if(isCurrentMonth) {

                if(mBaseCalendar.dataList[position] == currentDay) {
                    // roundedItem runs after this, so a closed day that falls on today replaces
                    // the ring with its filled circle.
                    holder.roundImageView.background = ContextCompat.getDrawable(mContext, R.drawable.background_oval_border_ef3700)
                    holder.roundImageView.visibility = View.VISIBLE
                }

                thisMonth?.forEach {
                    roundedItem(it, holder, mBaseCalendar.dataList[position])
                }

            } else {

                nextMonth?.forEach {
                    roundedItem(it, holder, mBaseCalendar.dataList[position])
                }
            }

        } else {
            // Blank cells still get text below but are hidden; the alpha of 1 set above undoes
            // this on reused holders.
            holder.tv_date.alpha = 0f
        }

        holder.tv_date.text = mBaseCalendar.dataList[position].toString()
    }



    @SuppressLint("SimpleDateFormat")
    private fun roundedItem(closedday: Closedday, holder: CalendarViewHolder, day: Int) {
        val thisDay = SimpleDateFormat("dd", Locale.ENGLISH).apply {
            timeZone = TimeZone.getTimeZone("Asia/Seoul")
        }.format(closedday.date)

        // Only the day of month, read in Seoul time, is compared with the cell's day; if several
        // entries match, the last one in the list sets the style.
        if(day == Integer.parseInt(thisDay)) {
            // Expected closures get the lighter fill and text colour; the others get the stronger
            // red fill.
            when (closedday.expected) {
                true -> {
                    holder.tv_date.setTextColor(ContextCompat.getColor(mContext, R.color.color_eb7e5c))
                    holder.roundImageView.background = ContextCompat.getDrawable(mContext, R.drawable.background_oval_1aef3700)
                    holder.roundImageView.visibility = View.VISIBLE
                }
                false -> {
                    holder.tv_date.setTextColor(ContextCompat.getColor(mContext, R.color.color_ef3700))
                    holder.roundImageView.background = ContextCompat.getDrawable(mContext, R.drawable.background_oval_66ef3700)
                    holder.roundImageView.visibility = View.VISIBLE
                }
            }
        }
    }



    fun changeToPrevMonth() {
        isCurrentMonth = true
        refreshView(mBaseCalendar.changeToPrevMonth())
    }


    fun changeToNextMonth() {
        isCurrentMonth = false
        refreshView(mBaseCalendar.changeToNextMonth())
    }


    /**
     * Leading blanks plus the month's days; no trailing cells are added after the last day.
     */
    override fun getItemCount(): Int { return mBaseCalendar.prevMonthTailOffset + mBaseCalendar.currentMonthMaxDate }


    /**
     * mContext must be a MarketDetailActivity, or the cast below throws ClassCastException;
     * notifyDataSetChanged then rebinds every cell.
     */
    fun refreshView(calendar: Calendar) {
        (mContext as MarketDetailActivity).refreshCurrentMonth(calendar)
        notifyDataSetChanged()
    }


    inner class CalendarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tv_date: TextView = itemView.findViewById(R.id.tv_date)
        var roundImageView: ImageView = itemView.findViewById(R.id.roundImageView)
    }

}
