/*
 * Shows one market's holiday schedule. It reads a market id from the launching intent, fetches the
 * market's detail through the API, and then fills the name, branch and address labels, a Naver map
 * with a pin, and a two-month calendar grid. The fetched MarketDetail is kept in a field that the
 * call button, navigation button and map callback read later; while it is null they fall back or
 * do nothing. The map is requested only after the detail arrives, so onMapReady can normally find
 * coordinates already set.
 */
package co.zaldaza.android.view.home.marketdetail

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.lib.LoadingView
import co.zaldaza.android.lib.extensions.addButtonToActionBar
import co.zaldaza.android.lib.extensions.createActionBarBtn
import co.zaldaza.android.lib.extensions.setOnThrottleClickListner
import co.zaldaza.android.model.crawling.Market
import co.zaldaza.android.model.inhome.MarketDetail
import co.zaldaza.android.view.home.AlertNaviActivity

import com.google.android.material.button.MaterialButton
import com.naver.maps.geometry.LatLng
import com.naver.maps.map.CameraUpdate
import com.naver.maps.map.MapFragment
import com.naver.maps.map.NaverMap
import com.naver.maps.map.OnMapReadyCallback
import com.naver.maps.map.overlay.Marker
import com.naver.maps.map.overlay.OverlayImage

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class MarketDetailActivity : AppCompatActivity(), View.OnClickListener, OnMapReadyCallback {

    private val api by lazy { APIManager(this) }
    private val loadingView by lazy { LoadingView(this, false) }

    /**
     * Created in setCalendar and null before that. The fetch callback writes the month data into
     * it.
     */
    private var mAdapter: CalendarAdapter? = null
    private var marketDetail: MarketDetail? = null

    // override method //

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_market_detail)

        // Falls back to -1 when the extra is missing, and that value is still sent to
        // getMarketDetail.
        val marketId = intent.getIntExtra("marketId", -1)
        setNavigation()
        // Runs before the request starts, so the adapter already exists when the callback assigns
        // month data.
        setCalendar()
        setViews()

        loadingView.start()
        api.getMarketDetail(marketId) {
            loadingView.stop()
            if (it.isSuccess) {
                // On success with null content nothing is filled in, and the activity stays open
                // with empty views.
                it.result?.content?.let { market ->
                    marketDetail = market
                    findViewById<TextView>(R.id.marketNameTextView).text = market.brandName
                    findViewById<TextView>(R.id.marketBranchTextView).text = market.branchName
                    findViewById<TextView>(R.id.marketAddressTextView).text = market.address

                    val fragmentManager = supportFragmentManager
                    // Reuses a fragment already attached to the container, for example after
                    // recreation, and otherwise adds a new one. This avoids stacking two maps.
                    val mapFragment =
                            fragmentManager.findFragmentById(R.id.naverMap)
                                    as MapFragment? ?: MapFragment.newInstance().also {
                                fragmentManager.beginTransaction().add(R.id.naverMap, it).commit()
                            }
                    mapFragment.getMapAsync(this)

                    // Both months are replaced at once, and notifyDataSetChanged redraws the whole
                    // grid.
                    mAdapter?.thisMonth = marketDetail?.thisMonth
                    mAdapter?.nextMonth = marketDetail?.nextMonth
                    mAdapter?.notifyDataSetChanged()
                }
            } else {
                Toast.makeText(this, "마트 정보를 불러오지 못했습니다. 잠시 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show()
                // Closes the screen on failure, because every other view depends on the detail.
                finish()
            }
        }
    }

    private fun setViews() {
        findViewById<Button>(R.id.callBtn).setOnThrottleClickListner {
            val contact = marketDetail?.contact
            if (contact == null) {
                Toast.makeText(this, "등록된 연락처가 없습니다.", Toast.LENGTH_SHORT).show()
                return@setOnThrottleClickListner
            }

            // ACTION_DIAL only opens the dialer with the number filled in. The user must still
            // place the call.
            val intent = Intent(Intent.ACTION_DIAL).apply { data = Uri.parse("tel:$contact") }
            startActivity(intent)
        }

        findViewById<MaterialButton>(R.id.moveNaviBtn).setOnThrottleClickListner {
            marketDetail?.let {
                // Copies only the fields the navigation screen needs into a Market. It must be
                // Parcelable or Serializable for putExtra to accept it.
                val market = Market().apply {
                    this.id = it.id
                    this.brandName = it.brandName
                    this.branchName = it.branchName
                    this.lng = it.lng
                    this.lat = it.lat
                    this.address = it.address
                }
                val intent = Intent(this, AlertNaviActivity::class.java).apply {
                    putExtra("market", market)
                }
                startActivity(intent)
            }
        }
    }

    private fun setCalendar() {
        // Seven columns, one per weekday.
        findViewById<RecyclerView>(R.id.rv_schedule).layoutManager = GridLayoutManager(this, 7)
        findViewById<Button>(R.id.tv_next_month).setOnClickListener(this@MarketDetailActivity)
        // Starts hidden because the calendar opens on the current month, which is the earlier of
        // the two.
        findViewById<Button>(R.id.tv_prev_month).visibility = View.INVISIBLE
        findViewById<Button>(R.id.tv_prev_month).setOnClickListener(this@MarketDetailActivity)
        mAdapter = CalendarAdapter(this)
        findViewById<RecyclerView>(R.id.rv_schedule).adapter = mAdapter
    }

    private fun setNavigation() {
        findViewById<TextView>(R.id.actionBarTitle).text = "마트 휴무일 안내"
        val closeBtn = createActionBarBtn(this, R.mipmap.ic_close_24_px, null)
        closeBtn?.setOnClickListener { finish() }
        addButtonToActionBar(closeBtn, false)
    }

    // implements method //

    override fun onClick(v: View?) {
        // Only two months exist, so each button hides itself and shows the other. This keeps the
        // view from stepping past either end.
        when (v?.id) {
            R.id.tv_next_month -> {
                mAdapter?.changeToNextMonth()
                findViewById<Button>(R.id.tv_prev_month).visibility = View.VISIBLE
                findViewById<Button>(R.id.tv_next_month).visibility = View.INVISIBLE
            }
            R.id.tv_prev_month -> {
                mAdapter?.changeToPrevMonth()
                findViewById<Button>(R.id.tv_prev_month).visibility = View.INVISIBLE
                findViewById<Button>(R.id.tv_next_month).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Public so code outside this class can update the header after a month change. It formats the
     * calendar's time as a four-digit year and a two-digit month with Korean suffixes.
     */
    fun refreshCurrentMonth(calendar: Calendar) {
        val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy년 MM월", Locale.KOREAN)
        findViewById<TextView>(R.id.tv_current_month).text = dateFormat.format(calendar.time)
    }

    override fun onMapReady(naverMap: NaverMap) {
        naverMap.uiSettings.apply {
            isZoomControlEnabled = false
            isScaleBarEnabled = false
        }

        val marketLat = marketDetail?.lat
        val marketLng = marketDetail?.lng
        // Without coordinates the camera stays at its default position and no pin is drawn.
        if (marketLat == null || marketLng == null) {
            return
        }

        // scrollTo centres on the market without changing the zoom level.
        naverMap.moveCamera(CameraUpdate.scrollTo(LatLng(marketLat, marketLng)))
        Marker().apply {
            icon = OverlayImage.fromResource(R.drawable.ic_pin_40_px)
            position = LatLng(marketLat, marketLng)
            map = naverMap
        }
    }
}
