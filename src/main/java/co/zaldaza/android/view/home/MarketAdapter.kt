/*
 * Shows up to three markets. Each row has a branch and brand name, a holiday date badge, and three
 * tap targets for detail, call and navigation. A market with a holiday day gets the date badge,
 * styled by whether that date is expected; one without gets an alternative group and a plain
 * background instead. Every tap target reports the market together with a MarketBtnType through
 * one shared callback, so the caller tells the targets apart by that value.
 */
package co.zaldaza.android.view.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.lib.extensions.setOnThrottleClickListner
import co.zaldaza.android.model.crawling.Market
import co.zaldaza.android.util.DataViewHolder

class MarketAdapter(val items: List<Market>) : RecyclerView.Adapter<DataViewHolder>() {

    /**
     * The second argument says which of the three targets was tapped. The property is read at tap
     * time, and while it is null nothing happens.
     */
    var onItemClickListener: ((market: Market, get: MarketBtnType) -> Unit)? = null

    val MAXSIZE = 3

    // 새로운 뷰 홀더 생성
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_home_market, parent, false)
        return DataViewHolder(view)
    }

    //뷰 홀더 내부의 뷰 엘리먼트들 조작
    override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
        holder.containerView.run {
            val market = items[position]
            findViewById<TextView>(R.id.branchNameTextView).text = market.branchName //지점명
            findViewById<TextView>(R.id.brandNameTextView).text = market.brandName //회사명
            // The date badge is shown only when the day is present; the month text is set in the
            // same branch, so a null day hides both.
            if (market.dayInHoliday != null) {
                findViewById<TextView>(R.id.stringDayTextView).text =
                    market.monthInHoliday //월_한글(일_한글) ex) 1월
                findViewById<TextView>(R.id.numberDayTextView).text = market.dayInHoliday //일_숫자
                // Comparing with false means only an explicit false takes this branch; any other
                // value, including null if the field allows it, gets the faded colours and the
                // expected background.
                if (market.expected == false) {
                    // Confirmed date: white month text, a solid red day number and the red
                    // background.
                    findViewById<TextView>(R.id.stringDayTextView).setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.colorWhite
                        )
                    )
                    findViewById<TextView>(R.id.numberDayTextView).setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.color_ef3700
                        )
                    )
                    findViewById<ConstraintLayout>(R.id.constraintLayout3).background =
                        ContextCompat.getDrawable(context, R.drawable.img_bg_date_red_52_px)
                } else {
                    findViewById<TextView>(R.id.stringDayTextView).setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.color_99ef3700
                        )
                    )
                    findViewById<TextView>(R.id.numberDayTextView).setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.color_99ef3700
                        )
                    )
                    findViewById<ConstraintLayout>(R.id.constraintLayout3).background =
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.img_bg_date_red_expected_52_px
                        )
                }
                // Both groups are set in each branch so a recycled row never shows the date and
                // the alternative group at once.
                findViewById<Group>(R.id.dayGroup).visibility = View.VISIBLE
                findViewById<Group>(R.id.sorryGroup).visibility = View.INVISIBLE
            } else {

                findViewById<Group>(R.id.dayGroup).visibility = View.INVISIBLE
                findViewById<Group>(R.id.sorryGroup).visibility = View.VISIBLE
                // The background is reset here too; otherwise a recycled row could keep a red
                // background from a market bound into it earlier.
                findViewById<ConstraintLayout>(R.id.constraintLayout3).background =
                    ContextCompat.getDrawable(context, R.drawable.img_bg_date_52_px)
            }

            // Listeners are replaced on every bind, so each tap reports the market currently bound
            // at this position.
            findViewById<Button>(R.id.detailBtn).setOnThrottleClickListner {
                onItemClickListener?.invoke(market, MarketBtnType.Detail)
            }

            findViewById<ImageView>(R.id.phoneImageView).setOnThrottleClickListner {
                onItemClickListener?.invoke(market, MarketBtnType.Call)
            }
            findViewById<ImageView>(R.id.mapImageView).setOnThrottleClickListner {
                onItemClickListener?.invoke(market, MarketBtnType.Navi)
            }
        }
    }

    //뷰 홀더 인덱스의 갯수를 반환
    override fun getItemCount(): Int {
        // With 10 markets this returns 3; with 2 it returns 2; with none it returns 0.
        return if (items.size <= MAXSIZE)
            items.size
        else
            MAXSIZE
    }
}
