/*
 * Supplies the two market pages of a ViewPager. Page 0 gets bigMarkets and page 1 gets midMarkets,
 * each as a fresh MarketFragment. getItem packs the list and position into the arguments that
 * MarketFragment.onCreate reads.
 */
package co.zaldaza.android.view.home

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import co.zaldaza.android.model.crawling.Market
import java.io.Serializable

class MarketPagerAdapter(
    var context: Context,
    var bigMarkets: List<Market>,
    var midMarkets: List<Market>,
    fragmentManager: FragmentManager
) :
    FragmentStatePagerAdapter(fragmentManager) {

    private val fragments = mutableMapOf<Int, MarketFragment>()

    override fun getItem(position: Int): Fragment {
        val bundle = Bundle()
        // Any position other than 0 gets midMarkets, so positions 0 and 1 map to the two lists.
        bundle.putSerializable("items", if(position == 0) bigMarkets as Serializable else midMarkets as Serializable)
        bundle.putInt("position", position)
        val marketFragment = MarketFragment()
        marketFragment.arguments = bundle
        fragments[position] = marketFragment
        return marketFragment
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return if(position == 0) "대형마트" else "중형마트"
    }
    override fun getCount(): Int {
        // Fixed at 2, which matches the two-way choice made in getItem and getPageTitle.
        return 2
    }
}
