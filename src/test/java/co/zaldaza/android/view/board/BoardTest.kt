/*
 * Top-level helpers read and click RecyclerView rows by their texts and open the free board. The
 * tests walk the board tab through its list, hot posts, paging, categories, the popular and
 * request boards, and search. rows scrolls to each adapter position in turn, because only bound
 * positions have a view holder; clickRow and the posts extension build on it. openFreeBoard chains
 * openTab, a wait for the board list, and a click on the free board. Each screen change is
 * followed by a wait on container.currentFragment.
 */
package co.zaldaza.android.view.board

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import co.zaldaza.android.support.follow
import co.zaldaza.android.view.MainActivity
import co.zaldaza.android.view.board.common.SearchActivity
import org.robolectric.Shadows.shadowOf
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.await
import co.zaldaza.android.support.openTab
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.signIn
import co.zaldaza.android.support.texts
import co.zaldaza.android.view.board.common.BoardMainFragment
import co.zaldaza.android.view.board.common.adapter.MinwonFragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The texts of each row of a list, scrolled to one by one; a row gone while the list changed has none. */
fun rows(list: RecyclerView): List<List<String>> = (0 until list.adapter!!.itemCount).map {
    // findViewHolderForAdapterPosition is null for positions not laid out, so each position is
    // scrolled to and settled before it is read.
    list.scrollToPosition(it)
    settle()
    // A position still without a holder gives an empty list, so rows(list)[i] stays aligned with
    // adapter position i.
    list.findViewHolderForAdapterPosition(it)?.itemView?.let(::texts) ?: emptyList()
}

/** Clicks the row that shows [text]. */
fun clickRow(list: RecyclerView, text: String) {
    // indexOfFirst gives -1 when no row has the text; the lookup below then finds no holder and
    // the !! throws.
    val at = rows(list).indexOfFirst { text in it }
    list.scrollToPosition(at)
    settle()
    list.findViewHolderForAdapterPosition(at)!!.itemView.performClick()
    settle()
}

/** MainActivity on the board tab with the free board (자유게시판) opened from the board list, and the tab's container. */
fun openFreeBoard(): Pair<MainActivity, BoardContainerFragment> {
    val (main, tab) = openTab("1")
    val container = tab as BoardContainerFragment
    // The safe cast and ?. chain keep the condition false while another fragment is current or the
    // adapter is not set.
    await { (container.currentFragment as? BoardListFragment)?.view?.findViewById<RecyclerView>(R.id.board_list2)?.adapter != null }
    clickRow(container.currentFragment!!.requireView().findViewById(R.id.board_list2), "자유게시판")
    await { container.currentFragment is BoardPostFragment }
    return main to container
}

/** The posts list of a board screen, once it shows [count] rows. */
fun BoardMainFragment.posts(count: Int): RecyclerView = requireView().findViewById<RecyclerView>(R.id.commu_rv).also { list ->
    await { settle(); list.adapter!!.itemCount == count }
}

@RunWith(RobolectricTestRunner::class)
class BoardTest : StandInTest() {
    @Before
    fun start() {
        // Every test in this class runs as resident1.
        signIn("01011110001", "resident1")
    }

    @Test
    fun boardTabHotPostsBoardsPagingPopularAndCategories() {
        val (main, tab) = openTab("1")
        val container = tab as BoardContainerFragment
        fun boardList() = container.currentFragment!!.requireView().findViewById<RecyclerView>(R.id.board_list2)
        await { container.currentFragment is BoardListFragment && boardList().adapter != null }
        settle()
        // today's hot post, a divider, then the boards with the popular one after the free board
        val rows = rows(boardList())
        // Row 1 is the hot post, with its title as the second text. Rows 2 to 5 are the divider,
        // which has no texts, and three boards.
        assertEquals("[일상] 주말 벼룩시장 사진 공유해요", rows[1][1])
        assertEquals(listOf(listOf(), listOf("자유게시판", "이웃과 나누는 이야기"), listOf("인기 입주민 게시판", "입주민 게시판의 인기글만 모아서 보세요."),
            listOf("공지사항", "관리사무소 공지")), rows.subList(2, 6))

        // a hot post opens its post screen
        clickRow(boardList(), "[일상] 주말 벼룩시장 사진 공유해요")
        // The hot post's click starts its post screen with the int extra id 1.
        assertEquals(1, shadowOf(main).nextStartedActivity.getIntExtra("id", 0))
        boardList().scrollToPosition(0)
        settle()
        // The weekly chip in row 0 changes the hot list; the wait lasts until a post not shown
        // before is listed.
        boardList().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.chip_weekly).performClick()
        await { settle(); rows(boardList()).any { "[나눔] 아이 옷 나눔합니다" in it } }

