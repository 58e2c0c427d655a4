/*
 * Lets the user find an apartment complex by name and pick one to continue resident sign-up. Once
 * the search field holds more than one character, each change calls loadData with reset, which
 * asks api.getApt for the first page and refills the AptAdapter's Page, then toggles the result
 * label against the empty view. Tapping a row either shows a dialog, for a complex whose
 * contracted value is false, or hands the Apt and the marketingAgreement and addMode flags to
 * AltSignUpP12BlockFragment through signUpPhaseCallback.
 */
package co.zaldaza.android.view.auth.alt_sign_up

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.lib.OnItemClickListener
import co.zaldaza.android.lib.extensions.hideKeyboard
import co.zaldaza.android.lib.extensions.isNotSafe
import co.zaldaza.android.model.Page
import co.zaldaza.android.model.group.Apt
import co.zaldaza.android.view.login.SignUpFragment
import com.jakewharton.rxbinding4.widget.textChanges
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.fragment_sign_up_p2_apt_search.view.*
import kotlinx.android.synthetic.main.item_apt.view.*
import mu.KotlinLogging

class AltSignUpP11AptSearchFragment: SignUpFragment() {
    /**
     * The adapter belongs to the fragment, not the view, so results loaded earlier stay when
     * onViewCreated runs again.
     */
    val adapter = AptAdapter()
    var marketingAgreement = false
    var addMode = false

    override var title = "입주민등록"

    private val log = KotlinLogging.logger { }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_sign_up_p2_apt_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both flags come from the previous step's arguments; a missing bundle or key reads as
        // false.
        marketingAgreement = arguments?.getBoolean("marketingAgreement") ?: false
        addMode = arguments?.getBoolean("addMode") ?: false
        // Restores the label for results the adapter kept from an earlier view.
        if (adapter.itemCount > 0) requireView().searchResultLabel.visibility = View.VISIBLE

        requireView().itemRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@AltSignUpP11AptSearchFragment.context)

            // Any touch on the list hides the keyboard; returning false leaves the event
            // unconsumed, so scrolling and row taps still work.
            setOnTouchListener { view, motionEvent ->
                activity?.hideKeyboard()

                false
            }
        }
        requireView().itemRecyclerView.adapter = adapter
        adapter.onItemClickListener = object : OnItemClickListener<Apt> {
            override fun onItemClick(item: Apt, index: Int) {
                // Only a contracted value equal to false stops the flow here; any other value
                // proceeds.
                if (item.contracted == false) {
                    AlertDialog.Builder(this@AltSignUpP11AptSearchFragment.requireContext())
                        .setMessage("곧 가능하도록 준비중입니다")
                        .setPositiveButton("확인") { dialog, id ->

                        }.show()

                    // Returning keeps the dialog case from also opening the next step.
                    return
                }

                // The next step reads "apt" with a cast and the two flags with getBoolean, so all
                // three keys are written here.
                signUpPhaseCallback.nextFragmentCalled(AltSignUpP12BlockFragment().apply {
                    arguments = Bundle().apply {
                        putSerializable("apt", item)
                        putSerializable("marketingAgreement", this@AltSignUpP11AptSearchFragment.marketingAgreement)
                        putSerializable("addMode", this@AltSignUpP11AptSearchFragment.addMode)
                    }
                })
            }
        }

        // 검색창
        requireView().searchField.textChanges()
            .filter { text -> text.length > 1 }
            .compose(bindToLifecycle())
            .subscribe { text ->
                loadData(true, text.toString().trim())
            }
    }

    /**
     * With reset, page 0 is requested and the items are replaced; otherwise adapter.page.nextPage
     * is requested and the items are added. A null text sends no request.
     */
    private fun loadData(reset: Boolean = false, text: String?) {
        if (text == null) return

        api.getApt(text, if (reset) 0 else adapter.page.nextPage) { response ->
            if (isNotSafe()) return@getApt

            // The isNotSafe check above drops a response that arrives once the fragment can no
            // longer touch its view.
            if (response.isSuccess) {
                adapter.page.addItems(response.result, reset)
                adapter.notifyDataSetChanged()

                // The label and the empty view are shown opposite each other; INVISIBLE keeps the
                // label's space in the layout.
                if (adapter.itemCount > 0) {
                    requireView().searchResultLabel.visibility = View.VISIBLE
                    requireView().emptyView.visibility = View.GONE
                } else {
                    requireView().searchResultLabel.visibility = View.INVISIBLE
                    requireView().emptyView.visibility = View.VISIBLE
                }
            } else {
                // On failure the list is left as it was, and the error is handled only while a
                // context is attached.
                context?.let { api.basicErrorHandling(it, response, false) }
            }
        }
    }

    /**
     * Backs the result list with a Page, so loadData can replace or add items without rebuilding
     * the adapter.
     */
    class AptAdapter(val page: Page<Apt> = Page()): RecyclerView.Adapter<AptAdapter.AptCellViewHolder>() {
        var onItemClickListener: OnItemClickListener<Apt>? = null

        class AptCellViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AptCellViewHolder {
            return AptCellViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_apt, parent, false)
            )
        }

        /**
         * The row count is page.count and rows read page.items by index, so the two must agree or
         * binding goes out of range.
         */
        override fun getItemCount(): Int = page.count

        override fun onBindViewHolder(vh: AptCellViewHolder, index: Int) {
            val item = page.items[index]

            vh.containerView.aptNameTextView.text = item.name
            vh.containerView.doroAddressTextView.text = item.addressDoro
            vh.containerView.bunjiAddressTextView.text = item.addressJibun

            // The dongho fields and divider of item_apt are hidden for search rows.
            vh.containerView.donghoTitleTextView.visibility = View.GONE
            vh.containerView.donghoTextView.visibility = View.GONE
            vh.containerView.divider.visibility = View.GONE

            // The click handler captures this row's item and index at bind time; a row bound while
            // no listener is set gets no handler.
            onItemClickListener?.also { listener ->
                vh.containerView.setOnClickListener { listener.onItemClick(item, index) }
            }
        }
    }
}
