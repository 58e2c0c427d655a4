/*
 * Lists the blocks of the apartment chosen in the previous step and passes the one tapped on to
 * the next step. onCreate reads apt and the two flags from the arguments, and onViewCreated must
 * run after it because it uses apt.id to call api.getBlocks. A successful response replaces the
 * BlockAdapter's items. A tap sends apt, the chosen Block and both flags to
 * AltSignUpP13HouseFragment through signUpPhaseCallback.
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
import co.zaldaza.android.lib.extensions.hideKeyboard
import co.zaldaza.android.lib.extensions.isNotSafe
import co.zaldaza.android.model.group.Apt
import co.zaldaza.android.model.group.Block
import co.zaldaza.android.view.login.SignUpFragment
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.fragment_sign_up_p3_block.view.*
import kotlinx.android.synthetic.main.item_block.view.*

class AltSignUpP12BlockFragment: SignUpFragment() {
    // Set in onCreate from the "apt" argument and read in onViewCreated and in the click handler.
    lateinit var apt: Apt
    var marketingAgreement = false
    var addMode = false

    override var title = "입주민등록"

    var adapter = BlockAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The previous step must supply "apt"; if it is missing, the null value fails the non-null
        // cast and creation throws.
        apt = arguments?.getSerializable("apt") as Apt
        marketingAgreement = arguments?.getBoolean("marketingAgreement") ?: false
        addMode = arguments?.getBoolean("addMode") ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_sign_up_p3_block, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Hides a keyboard that may still be open from the search step.
        activity?.hideKeyboard()

        requireView().itemRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@AltSignUpP12BlockFragment.context)
        }
        requireView().itemRecyclerView.adapter = adapter
        adapter.onItemClickListener = object: OnItemClickListener<Block> {
            override fun onItemClick(item: Block, index: Int) {
                signUpPhaseCallback.nextFragmentCalled(AltSignUpP13HouseFragment().apply {
                    arguments = Bundle().apply {
                        putSerializable("apt", this@AltSignUpP12BlockFragment.apt)
                        putSerializable("block", item)
                        putSerializable("marketingAgreement", this@AltSignUpP12BlockFragment.marketingAgreement)
                        putSerializable("addMode", this@AltSignUpP12BlockFragment.addMode)
                    }
                })
            }
        }

        // empty view클릭
        requireView().itemRecyclerView.setOnClickListener { }

        // The spinner stops once a response arrives, before success is checked, so both outcomes
        // end it.
        loadingView.start()
        // Blocks are fetched each time the view is created, using the id of the chosen apartment.
        api.getBlocks(apt.id) { response ->
            if (isNotSafe()) return@getBlocks

            loadingView.stop()

            if (response.isSuccess) {
                // Clearing before adding replaces the list instead of appending, so a recreated
                // view does not show duplicates. A null result or content gives an empty list.
                adapter.items.clear()
                adapter.items.addAll(response.result?.content?.toList() ?: listOf())
                adapter.notifyDataSetChanged()
            } else {
                // On failure the previous items stay, and the error is handled only while a
                // context is attached.
                context?.let { api.basicErrorHandling(it, response, false) }
            }
        }
    }

    // Shows a plain mutable list that the fragment fills directly before calling
    // notifyDataSetChanged.
    class BlockAdapter(val items: MutableList<Block> = mutableListOf()): RecyclerView.Adapter<BlockAdapter.BlockCellViewHolder>() {
        var onItemClickListener: OnItemClickListener<Block>? = null

        class BlockCellViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlockCellViewHolder {
            return BlockCellViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_block, parent, false)
            )
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(vh: BlockCellViewHolder, index: Int) {
            val item = items[index]

            vh.containerView.nameTextView.text = item.name

            // The handler captures the bound item and index; rows bound while no listener is set
            // get no handler.
            onItemClickListener?.also { listener ->
                vh.containerView.setOnClickListener { listener.onItemClick(item, index) }
            }
        }
    }
}
