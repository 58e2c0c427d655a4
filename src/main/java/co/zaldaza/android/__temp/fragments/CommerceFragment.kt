/*
 * Loads commerces through APIManager and splits them by their ready flag into two ListViews inside
 * a NestedScrollView. Each ListView is stretched to its full content height. loadData runs in
 * onCreate and again on every onResume, so each resume re-fetches and rebuilds both lists. A
 * LoadingView is started before each request and stopped in the callback or in onDestroy. When the
 * result has no content, the scroll view is swapped for an empty-state text.
 */
package co.zaldaza.android.__temp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

import co.zaldaza.android.R
import co.zaldaza.android.__temp.adapters.NotReadyCommerceAdapter
import co.zaldaza.android.__temp.adapters.ReadyCommerceAdapter
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.lib.LoadingView
import co.zaldaza.android.lib.extensions.isNotSafe
import co.zaldaza.android.lib.extensions.setStatusBarColor
import co.zaldaza.android.view.MainActivity

class CommerceFragment: Fragment() {
    //<editor-fold desc="Variables">
    private lateinit var readyAdapter: ReadyCommerceAdapter
    private lateinit var notReadyAdapter: NotReadyCommerceAdapter
    /**
     * Created lazily on the first loadData call in onCreate, when the fragment already has its
     * host activity.
     */
    private val loadingView: LoadingView by lazy { LoadingView(activity) }

    /**
     * Also resolved on first use in onCreate, so context!! is read while the fragment is attached.
     */
    private val api: APIManager by lazy { APIManager(context!!) }
    //</editor-fold>

    //<editor-fold desc="Fragment Interfaces">
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Together with the call in onResume, a first display issues two requests, and each
        // callback rebuilds the lists.
        loadData()
    }

    override fun onResume() {
        super.onResume()
        setStatusBarColor(R.color.colorWhite)

        // This cast requires the host activity to be MainActivity and otherwise throws
        // ClassCastException.
        val activity = activity as MainActivity

        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()

        loadingView.stop()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_commerce, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.actionBarTitle).text = "공동구매"
    }
    //</editor-fold>

    private fun loadData() {
        loadingView.start()
        api.getCommerces { response ->
            if (isNotSafe()) return@getCommerces
            loadingView.stop()

            if (response.isSuccess()) {
                // If result or content is null, both filters yield null rather than an empty list.
                val ready = response.result?.content?.filter { it.ready }
                val notReady = response.result?.content?.filter { !it.ready }

                // ready
                if (ready?.isEmpty() == true) { requireView().findViewById<LinearLayout>(R.id.ready_commerce).visibility = View.GONE }
                else {
                    requireView().findViewById<LinearLayout>(R.id.ready_commerce).visibility = View.VISIBLE
                    readyAdapter = ReadyCommerceAdapter(requireActivity(), ready)
                    requireView().findViewById<ListView>(R.id.ready_commerce_list).adapter = readyAdapter
                    // A ListView inside a NestedScrollView would otherwise not show all its rows,
                    // so its height is set to the sum of its rows.
                    setListViewHeightBasedOnChildren(requireView().findViewById<ListView>(R.id.ready_commerce_list))
                }

                // not ready
                if (notReady?.isEmpty() == true) { requireView().findViewById<LinearLayout>(R.id.notready_commerce).visibility = View.GONE }
                else {
                    requireView().findViewById<LinearLayout>(R.id.notready_commerce).visibility = View.VISIBLE
                    notReadyAdapter = NotReadyCommerceAdapter(requireActivity(), notReady)
                    requireView().findViewById<ListView>(R.id.notready_commerce_list).adapter = notReadyAdapter
                    setListViewHeightBasedOnChildren(requireView().findViewById<ListView>(R.id.notready_commerce_list))
                }

                // empty
                if (response.result?.content?.isEmpty() == true) {
                    requireView().findViewById<NestedScrollView>(R.id.nestedscrollview).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.emptyView).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<NestedScrollView>(R.id.nestedscrollview).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.emptyView).visibility = View.GONE
                }
            } else {
                // Failed responses are passed to the APIManager's shared error handling with the
                // fragment's context.
                api.basicErrorHandling(context!!, response)
            }
        }
    }

    //<editor-fold desc="For Adapter Inner ListViews">
    fun setListViewHeightBasedOnChildren(listView: ListView) {
        // If there is no adapter, there is nothing to measure and the height is left unchanged.
        val listAdapter = listView.adapter ?: return

        // Rows are measured against the ListView's current width as an upper bound, which is 0 if
        // the ListView has not been laid out yet.
        val desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.width, View.MeasureSpec.AT_MOST)
        var totalHeight = 0
        for (i in 0 until listAdapter.count) {
            val view = listAdapter.getView(i, null, listView)
            // UNSPECIFIED height lets each row report its full natural height.
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED)
            totalHeight += view.measuredHeight
        }
        val params = listView.layoutParams
        // Adds the dividers between rows, for example 3 rows of 100px with a 2px divider give 300
        // + 2 * 2 = 304px.
        params.height = totalHeight + listView.dividerHeight * (listAdapter.count - 1)
        listView.layoutParams = params
        listView.requestLayout()
    }
    //</editor-fold>
}
