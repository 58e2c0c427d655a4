/*
 * Shows one list of markets in a scrolling list, taken from the arguments bundle that
 * MarketPagerAdapter builds under the keys items and position. onCreate reads those arguments, and
 * onActivityCreated then reads the list, so both steps need the arguments to be present.
 * onActivityCreated shows an empty-state container for an empty list, attaches a MarketAdapter and
 * handles its clicks by MarketBtnType. Detail opens the detail screen with the market id. Call and
 * Navi each log a select_content analytics event and then open their alert screens with the whole
 * Market.
 */
package co.zaldaza.android.view.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.model.crawling.Market
import co.zaldaza.android.view.home.marketdetail.MarketDetailActivity

class MarketFragment : Fragment(R.layout.fragment_market) {

    /**
     * Set only inside the arguments block of onCreate, so a fragment created without arguments
     * throws when onActivityCreated reads it.
     */
    private lateinit var items: List<Market>
    private var position: Int = 0

    private lateinit var itemAdapter: MarketAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { bundle ->
            items = (bundle.getSerializable("items") as? List<Market>)!!
            position = bundle.getInt("position")

        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Nothing in the code hides the container again, and the adapter is still attached with
        // zero rows.
        if (items.isEmpty()) {
            view!!.findViewById<ConstraintLayout>(R.id.emptyContainer).visibility = View.VISIBLE
        }

        itemAdapter = MarketAdapter(items)
        // The label lets the Call and Navi branches return early from this click callback alone,
        // without leaving onActivityCreated.
        itemAdapter.onItemClickListener = setOnItemClickListener@{ market, type ->

            when (type) {
                MarketBtnType.Detail -> {
                    var intent = Intent(context, MarketDetailActivity::class.java)
                    // Only the id is passed under "marketId", unlike Call and Navi, which pass the
                    // whole Market.
                    intent.putExtra("marketId", market.id)
                    startActivity(intent)
                }
                MarketBtnType.Call -> {
                    // The fragment may be detached when a click arrives; with no context nothing
                    // is logged or started.
                    var context = context ?: return@setOnItemClickListener
                    var logParams = mapOf(
                        "content_type" to "Mart",
                        "item_category" to "Call",
                        "item_category2" to "Call",
                        "item_name" to "${market.brandName} ${market.branchName}".take(50),
                        "item_id" to market.id
                    )
                    AnalyticsWebInterface(context).logEvent("select_content", logParams)

                    val intent = Intent(context, AlertActivity::class.java)
                    intent.putExtra("market", market)
                    startActivity(intent)
                }
                MarketBtnType.Navi -> {
                    var context = context ?: return@setOnItemClickListener
                    // Unlike Call, this event carries no item_name or item_id.
                    var logParams = mapOf(
                        "content_type" to "Mart",
                        "item_category" to "Navi",
                        "item_category2" to "Navi"
                    )
                    AnalyticsWebInterface(context).logEvent("select_content", logParams)

                    val intent = Intent(context, AlertNaviActivity::class.java)
                    intent.putExtra("market", market)
                    startActivity(intent)
                }
                else -> {
                }
            }
        }

        view!!.findViewById<RecyclerView>(R.id.market_rv).adapter = itemAdapter
        view!!.findViewById<RecyclerView>(R.id.market_rv).layoutManager = LinearLayoutManager(context)
        // The same RecyclerView is looked up three times. setHasFixedSize tells it that changes to
        // the adapter's contents do not change its own size.
        view!!.findViewById<RecyclerView>(R.id.market_rv).setHasFixedSize(true)
    }

}
