/*
 * Shows one tab of home board summaries: a list of items, a "more" button and an empty-state
 * message, all chosen by the tab position passed in the arguments. onCreate unpacks the arguments
 * bundle into fields, and onActivityCreated then reads those fields to fill the views, so this
 * order must hold. Position 0 and 2 items open native board screens, and position 1 items open web
 * pages. Every item tap and "more" tap logs a "select_content" analytics event before it
 * navigates.
 */
package co.zaldaza.android.view.home

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.zaldaza.android.R
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.extensions.setOnThrottleClickListner
import co.zaldaza.android.model.inhome.BoardItemSummary
import co.zaldaza.android.util.WebViewActivity
import co.zaldaza.android.view.board.common.BoardActivity
import co.zaldaza.android.view.board.common.BoardDetailActivity

import com.google.android.material.button.MaterialButton

class NoticeMainFragment(): Fragment(R.layout.fragment_board_main_with_btn) {
    /**
     * Tab index from the arguments: 0, 1 or 2 picks the texts, analytics labels and tap targets;
     * any other value gets empty labels and no navigation.
     */
    private var position: Int? = null
    /**
     * Set only in onCreate; the `!!` throws if the "items" argument is missing or is not a List.
     */
    private lateinit var items: List<BoardItemSummary>
    /**
     * Stays empty unless the arguments carry "moreBtnText".
     */
    private var moreBtnText = ""
    private lateinit var itemAdapter: NewNoticeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run{
            // The cast cannot check the element type, so items are treated as BoardItemSummary
            // without checking each one.
            items = (getSerializable("items") as? List<BoardItemSummary>)!!
            getString("moreBtnText")?.let{moreBtnText = it}
            // Bundle.getInt gives 0 when the key is absent, so a bundle without "position" acts as
            // the first tab.
            position = getInt("position")
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<MaterialButton>(R.id.moreBtn).text = moreBtnText
        //emptyBeomView
        if(items.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.emptyBeomView).visibility = View.VISIBLE
            // INVISIBLE rather than GONE, so the button keeps its space in the layout while it
            // cannot be seen.
            requireView().findViewById<MaterialButton>(R.id.moreBtn).visibility = View.INVISIBLE

            requireView().findViewById<TextView>(R.id.emptyBeomTextView).text = when(position){
                0 -> "공지 사항 목록이 없습니다."
                1 -> "지난 방송 목록이 없습니다."
                2 -> "의무 공개 목록이 없습니다."
                else -> ""
            }
        } 

        // The adapter is built even for an empty list, so the RecyclerView always has an adapter
        // attached.
        itemAdapter =  NewNoticeAdapter(items)
        itemAdapter.onItemClickListener = {
            if(position == 0 || position == 2) {
                val intent = Intent(context, BoardDetailActivity::class.java)
                // The item's link value is sent as the numeric post id for the detail screen.
                intent.putExtra("id", it.boardItemLink?.toInt())
                AnalyticsWebInterface(requireContext()).logEvent("select_content", mapOf(
                        "content_type" to when(position){
                            0 -> "NoticePost"
                            2 -> "DutyPost"
                            else -> ""
                        },
                        "item_id" to it.boardItemId.toString(),
                        "from" to "Home",
                        "item_name" to it.boardItemTitle?.take(50)
                ))
                startActivity(intent)
            } else if(position == 1){
                AnalyticsWebInterface(requireContext()).logEvent("select_content", mapOf(
                        "content_type" to "Broadcast",
                        "item_id" to it.boardItemId.toString(),
                        "from" to "Home",
                        "item_name" to it.boardItemTitle?.take(50)
                ))

                // For broadcasts the link itself is the URL opened in the web view.
                WebViewActivity.pushWebView(it.boardItemLink.toString(), "지난 방송", context, showProgress = true)
            }
        }

        requireView().findViewById<MaterialButton>(R.id.moreBtn).setOnThrottleClickListner {
            if (position == 0 || position == 2) {
                // The board id for "more" comes from the first item, so this path needs a
                // non-empty list; the empty case above hides the button. A null boardItemMoreId
                // means the tap does nothing.
                items[0].boardItemMoreId?.let {
                    val intent = Intent(context, BoardActivity::class.java)
                    intent.putExtra("boardId", it.toInt())
                    AnalyticsWebInterface(requireContext()).logEvent("select_content", mapOf(
                            "content_type" to when(position) {
                                0 -> "NoticePost"
                                2 -> "DutyPost"
                                else -> ""
                            },
                            "item_id" to "List",
                            "from" to "Home",
                            "item_name" to "더보기"
                    ))
                    startActivity(intent)
                }
            }else if(position == 1){
                AnalyticsWebInterface(requireContext()).logEvent("select_content", mapOf(
                        "content_type" to "Broadcast",
                        "item_id" to "List",
                        "from" to "Home",
                        "item_name" to "더보기"
                ))
                // The broadcast list is always opened from this fixed path and does not depend on
                // the items.
                WebViewActivity.pushWebView("/web/broadcasts", "지난방송", context, showProgress = true)
            }
        }
        requireView().findViewById<RecyclerView>(R.id.commu_rv).apply {
            adapter = itemAdapter
            // The fragment's view is looked up again here, so the layout manager and fixed size
            // are set on the same RecyclerView the apply block already holds.
            requireView().findViewById<RecyclerView>(R.id.commu_rv).layoutManager = LinearLayoutManager(context)
            requireView().findViewById<RecyclerView>(R.id.commu_rv).setHasFixedSize(true)
        }
    }
}
