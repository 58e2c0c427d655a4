/*
 * Shows a sign-up step that lists the houses passed in through the fragment arguments, and lets
 * the user pick one or switch to an apartment search instead. onCreate reads the "items" list and
 * the marketing flag. onViewCreated fills HouseAdapter and wires both click paths to
 * signUpPhaseCallback. Tapping a row sends the house id and the flag to SignUpNP4InfoFragment. The
 * alternate button sends only the flag to AltSignUpP11AptSearchFragment.
 */
package co.zaldaza.android.view.auth.sign_up

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.zaldaza.android.R
import co.zaldaza.android.lib.AnalyticsManager
import co.zaldaza.android.lib.OnItemClickListener
import co.zaldaza.android.model.group.HouseDetail
import co.zaldaza.android.view.auth.alt_sign_up.AltSignUpP11AptSearchFragment
import co.zaldaza.android.view.login.SignUpFragment

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.fragment_sign_up_np3_house.*
import kotlinx.android.synthetic.main.item_apt.view.*

class SignUpNP3HouseFragment : SignUpFragment() {
    override var title = "입주민등록"

    // Must be assigned from the "items" argument in onCreate before onViewCreated hands it to the
    // adapter.
    lateinit var items: List<HouseDetail>
    // Stays false when no arguments are given, and is forwarded unchanged to whichever step comes
    // next.
    var marketingAgreement = false
    // Built along with the fragment and empty at first; onViewCreated fills its items and click
    // listener.
    var adapter = HouseAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            items = it.getSerializable("items") as List<HouseDetail>
            marketingAgreement = it.getBoolean("marketingAgreement")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_sign_up_np3_house, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        itemRecyclerView.layoutManager = LinearLayoutManager(context)
        itemRecyclerView.adapter = adapter

        // Set before the items are given and the data is refreshed, because onBindViewHolder reads
        // the listener at bind time and only attaches a row click handler when the listener is
        // present.
        adapter.onItemClickListener = object : OnItemClickListener<HouseDetail> {
            override fun onItemClick(item: HouseDetail, index: Int) {
                signUpPhaseCallback.nextFragmentCalled(
                        SignUpNP4InfoFragment().apply {
                            arguments = Bundle().apply {
                                // The next step receives only the chosen house's id under
                                // "houseId", not the whole HouseDetail.
                                putSerializable("houseId", item.id)
                                putSerializable("marketingAgreement", this@SignUpNP3HouseFragment.marketingAgreement)
                            }
                        }
                )
            }
        }

        adapter.items = items
        // The whole list is replaced, so a full refresh is needed for the RecyclerView to pick up
        // the new item count.
        adapter.notifyDataSetChanged()

        altSignUpBtn.setOnClickListener {
            signUpPhaseCallback.nextFragmentCalled(
                    AltSignUpP11AptSearchFragment().apply {
                        arguments = Bundle().apply {
                            putBoolean("marketingAgreement", this@SignUpNP3HouseFragment.marketingAgreement)
                        }
                    }
            )
        }
    }

    override fun onResume() {
        super.onResume()
        context?.let {
            // Logs the screen on every resume, but only while the fragment has a context.
            AnalyticsManager(it).screenView("SignUp3", "SignUpNP3HouseFragment")
        }
    }

    // Binds one item_apt row per HouseDetail; clicks are routed through the optional
    // onItemClickListener.
    @SuppressLint("SetTextI18n")
    class HouseAdapter(var items: List<HouseDetail> = ArrayList()) : RecyclerView.Adapter<HouseAdapter.HouseCellViewHolder>() {
        var onItemClickListener: OnItemClickListener<HouseDetail>? = null

        class HouseCellViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HouseCellViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_apt, parent, false)
            return HouseCellViewHolder(view)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(vh: HouseCellViewHolder, index: Int) {
            val item = items[index]

            with(vh.containerView) {
                aptNameTextView.text = item.aptName
                doroAddressTextView.text = item.aptDoroAddress
                bunjiAddressTextView.text = item.aptJibunAddress

                // Joins block and unit into one label, for example blockName "101" and name "1203"
                // give "101동 1203호".
                donghoTextView.text = "${item.blockName}동 ${item.name}호"
            }

            // The handler captures this bind's item and index, so the callback reports the
            // position the row had when it was bound.
            onItemClickListener?.let { listener ->
                vh.containerView.setOnClickListener {
                    listener.onItemClick(item, index)
                }
            }
        }
    }
}
