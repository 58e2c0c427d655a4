/*
 * Shows the bill list for the user's selected house, using the user JSON cached in preferences.
 * onViewCreated installs an empty adapter, and each onResume re-reads the user and asks the API
 * for that house's bills. The result then replaces the adapter's items. Tapping a bill that has a
 * link opens it in WebViewActivity, and logs an analytics event when both analytics fields are
 * set. A back press finishes the activity only if it comes within the finish interval of the
 * previous one.
 */
package co.zaldaza.android.view.bill

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.api.mapper
import co.zaldaza.android.lib.AnalyticsManager
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.LoadingView
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.extensions.isNotSafe
import co.zaldaza.android.lib.extensions.setStatusBarColor
import co.zaldaza.android.model.group.Bill
import co.zaldaza.android.model.user.User
import co.zaldaza.android.util.WebViewActivity
import co.zaldaza.android.view.MainActivity
import com.fasterxml.jackson.core.type.TypeReference
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.android.synthetic.main.fragment_billing_new.view.*
import java.text.NumberFormat

class BillingNewFragment : Fragment(R.layout.fragment_billing_new) {
    /**
     * Time of the last back press that did not finish the activity. Because it starts at 0, the
     * first press always produces an interval far above the window, so it only shows the toast.
     */
    var pastTime: Long = 0
    private var user: User? = null
    private val api: APIManager by lazy { APIManager(context!!) }
    private val loadingView: LoadingView by lazy { LoadingView(activity!!) }
    private val pref: AppPref by lazy { AppPref(context!!) }
    var hideCloseBtn: Boolean = true
    /**
     * Window in milliseconds for the second back press. Presses at 10000 and 12500 give 2500,
     * which finishes the activity. Presses at 10000 and 14000 give 4000, which shows the toast
     * again and moves pastTime to 14000.
     */
    val APP_FINISH_INTERVAL_TIME = 3000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val strMe = pref.getString(PrefKeys.me, null)
        // A missing or unparsable stored user leaves user null; onResume parses it again anyway.
        user = if (strMe != null) {
            try {
                mapper.readValue(strMe, object : TypeReference<User>() {})
            } catch (e: Exception) {
                null
            }
        } else null


        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val tempTime: Long = System.currentTimeMillis()
                val intervalTime: Long = tempTime - pastTime
                // The lower bound rejects a negative interval, which happens if the system clock
                // moved backwards.
                if (0 <= intervalTime && APP_FINISH_INTERVAL_TIME >= intervalTime) {
                    requireActivity().finish()
                } else {
                    pastTime = tempTime
                    Toast.makeText(requireContext(), "한번 더 누르시면, 앱이 종료됩니다.", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Registering with this fragment as lifecycle owner ties the callback to the fragment's
        // lifecycle, so it stops intercepting back presses once the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onDestroy() {
        super.onDestroy()
        loadingView.stop()
    }

    private fun loadData(idx: Int) {
        loadingView.start()
        api.getBill(idx) {
            // The loading view is stopped before the isNotSafe check, so an early return does not
            // leave it running.
            loadingView.stop()
            if (isNotSafe()) {
                return@getBill
            }
            if (it.isSuccess) {
                // A null result or content leaves the list and the empty view as they were.
                it.result?.content?.let { content ->
                    requireView().emptyView.visibility = if (content.isNotEmpty()) View.GONE else View.VISIBLE
                    // This cast depends on onViewCreated having installed a BillRVAdapter.
                    val adapter = requireView().itemListView.adapter as BillRVAdapter
                    adapter.items = content
                    adapter.notifyDataSetChanged()
                }
            } else {
                api.basicErrorHandling(context!!, it, true)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        setStatusBarColor(R.color.colorSecondrayVariant)

        if(activity is MainActivity) {
            (activity as MainActivity?)?.run {

            }
        }

        // This only ever hides the button; nothing here makes it visible again.
        if (hideCloseBtn) {
            requireView().closeBtn.visibility = View.GONE
        }

        user = pref.getString(PrefKeys.me, null)?.let {
            try{
                mapper.readValue(it, object : TypeReference<User>() {})
            } catch (e: Exception) {
                null
            }
        }
        // Without a stored user, selected auth or house id there is no bill to load.
        user?.selectedAuth?.house?.id?.let { loadData(it) }

        val uAuth = user?.selectedAuth
        // With no selected auth, both labels are set to null text.
        requireView().billing_apt.text = uAuth?.apt?.name
        requireView().billing_home.text = uAuth?.shortHomename()

        AnalyticsManager(activity!!).screenView("Billing", "BillingNewFragment")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // The empty view stays visible until a load returns a non-empty list.
        requireView().emptyView.visibility = View.VISIBLE
        requireView().closeBtn.setOnClickListener {
            activity?.finish()
        }
        requireView().itemListView.setHasFixedSize(false)
        requireView().itemListView.layoutManager = LinearLayoutManager(context!!)
        requireView().itemListView.adapter = BillRVAdapter(context!!)
    }

    /**
     * Holds the whole bill list; loadData swaps in the new list and redraws every row.
     */
    class BillRVAdapter(val context: Context, var items: List<Bill> = listOf<Bill>()) : RecyclerView.Adapter<BillRVViewHolder>() {
        /**
         * Uses the default locale's grouping, so a charge of 125000 shows as "125,000" in an
         * English locale.
         */
        val numberForamtter: NumberFormat = NumberFormat.getNumberInstance()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BillRVViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_billing_list, parent, false)
            return BillRVViewHolder(view)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: BillRVViewHolder, position: Int) {
            val item = items[position]
            holder.title.text = item.title
            holder.subtitle.text = item.subtitle
            // A bill without charges hides the whole charges row instead of showing an empty
            // amount.
            item.charges?.let {
                holder.charges.text = numberForamtter.format(item.charges)
                holder.chargesContainer.visibility = View.VISIBLE
            } ?: run {
                holder.chargesContainer.visibility = View.GONE
            }

            holder.moreBtnContainer.visibility = if (item.link == null) View.GONE else View.VISIBLE

            // The click listener is set for every row, but it does nothing when the bill has no
            // link. This matches the more button being hidden for such rows.
            holder.itemView.setOnClickListener {
                if (item.link != null) {
                    val intent = Intent(context, WebViewActivity::class.java)
                    intent.putExtra("title", item.title)
                    intent.putExtra("url", item.link)
                    intent.putExtra("fetchCookie", true)

                    // The event is logged only when both analytics fields are present.
                    if (item.gaContentType != null && item.gaItemId != null) {
                        AnalyticsWebInterface(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, mapOf(
                            "content_type" to item.gaContentType,
                            "item_id" to item.gaItemId
                        ))
                    }

                    context.startActivity(intent)
                }
            }
        }
    }

    /**
     * Looks up each row's views once per holder, so binding does not search the layout again.
     */
    class BillRVViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = itemView.findViewById(R.id.title)
        val subtitle: TextView = itemView.findViewById(R.id.subtitle)
        val moreBtnContainer: ViewGroup = itemView.findViewById(R.id.moreBtnContainer)
        val chargesContainer: ViewGroup = itemView.findViewById(R.id.chargesContainer)
        val charges: TextView = itemView.findViewById(R.id.charges)
    }
}
