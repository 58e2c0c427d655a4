/*
 * Supplies the home notice tabs to a ViewPager: each page is a new NoticeMainFragment. Its
 * arguments carry the tab index, that tab's list and the "more" button text, under the same keys
 * the fragment reads. The duty tab exists only when postsOfDuty is not null. Each fragment it
 * builds is also kept in `fragments`, keyed by position.
 */
package co.zaldaza.android.view.home

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import co.zaldaza.android.model.board.Post
import co.zaldaza.android.model.inhome.Broadcast

import java.io.Serializable

class NoticePagerAdapter(
        var context: Context, var broadcasts: List<Broadcast>,
        var posts: List<Post>, var postsOfDuty: List<Post>?,
        fragmentManager: FragmentManager
) : FragmentStatePagerAdapter(fragmentManager){
    /**
     * Holds the latest fragment built for each position; a position that getItem builds again is
     * overwritten.
     */
    val fragments = mutableMapOf<Int, NoticeMainFragment>()

    override fun getCount(): Int {
        // A null postsOfDuty drops the third tab, so getItem is never asked for position 2 and
        // never casts a null list.
        return if(postsOfDuty == null) 2 else 3
    }

    override fun getItem(position: Int): Fragment {
        val bundle = Bundle()
        bundle.putInt("position", position)
        when (position){
            0 -> {
                // The lists are stored as Serializable, so each must really be Serializable or
                // this cast throws.
                bundle.putSerializable("items", posts as Serializable)
                bundle.putString("moreBtnText", "공지 사항 더보기")
            }
            1 -> {
                bundle.putSerializable("items", broadcasts as Serializable)
                bundle.putString("moreBtnText", "지난 방송 더보기")
            }
            2 -> {
                bundle.putSerializable("items", postsOfDuty as Serializable)
                bundle.putString("moreBtnText", "의무 공개 더보기")
            }
        }
        val fragment = NoticeMainFragment()
        fragment.arguments = bundle
        fragments[position] = fragment
        return fragment
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> "공지 사항"
            1 -> "지난 방송"
            2 -> "의무 공개"
            else -> ""
        }
    }
}
