/*
 * Lists HouseDetail entries fetched with api.getUserHouses and lets the user tap one to call
 * api.addHouse with that entry's id. On success it logs analytics and restarts the app at
 * SplashActivity with the task cleared. A 409 response shows a toast, and other failures go to
 * api.basicErrorHandling. A separate button instead pushes AltSignUpP11AptSearchFragment, with
 * addMode set, onto the host AuthRegisterActivity's stack. A LoadingView covers each request and
 * is stopped when the response arrives and again in onDestroy.
 */
package co.zaldaza.android.view.auth

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.lib.AnalyticsManager
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.LoadingView
import co.zaldaza.android.lib.OnItemClickListener
import co.zaldaza.android.lib.extensions.isNotSafe
import co.zaldaza.android.model.group.HouseDetail
import co.zaldaza.android.view.SplashActivity
import co.zaldaza.android.view.auth.alt_sign_up.AltSignUpP11AptSearchFragment
import kotlinx.android.extensions.LayoutContainer

class AuthRegisterFragment : Fragment() {

    internal val loadingView by lazy { LoadingView(activity) }
    /**
     * context!! throws if this is first read while detached; its first reads come from loadData in
     * onViewCreated or from a row tap, both while attached.
     */
    internal val api by lazy { APIManager(context!!) }

    lateinit var items: List<HouseDetail>

    override fun onDestroy() {
        super.onDestroy()
        this@AuthRegisterFragment.loadingView.stop()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_auth_house, container,false)
    }

    /**
     * Created with the fragment rather than the view, so it starts empty until loadData replaces
     * its items.
     */
    var adapter: HouseAdapter = HouseAdapter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.itemRecyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.itemRecyclerView).adapter = adapter

        // Must be set before rows are bound, because HouseAdapter attaches click handlers only in
        // onBindViewHolder and only when a listener is present.
        adapter.onItemClickListener = object : OnItemClickListener<HouseDetail> {
            override fun onItemClick(item: HouseDetail, index: Int) {
                loadingView.start()
                // The resp label makes each return@resp leave only this callback. Returning early
                // when isNotSafe() is true skips all UI work, including stopping the loading view.
                api.addHouse(item.id, true, null, null) resp@{ response ->
                    if (isNotSafe()) return@resp
                    loadingView.stop()
                    if (response.isSuccess) {
                        // For example, id 12 with aptName "Hill" is logged with apt "12_Hill".
                        AnalyticsManager(context!!).initialize()
                        AnalyticsWebInterface(context!!).logEvent("account_action", mapOf(
                            "type" to "AuthRegister",
                            "apt" to "${item.id}_${item.aptName}"
                        ))
                        // Restart the app from the splash screen so the new house is picked up
                        val intent = Intent(context, SplashActivity::class.java)
                        // CLEAR_TASK with NEW_TASK removes every activity in the current task,
                        // including the house management screen, so SplashActivity starts from a
                        // clean stack.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        activity?.finish()
                    } else {
                        // A 409 conflict gets its own toast instead of the generic handler; every
                        // other failure goes to basicErrorHandling.
                        if (response.statusCode == 409) {
                            Toast.makeText(context, "이미 추가되어있는 단지입니다.", Toast.LENGTH_SHORT).show()
                        } else {
                            api.basicErrorHandling(activity!!, response)
                        }
                    }
                }
            }
        }

        requireView().findViewById<AppCompatButton>(R.id.altSignUpBtn).setOnClickListener {
            // The flag is passed as the "addMode" argument. If the host is not an
            // AuthRegisterActivity, the safe cast yields null and the tap does nothing.
            val f = AltSignUpP11AptSearchFragment()
            val bundle = Bundle()
            bundle.putBoolean("addMode", true)
            f.arguments = bundle
            (activity as? AuthRegisterActivity)?.nextFragmentCalled(f)
        }

        loadData()
    }

    override fun onResume() {
        super.onResume()
        // Guards the context!! below, since onResume can run when context is null.
        if (context != null) {
            AnalyticsManager(context!!).screenView("AuthRegistration", "AuthRegisterFragment")
        }
    }

    fun loadData() {
        loadingView.start()
        api.getUserHouses resp@{ response ->
            loadingView.stop()

            // Unlike the addHouse callback, the loading view is stopped before the isNotSafe()
            // check, so it is stopped even when the rest is skipped.
            if (isNotSafe()) return@resp

            if (response.isSuccess) {
                // A null result or null content becomes an empty list. The whole list is replaced,
                // and notifyDataSetChanged redraws every row.
                adapter.items = response.result?.content?: listOf()
                adapter.notifyDataSetChanged()
            } else {
                // Errors are reported only while a context is still available; otherwise they are
                // dropped.
                context?.let { api.basicErrorHandling(it, response) }
            }
        }
    }

    /**
     * Holds the rows in items and the optional tap callback; changing items requires the caller to
     * notify the adapter.
     */
    class HouseAdapter(var items: List<HouseDetail> = mutableListOf()) : RecyclerView.Adapter<HouseAdapter.HouseCellViewHolder>() {

        var onItemClickListener: OnItemClickListener<HouseDetail>? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HouseCellViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_apt, parent, false)
            return HouseCellViewHolder(view)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(vh: HouseCellViewHolder, index: Int) {
            val item = items[index]
            vh.containerView.findViewById<TextView>(R.id.aptNameTextView).text = item.aptName
            vh.containerView.findViewById<TextView>(R.id.doroAddressTextView).text = item.aptDoroAddress
            vh.containerView.findViewById<TextView>(R.id.bunjiAddressTextView).text = item.aptJibunAddress
            // For example, blockName 101 and name 1203 produce "101동 1203호".
            vh.containerView.findViewById<TextView>(R.id.donghoTextView).text = "${item.blockName}동 ${item.name}호"

            // When no listener is set, nothing is attached here, so a recycled view keeps whatever
            // click handler it was given in an earlier bind.
            onItemClickListener?.run {
                vh.containerView.setOnClickListener {
                    // item and index are captured at bind time, so the callback receives the
                    // position the row had when it was last bound.
                    this.onItemClick(item, index)
                }
            }
        }

        /**
         * LayoutContainer exposes containerView, and every field lookup in onBindViewHolder goes
         * through findViewById on it.
         */
        class HouseCellViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer
    }

}
