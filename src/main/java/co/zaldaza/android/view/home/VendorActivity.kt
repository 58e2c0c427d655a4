/*
 * Shows the stored user's vendor phone list as pages split by classification tabs. onCreate reads
 * the user, builds one tab per classification and loads the first page. Choosing a tab reloads
 * from page 0, and settling at the list bottom appends the next page. adapter.page is shared
 * state: loadData fills it, the adapter draws rows from it, and the scroll listener reads its
 * isLast and nextPage. Each row's call button logs an analytics event and opens the dialer.
 */
package co.zaldaza.android.view.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.api.mapper
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.LoadingView
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.extensions.addBackButton
import co.zaldaza.android.lib.pref
import co.zaldaza.android.model.Page
import co.zaldaza.android.model.etc.Vendor
import co.zaldaza.android.model.etc.VendorClassification
import co.zaldaza.android.model.user.User

import com.fasterxml.jackson.core.type.TypeReference
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.i18n.phonenumbers.PhoneNumberUtil

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.activity_vendor.*
import kotlinx.android.synthetic.main.item_vendor.*

import mu.KotlinLogging

class VendorActivity : AppCompatActivity() {
    lateinit var adapter: VendorAdapter
    private val log = KotlinLogging.logger { }
    private val api: APIManager by lazy { APIManager(this) }
    private val loadingView: LoadingView by lazy { LoadingView(this) }
    // A page is being asked for: the list's end asks for the next one only after its answer.
    private var isLoading = false
    /**
     * The classification that loadData fetches; the scroll listener reuses it so appended pages
     * stay in the chosen tab.
     */
    private var selectClassification = VendorClassification.Move
    private lateinit var me: User
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vendor)
        // A missing preference or unreadable JSON makes the let yield null, and !! then throws, so
        // this screen needs a stored user; me.selectedAptId goes into every request.
        me = pref.getString(PrefKeys.me, null)?.let {
            try {
                mapper.readValue(it, object : TypeReference<User>() {})
            } catch (e: Exception) {
                null
            }
        }!!

        // Tabs follow the enum's declaration order, and their text is each value's desc, which
        // onTabSelected later matches back to a value.
        VendorClassification.values().forEach{
            vendorTabLayout.addTab(vendorTabLayout.newTab().setText(it.desc))
        }
        addBackButton {
            finish()
        }
        adapter = VendorAdapter(this, vendorTabLayout)
        itemRecyclerView.layoutManager = LinearLayoutManager(this)
        itemRecyclerView.adapter = adapter
        actionBarTitle.text = "전화번호부"
        // Matches the first tab, which TabLayout selects when it is added; the listener is
        // attached later, so that first selection is loaded here.
        selectClassification = VendorClassification.values()[0]
        loadData(true, selectClassification)

        vendorTabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A tab maps back to its classification by comparing text with desc; a value whose
                // desc matched the tab would each trigger its own reload.
                VendorClassification.values().forEach{
                    if (tab?.text == it.desc) {
                        selectClassification = it
                        loadData(true, selectClassification)
                    }
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
        })


        itemRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Fires when scrolling settles at the bottom and more pages remain; reset=false
                // appends the next page, once while it is asked for.
                if (!itemRecyclerView.canScrollVertically(1) && !adapter.page.isLast && !isLoading) {
                    loadData(false, selectClassification)
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // dy is this callback's scroll delta, not a position, so the divider shows while a
                // scroll step moves the list.
                actionBarDivider.alpha = if (dy == 0) 0f else 1f
            }
        })
    }

    /**
     * reset=true asks for page 0, otherwise adapter.page.nextPage. isLoading is cleared in the
     * callback on success and on failure, so a failed request does not block later scroll loads.
     */
    private fun loadData(reset: Boolean = false, classification: VendorClassification) {
        isLoading = true
        loadingView.start()
        api.getVendors(if (reset) 0 else adapter.page.nextPage, me.selectedAptId, classification) {
            isLoading = false
            loadingView.stop()
            if (it.isSuccess) {
                // Only an empty page 0 hides the list, and a missing currentPage counts as 0; an
                // empty later page leaves the rows already shown.
                if ((it.result?.pagination?.currentPage ?: 0) == 0
                        && it.result?.content?.isEmpty() == true) {
                    itemRecyclerView.visibility = View.GONE
                } else {
                    itemRecyclerView.visibility = View.VISIBLE
                }

                // reset is handed on with the result, and notifyDataSetChanged redraws every row.
                adapter.page.addItems(it.result, reset)
                adapter.notifyDataSetChanged()
            } else {
                // On failure the list keeps its current rows.
                api.basicErrorHandling(this, it, true)
            }
        }
    }

    /**
     * Rows come from page, the same object the activity fills and reads for paging.
     */
    class VendorAdapter(
            val context: Context,
            val vendorTabLayout: TabLayout,
            val page: Page<Vendor> = Page()
    ) : RecyclerView.Adapter<VendorAdapter.VendorCellViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VendorAdapter.VendorCellViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_vendor, parent, false)
            return VendorCellViewHolder(view)
        }

        override fun getItemCount(): Int = page.count

        override fun onBindViewHolder(vh: VendorCellViewHolder, index: Int) {
            val item = page.items[index]
            vh.nameTextView.text = item.name
            vh.serviceTextView.text = item.service

            // Region KR lets numbers without a country code be read as Korean.
            val phoneNumberUtil = PhoneNumberUtil.getInstance()
            val phoneNumber = phoneNumberUtil.parse(item.phone, "KR")
            // Passing true keeps formatting for display; the dial string below passes false for
            // the tel URI.
            vh.phoneNumberTextView.text = phoneNumberUtil.formatNumberForMobileDialing(phoneNumber, "KR", true)

            vh.callBtn.setOnClickListener {
                val formattedPhoneNumber = phoneNumberUtil.formatNumberForMobileDialing(phoneNumber, "KR", false)

                // ACTION_DIAL opens the dialer with the number filled in without placing the call.
                val phoneCall = Intent(Intent.ACTION_DIAL)
                phoneCall.data = Uri.parse("tel:$formattedPhoneNumber")


                // The event is logged before the dialer starts; the vendor name is cut to 50
                // characters.
                AnalyticsWebInterface(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,
                        mapOf(FirebaseAnalytics.Param.CONTENT_TYPE to "PhoneBook",
                                FirebaseAnalytics.Param.ITEM_NAME to item.name.take(50),
                                FirebaseAnalytics.Param.ITEM_CATEGORY to item.classification.desc))

                context.startActivity(phoneCall)
            }
        }

        /**
         * LayoutContainer lets the synthetic view properties used in onBindViewHolder be found
         * inside containerView.
         */
        class VendorCellViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer
    }
}
