/*
 * A ConstraintLayout that inflates its own tab layout and market pager and links the two when it
 * is built. setMarketsContainer has to be called before dataBind. It stores the host fragment,
 * whose childFragmentManager the pager adapter needs, and colors a word in the label. dataBind
 * builds a new MarketPagerAdapter on each call and opens the second tab when there are no big
 * markets.
 */
package co.zaldaza.android.view.home

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import co.zaldaza.android.R
import co.zaldaza.android.model.crawling.Market
import com.google.android.material.tabs.TabLayout

class MarketsContainer : ConstraintLayout {
    private var homeFragment: HomeFragement? = null


    /**
     * Both shorter constructors chain to the three-argument one, so inflation and tab wiring
     * happen in every path.
     */
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)


    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.view_markets_container, this)
        // This is linked before any adapter exists. TabLayout follows the ViewPager's adapter once
        // dataBind sets one, so the tabs appear at that point.
        findViewById<TabLayout>(R.id.marketTabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.marketViewPager))
    }
    private lateinit var marketPagerAdapter: MarketPagerAdapter

    fun setMarketsContainer(fragment: HomeFragement) {
        this.homeFragment = fragment

        var labelText = findViewById<AppCompatTextView>(R.id.appCompatTextView).text.toString()
        val spannableString: SpannableString = SpannableString(labelText)
        // The span starts at the first occurrence of the searched word and covers its three
        // characters, for example a match at index 5 colors 5 to 8.
        val startIndex: Int = labelText.indexOf("휴무일")
        val endIndex: Int = startIndex + 3
        spannableString.setSpan(
            ForegroundColorSpan(Color.parseColor("#fc6f3c")),
            startIndex,
            endIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        findViewById<AppCompatTextView>(R.id.appCompatTextView).text = spannableString
    }

    fun dataBind(bigMarkets: List<Market>, midMarkets: List<Market>) {
        // Without an earlier setMarketsContainer call, dataBind does nothing.
        if(this.homeFragment != null) {
            marketPagerAdapter = MarketPagerAdapter(
                context,
                bigMarkets,
                midMarkets,
                homeFragment!!.childFragmentManager
            )
            findViewById<ViewPager>(R.id.marketViewPager).adapter = marketPagerAdapter
            // 대형마트 없는 지역 처리
            if(bigMarkets.isEmpty()){
                // Page 1 holds the mid markets, so it is selected when the big list is empty. When
                // both lists are empty, page 1 opens on its empty container.
                findViewById<ViewPager>(R.id.marketViewPager).currentItem = 1
            }

        }
    }
}
