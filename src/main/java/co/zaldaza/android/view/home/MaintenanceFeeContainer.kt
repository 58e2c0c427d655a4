/*
 * A custom LinearLayout that inflates its own child layout when created. When dataBind receives a
 * maintenance fee record, it fills in the due date, billing month, total charge and the change
 * from the previous month. The total charge text is styled so its currency suffix and thousands
 * separators render smaller than the digits. dataBind relies on the init block having run, since
 * that is what adds the child views it looks up.
 */
package co.zaldaza.android.view.home

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import co.zaldaza.android.R
import co.zaldaza.android.lib.FormatUtil
import co.zaldaza.android.model.maintenanceFee.MaintenanceFee
import java.text.SimpleDateFormat

class MaintenanceFeeContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        // Attaches the inflated children to this view, so findViewById in dataBind can find them.
        LinearLayout.inflate(context, R.layout.view_maintenancefeecontainer, this)
    }

    fun dataBind(item: MaintenanceFee) {

        //납부마감일
        if (item.closingDate == null) {
            // INVISIBLE hides the due date container but keeps its space in the layout.
            findViewById<FrameLayout>(R.id.closingDateContainer).visibility = View.INVISIBLE
        } else {
            // No Locale is passed, so the date is formatted with the device's default locale.
            val closingDate = SimpleDateFormat("yyyy. MM. dd 까지").format(item.closingDate)
            findViewById<AppCompatTextView>(R.id.dueDateTextView).text = closingDate

        }

        //YY년 MM월 분
        findViewById<AppCompatTextView>(R.id.yearMonthTextView).text =
            "${item.year}년 ${item.month}월 분"

        //총 금액
        findViewById<AppCompatTextView>(R.id.totalChargeTextView).text = editTotalChargeTextSize(
            FormatUtil.money(item.chargesBeforeDueDate).plus("원")
        )

        //1달 전 금액 비교하면서 변동사항
        when (val diff = item.totalChargesDiff) {
            // Null and zero differences both show a dash, and the text colour is left unchanged.
            null -> {
                findViewById<AppCompatTextView>(R.id.diffTextView).text = " - "
            }
            0 -> {
                findViewById<AppCompatTextView>(R.id.diffTextView).text = " - "
            }
            else -> {
                // Positive differences use the increase colour. Negative ones are negated before
                // formatting, so -1500 is formatted as 1500 followed by the decrease word.
                if (diff > 0) {//증가
                    findViewById<AppCompatTextView>(R.id.diffTextView)
                        .setTextColor(ContextCompat.getColor(context, R.color.colorIncrease))
                    findViewById<AppCompatTextView>(R.id.diffTextView).text =
                        FormatUtil.money(diff).plus("원").plus(" 증가")
                } else if (diff < 0) {//감소
                    findViewById<AppCompatTextView>(R.id.diffTextView)
                        .setTextColor(ContextCompat.getColor(context, R.color.colorDecrease))
                    findViewById<AppCompatTextView>(R.id.diffTextView).text =
                        FormatUtil.money(diff * -1).plus("원").plus(" 감소")
                }
            }
        }
    }

    /**
     * Shrinks the first 원 to 85% and every comma to 80% of the surrounding text size. For
     * "12,345원" the comma at index 2 and the 원 at index 6 get spans, while the digits keep full
     * size.
     */
    private fun editTotalChargeTextSize(content: String): SpannableString {
        val ss = SpannableString(content)

        // The only caller always appends 원, so indexOf finds it here and won is never -1.
        val won = content.indexOf("원", 0, false)
        ss.setSpan(
            RelativeSizeSpan(0.85f),
            won,
            won + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        ss.forEachIndexed { index, c ->
            if (c == ',') {
                ss.setSpan(
                    RelativeSizeSpan(0.8f),
                    index,
                    index + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        return ss
    }

}
