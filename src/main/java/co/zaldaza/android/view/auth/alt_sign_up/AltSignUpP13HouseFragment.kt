/*
 * Shows the houses of one block as a tappable list during sign-up and passes the tapped house on
 * to the next step. onCreate reads apt, block and two flags from the arguments. Once the view
 * exists, the fragment fetches the block's houses and fills the nested adapter. A tap builds
 * arguments for AltSignUpP14WhoFragment from the received values plus the chosen house, and hands
 * that fragment to signUpPhaseCallback.
 */
package co.zaldaza.android.view.auth.alt_sign_up

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.zaldaza.android.R
import co.zaldaza.android.lib.OnItemClickListener
import co.zaldaza.android.model.group.Apt
import co.zaldaza.android.model.group.Block
import co.zaldaza.android.model.group.House
import co.zaldaza.android.view.login.SignUpFragment

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.fragment_sign_up_p4_house.*
import kotlinx.android.synthetic.main.item_house.view.*

class AltSignUpP13HouseFragment : SignUpFragment() {

    override var title = "입주민등록"
    var adapter = HouseAdapter()

    // Assigned only from the arguments in onCreate, so the fragment must be created with an apt
    // and a block; onViewCreated reads block.id and the click handler passes both on.
    lateinit var apt: Apt
    lateinit var block: Block
    // These default to false when missing from the arguments; this screen does not use them and
    // only passes them on unchanged.
    var marketingAgreement = false
    var addMode = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            apt = it.getSerializable("apt") as Apt
            block = it.getSerializable("block") as Block
            marketingAgreement = it.getBoolean("marketingAgreement", false)
            addMode = it.getBoolean("addMode", false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup? ,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_sign_up_p4_house, container, false)
    }

    override fun onViewCreated(
        view: View, savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        itemRecyclerView.layoutManager = LinearLayoutManager(context)
        itemRecyclerView.adapter = adapter
        // This is set before the list is filled, so rows bound after the fetch get a click
        // handler; onBindViewHolder skips click wiring while this is null.
        adapter.onItemClickListener = object : OnItemClickListener<House> {
            override fun onItemClick(item: House, index: Int) {
                signUpPhaseCallback.nextFragmentCalled(AltSignUpP14WhoFragment().apply {
                    arguments = Bundle().apply {
                        putSerializable("apt", this@AltSignUpP13HouseFragment.apt)
                        putSerializable("block", this@AltSignUpP13HouseFragment.block)
                        putSerializable("house", item)
                        // The flags go in through putSerializable as Boolean values, which the
                        // next fragment reads back with getBoolean.
                        putSerializable("marketingAgreement", this@AltSignUpP13HouseFragment.marketingAgreement)
                        putSerializable("addMode", this@AltSignUpP13HouseFragment.addMode)
                    }
                })

            }
        }
        loadingView.start()
        api.getHouses(block.id) {
            // The loading view is stopped on both success and failure, before the result is
            // checked.
            loadingView.stop()
            if (it.isSuccess) {
                adapter.items.clear()
                // A null result or null content becomes an empty list, so the old rows are
                // cleared; the whole list is replaced rather than merged.
                adapter.items.addAll(it.result?.content?.toList() ?: listOf())
                adapter.notifyDataSetChanged()
            } else {
                // Errors are handled only while the fragment still has a context; otherwise the
                // failure is dropped.
                context?.let { context -> api.basicErrorHandling(context, it, false) }
            }
        }
    }

    // Binds House items to item_house rows, showing each name and reporting taps with the item and
    // its position.
    class HouseAdapter(val items: MutableList<House> = mutableListOf()) : RecyclerView.Adapter<HouseAdapter.HouseCellViewHolder>() {

        var onItemClickListener: OnItemClickListener<House>? = null

        class HouseCellViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HouseCellViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val view = layoutInflater.inflate(R.layout.item_house, parent, false)
            return HouseCellViewHolder(view)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(vh: HouseCellViewHolder, index: Int) {
            val item = items[index]
            vh.containerView.nameTextView.text = item.name
            // The position is captured at bind time, and a click handler is attached only if a
            // listener was set before this row was bound.
            onItemClickListener?.let { listener ->
                vh.containerView.setOnClickListener {
                    listener.onItemClick(item, index)
                }
            }
        }
    }
}
