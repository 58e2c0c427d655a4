/*
 * Supplies one BoardMainFragment per board, passing that Board under the "board" key, and records
 * each fragment it creates by pager position.
 */
package co.zaldaza.android.__temp.adapters

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import co.zaldaza.android.model.board.Board
import co.zaldaza.android.view.board.common.BoardMainFragment

class CommuFragmentPagerAdapter(var boards: List<Board>, fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    /**
     * Holds the latest fragment this adapter built for each position; positions never passed to
     * getItem have no entry.
     */
    val fragments = mutableMapOf<Int, BoardMainFragment>()

    override fun getItem(position: Int): Fragment {

        val args = Bundle()
        args.putSerializable("board", boards[position])

        return BoardMainFragment().apply {
            arguments = args
        }.also {
            fragments[position] = it
        }
    }

    override fun getCount() = boards.size
}
