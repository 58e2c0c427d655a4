/*
 * Hosts the home screen's notice tabs and pager. setPager must run first, because it stores the
 * fragment and links the tab layout to the pager. dataBind then builds a NoticePagerAdapter on
 * that fragment's child fragment manager.
 */
package co.zaldaza.android.view.home

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import co.zaldaza.android.R
import co.zaldaza.android.model.board.Post
import co.zaldaza.android.model.inhome.Broadcast
import com.google.android.material.tabs.TabLayout

class NewNoticeContainer : LinearLayout {

    private lateinit var pagerAdapter: NoticePagerAdapter

    /**
     * Stays null until setPager runs, and dataBind does nothing while it is null.
     */
    private var homeFragment:HomeFragement? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.view_new_notice_container, this)
    }

    fun setPager(fragment: HomeFragement) {
        homeFragment = fragment
//setupWithViewPager 가 되고 나서, Pager가 Instantiate 됨으로 fragmentManager가 필요하다.
        findViewById<TabLayout>(R.id.notice_tab_layout).setupWithViewPager(findViewById(R.id.notice_viewpager))
    }

    fun dataBind(broadcasts: List<Broadcast>, posts : List<Post> , duty : List<Post>?){
        if(homeFragment != null) {
            // Each call replaces the adapter with one built from the new lists, and duty may be
            // null.
            pagerAdapter =
                    NoticePagerAdapter(context, broadcasts, posts, duty, homeFragment!!.childFragmentManager)

            with(findViewById<ViewPager>(R.id.notice_viewpager)) {
                adapter = pagerAdapter
            }
        }
    }


}
