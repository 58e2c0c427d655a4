/*
 * Supplies BoardMainFragment pages for one board: one page per request-status filter when the
 * board's type is BoardType.Request, a single page for any other board, and none when there is no
 * board. Each page receives the board and its status through a Bundle. Created fragments are
 * remembered by position so that loadData can refresh a page later. A page that has not been
 * created yet is skipped without error.
 */
package co.zaldaza.android.view.board.common.adapter

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import co.zaldaza.android.model.board.Board
import co.zaldaza.android.model.board.BoardType
import co.zaldaza.android.model.board.RequestStatus
import co.zaldaza.android.view.board.common.BoardMainFragment

class MinwonFragmentPagerAdapter(var context: Context,
                                 var board: Board?,
                                 fragmentManager: FragmentManager
) : FragmentPagerAdapter(fragmentManager) {

    /**
     * Index 0 is null, so the first page has no status filter and takes the fallback title. A
     * non-request board only ever asks for position 0.
     */
    private val items: List<RequestStatus?> = listOf(null,
        RequestStatus.Requested,
        RequestStatus.Processing,
        RequestStatus.Resolved
    )

    val fragments = mutableMapOf<Int, BoardMainFragment>()

    override fun getCount(): Int {
        return if (board == null)
            0
        else if (board?.type == BoardType.Request.name)
            items.size
        else
            1
    }

    override fun getItem(position: Int): Fragment {
        val bundle = Bundle()
        bundle.putSerializable("board", board)
        bundle.putSerializable("requestStatus", items[position])

        val fragment = BoardMainFragment()
        fragment.arguments = bundle

        // Each getItem call replaces the map entry, so loadData always reaches the newest fragment
        // for that position.
        fragments[position] = fragment

        return fragment
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return items[position]?.description ?: "전체 글"

    }

    fun loadData(position: Int) {
        val fragment = fragments[position] ?: return

        fragment.loadData()
    }
}