        clickRow(boardList(), "자유게시판")
        await { container.currentFragment is BoardPostFragment }
        val free = container.currentFragment as BoardPostFragment
        settle()
        assertEquals(View.GONE, free.requireView().findViewById<TabLayout>(R.id.minwon_tab_layout).visibility)
        assertTrue(free.requireView().findViewById<FloatingActionButton>(R.id.floatingBtn).isShown)
        val freeMain = free.childFragmentManager.fragments.single() as BoardMainFragment
        // twelve posts: ten on the first page, the last two when the list reaches its end
        var list = freeMain.posts(10)
        // Scrolling to position 9, the last of the first ten, is what brings the second page;
        // posts(12) waits for it.
        list.scrollToPosition(9)
        list = freeMain.posts(12)
        list.scrollToPosition(11)
        settle()
        assertTrue(rows(list).any { it.firstOrNull() == "[일상] 첫 글 남겨요" })

        // the category drawer of the main screen filters the list
        val drawer = free.requireActivity().findViewById<RecyclerView>(R.id.drawerCategoryList)
        // The category drawer belongs to the activity, so it is looked up through
        // requireActivity(), not the fragment's view.
        clickRow(drawer, "나눔")
        list = freeMain.posts(3)
        assertEquals(setOf("[나눔] 아이 옷 나눔합니다", "[나눔] 화분 나눔", "[나눔] 책 나눔합니다"), rows(list).map { it[0] }.toSet())

        container.currentFragment!!.findNavControllerPop()
        await { container.currentFragment is BoardListFragment && boardList().adapter != null }
        clickRow(boardList(), "인기 입주민 게시판")
        await { container.currentFragment is BoardPostFragment }
        val popular = (container.currentFragment as BoardPostFragment).childFragmentManager.fragments.single() as BoardMainFragment
        val hot = popular.requireView().findViewById<RecyclerView>(R.id.commu_rv)
        // Scrolls to the current last row on every turn, so more pages load until the oldest post
        // is listed.
        await { settle(); hot.scrollToPosition(hot.adapter!!.itemCount - 1); rows(hot).any { "[일상] 첫 글 남겨요" in it } }
        assertFalse(rows(hot).any { "[시설] 욕실 천장 누수 문의" in it })

        // a request board pages its posts by status
        container.currentFragment!!.findNavControllerPop()
        await { container.currentFragment is BoardListFragment && boardList().adapter != null }
        clickRow(boardList(), "민원게시판")
        await { container.currentFragment is BoardPostFragment }
        val request = container.currentFragment!!.requireView()
        val tabs = request.findViewById<TabLayout>(R.id.minwon_tab_layout)
        // The request board has four status tabs. Index 2, "진행", is selected next.
        assertEquals(listOf("전체 글", "접수", "진행", "완료"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        tabs.getTabAt(2)!!.select()
        settle()
        // The pager adapter keeps each page's fragment, and page 2 must list exactly one post.
        val processing = (request.findViewById<ViewPager>(R.id.minwon_viewpager).adapter as MinwonFragmentPagerAdapter).fragments[2]!!
        assertEquals("[소음] 밤 늦은 층간 소음", rows(processing.posts(1))[0][0])
    }

    @Test
    fun searchFromABoard() {
        val (main, container) = openFreeBoard()
        // The first child of the right action-bar container is clicked, which must start
        // SearchActivity.
        container.currentFragment!!.requireView().findViewById<ViewGroup>(R.id.actionBarRightuttonContainer).getChildAt(0).performClick()
        val search = follow(main, SearchActivity::class.java)
        val field = search.findViewById<EditText>(R.id.searchField)
        // nothing is listed before a query
        search.boardFragment.posts(0)
        field.setText("나눔")
        // Only an ENTER key-down is dispatched; the search results are awaited after it.
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        val found = search.boardFragment.posts(3)
        assertEquals(setOf("[나눔] 아이 옷 나눔합니다", "[나눔] 화분 나눔", "[나눔] 책 나눔합니다"), rows(found).map { it[0] }.toSet())
        clickRow(found, "[나눔] 화분 나눔")
        // The clicked row "[나눔] 화분 나눔" opens post 5.
        assertEquals(5, shadowOf(search).nextStartedActivity.getIntExtra("id", 0))
    }

    /**
     * Pops the NavController that holds this fragment, then settles before the caller waits for
     * the board list.
     */
    private fun androidx.fragment.app.Fragment.findNavControllerPop() {
        androidx.navigation.fragment.NavHostFragment.findNavController(this).popBackStack()
        settle()
    }
}
