/*
 * Shows one board's posts under a collapsing app bar, with a pager of post lists and a side drawer
 * of categories that filters them. onViewCreated reads the board argument and the stored user,
 * then sets up the toolbar, the search and write buttons and the pager. onActivityCreated, which
 * runs after it, adds the drawer button and calls loadData. loadData hands the board to the pager
 * adapter, colours the header by board type, shows tabs only for Request boards and builds the
 * category list. The chosen category goes to the BoardMainFragment pages and is kept for the
 * search and write screens, whose results come back through onActivityResult.
 */
package co.zaldaza.android.view.board

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import co.zaldaza.android.R
import co.zaldaza.android.api.mapper
import co.zaldaza.android.lib.AnalyticsManager
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.extensions.addButtonToActionBar
import co.zaldaza.android.lib.extensions.addWhiteBackButton
import co.zaldaza.android.lib.extensions.createActionBarBtn
import co.zaldaza.android.lib.extensions.setStatusBarColor
import co.zaldaza.android.model.board.Board
import co.zaldaza.android.model.board.BoardType
import co.zaldaza.android.model.board.PostCategory
import co.zaldaza.android.model.board.RequestStatus
import co.zaldaza.android.model.user.User
import co.zaldaza.android.view.POST_CHANGE
import co.zaldaza.android.view.RESULT_POST_BLOCK_USER
import co.zaldaza.android.view.RESULT_POST_EDIT
import co.zaldaza.android.view.RESULT_POST_UNBLOCK_USER
import co.zaldaza.android.view.RESULT_POST_WRITE
import co.zaldaza.android.view.board.common.BoardFormActivity
import co.zaldaza.android.view.board.common.BoardMainFragment
import co.zaldaza.android.view.board.common.SearchActivity
import co.zaldaza.android.view.board.common.adapter.CategoryItemAdapter
import co.zaldaza.android.view.board.common.adapter.MinwonFragmentPagerAdapter
import com.fasterxml.jackson.core.type.TypeReference
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import mu.KotlinLogging

class BoardPostFragment : Fragment(R.layout.fragment_minwon) {

    val log = KotlinLogging.logger {}
    /**
     * Lazy because requireContext() only works once the fragment is attached, not at construction.
     */
    private val pref: AppPref by lazy { AppPref(requireContext()) }
    /**
     * Name of the chosen drawer category, passed to SearchActivity; it is reset to "All" whenever
     * drawer position 0 is picked.
     */
    private var categoryName: String? = "All"
    /**
     * -1 means no preselected category; CategoryItemAdapter then gets null as its selected id.
     */
    private var initialSelectedId = -1
    private lateinit var itemAdapter: CategoryItemAdapter
    private var board: Board? = null
    /**
     * Id of the category picked in the drawer, null for the All row; BoardFormActivity gets it as
     * the preselected category of a new post.
     */
    private var globalSelectedCategoryId: Int? = null
    private val statusList = listOf(
            null,
            RequestStatus.Requested,
            RequestStatus.Processing,
            RequestStatus.Resolved)
    private lateinit var minwonFragmentPagerAdapter: MinwonFragmentPagerAdapter
    /**
     * Index into the pager adapter's fragments used for non-Request boards; set to 0 in
     * onViewCreated and read with !! when a category is picked.
     */
    var currentTabIdx: Int? = null
    private lateinit var user: User

    override fun onResume() {
        super.onResume()
        // The screen name comes from the board type, so a Free board logs "FreeBoard"; a missing
        // board gives "nullBoard".
        AnalyticsManager(requireContext()).screenView("${board?.type}Board", "BoardPostFragment")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // loadData tints the status bar with the board colour, so leaving the screen sets it back
        // to white before popping.
        addWhiteBackButton {
            setStatusBarColor(R.color.colorWhite)
            findNavController().popBackStack()
        }

        // Precondition: a user must be stored under PrefKeys.me as JSON that maps to User; a
        // missing or unparsable value becomes null and the !! throws.
        user = pref.getString(PrefKeys.me, null)?.let {
            try {
                mapper.readValue(it, object : TypeReference<User>() {})
            } catch (e: Exception) {
                null
            }
        }!!
        // Null if the argument is missing or not a Board; loadData then fails on its hard cast and
        // on board!!.
        board = arguments?.getSerializable("board") as? Board

        requireView().findViewById<NestedScrollView>(R.id.nestedscrollview).isFillViewport = true
        // Called on every app bar offset change; the title fades only at the two end positions,
        // not in between.
        requireView().findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val collapsingToolbar = requireView().findViewById<CollapsingToolbarLayout?>(R.id.collapsingToolBarLayout) ?: return@OnOffsetChangedListener
            val toolbar = requireView().findViewById<Toolbar?>(R.id.toolbar) ?: return@OnOffsetChangedListener
            val toolbarTitle = requireView().findViewById<TextView?>(R.id.actionBarTitle) ?: return@OnOffsetChangedListener
            log.info { "$verticalOffset ${-collapsingToolbar.height + toolbar.height}" }
            // Hide the toolbar title when fully expanded, show it when fully collapsed
            if (verticalOffset == 0) {
                // The alpha check stops a new fade from starting on each repeated callback at the
                // same offset.
                if (toolbarTitle.alpha == 1f) {
                    ObjectAnimator.ofFloat(toolbarTitle, "alpha", 1f, 0f).setDuration(150).start()
                }
            }
            // Fully collapsed offset: with a 300px collapsing layout and a 56px toolbar this is
            // -244.
            if (verticalOffset == -collapsingToolbar.height + toolbar.height) {
                if (toolbarTitle.alpha == 0f) {
                    ObjectAnimator.ofFloat(toolbarTitle, "alpha", 0f, 1f).setDuration(150).start()
                }
            }
        })

        val searchBtn = createActionBarBtn(requireContext(), R.mipmap.ic_search_white_24_px, null, iconTint = ContextCompat.getColor(requireContext(), R.color.colorWhite))
        searchBtn?.setOnClickListener {onSearchBtnClick() }
        addButtonToActionBar(searchBtn)

        // Only canPost == true wires the write button; false or a null board hides it.
        if (board?.canPost == true) {
            requireView().findViewById<FloatingActionButton>(R.id.floatingBtn)
                    .setOnClickListener {onWriteBtnClick()}
        } else {
            requireView().findViewById<FloatingActionButton>(R.id.floatingBtn)
                    .hide()
        }

        currentTabIdx = 0
        // Created with a null board; loadData assigns the board and reattaches the adapter.
        minwonFragmentPagerAdapter = MinwonFragmentPagerAdapter(requireContext(), null, childFragmentManager)
        requireView().findViewById<ViewPager>(R.id.minwon_viewpager).adapter = minwonFragmentPagerAdapter
        requireView().findViewById<ViewPager>(R.id.minwon_viewpager).setOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) { }
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }
            // Each newly selected page loads its own data through the adapter.
            override fun onPageSelected(position: Int) {
                requireView().findViewById<ViewPager>(R.id.minwon_viewpager).setCurrentItem(position, true)

                val adapter = requireView().findViewById<ViewPager>(R.id.minwon_viewpager).adapter
                when (adapter) {
                    is MinwonFragmentPagerAdapter -> {
                        adapter.loadData(position)
                    }
                }
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Drawer views belong to the host activity and may be absent, so every use is null-safe.
        val drawerLayout = activity?.findViewById<DrawerLayout?>(R.id.drawerLayout)

        val drawerCloseBtn = activity?.findViewById<AppCompatImageButton?>(R.id.drawerClose)

        val drawerBtn = createActionBarBtn(requireContext(), R.mipmap.ic_menu_white_24_px, null, iconTint = ContextCompat.getColor(requireContext(), R.color.colorWhite))
        // Opens with Gravity.RIGHT but closes with Gravity.END; both mean the same side only in
        // left-to-right layouts.
        drawerBtn?.setOnClickListener { drawerLayout?.openDrawer(Gravity.RIGHT) }
        addButtonToActionBar(drawerBtn)

        drawerCloseBtn?.setOnClickListener { drawerLayout?.closeDrawer(Gravity.END) }

        loadData()
    }

    private fun loadData() {
        // Stores the board from the arguments under PrefKeys.selectedBoard; the hard cast throws
        // if the argument is missing.
        pref.putObj(PrefKeys.selectedBoard, arguments?.getSerializable("board") as Board)

        minwonFragmentPagerAdapter.board = board
        minwonFragmentPagerAdapter.notifyDataSetChanged()
        // Setting the adapter again makes the ViewPager rebuild its pages, so they pick up the
        // board set just above.
        requireView().findViewById<ViewPager>(R.id.minwon_viewpager).adapter = minwonFragmentPagerAdapter

        requireView().findViewById<TextView>(R.id.actionBarTitle).text = board?.name
        requireView().findViewById<TextView>(R.id.actionBarTitle).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
        requireView().findViewById<TextView>(R.id.aptTitle).text = board?.name
        requireView().findViewById<TextView>(R.id.aptDesc).text = board?.description

        // The primary colour stays only for Notice and Duty boards; unknown types fall to the else
        // branch and get the Free board look.
        var color = R.color.colorPrimary
        when (board?.type) {
            BoardType.Notice.name -> requireView().findViewById<AppCompatImageView>(R.id.aptImg).setImageResource(R.mipmap.ic_notification_96_px)
            BoardType.Free.name -> {
                requireView().findViewById<AppCompatImageView>(R.id.aptImg).setImageResource(R.mipmap.ic_community_96_px)
                color = R.color.boardFreeColor
            }
            BoardType.Request.name -> {
                requireView().findViewById<AppCompatImageView>(R.id.aptImg).setImageResource(R.mipmap.ic_inquiry_96_px)
                color = R.color.boardRequestColor
            }
            BoardType.Duty.name -> requireView().findViewById<AppCompatImageView>(R.id.aptImg).setImageResource(R.mipmap.ic_notification_96_px)
            BoardType.Popular.name -> {
                requireView().findViewById<AppCompatImageView>(R.id.aptImg).setImageResource(R.drawable.ic_popular_community_96px)
                color = R.color.colorPopular
            }
            else -> {
                requireView().findViewById<AppCompatImageView>(R.id.aptImg).setImageResource(R.mipmap.ic_community_96_px)
                color = R.color.boardFreeColor
            }
        }
        // The same colour goes to the app bar, status bar and scrim so the header matches whether
        // expanded or collapsed.
        requireView().findViewById<AppBarLayout>(R.id.appBarLayout).setBackground(ContextCompat.getDrawable(requireContext(), color))
        setStatusBarColor(color)
        requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsingToolBarLayout).setContentScrim(ContextCompat.getDrawable(requireContext(), color))

        // Only Request boards get status tabs bound to the pager; other boards hide the tab row.
        if (board?.type == BoardType.Request.name) {
            requireView().findViewById<TabLayout>(R.id.minwon_tab_layout).setupWithViewPager(requireView().findViewById(R.id.minwon_viewpager))
        } else {
            requireView().findViewById<TabLayout>(R.id.minwon_tab_layout).visibility = View.GONE
        }

        val categoryList = activity?.findViewById<RecyclerView?>(R.id.drawerCategoryList)
        val drawerLayout = activity?.findViewById<DrawerLayout?>(R.id.drawerLayout)

        // A null entry at the top stands for "All"
        val arrayList = arrayListOf<PostCategory?>().apply { addAll(board!!.categories!!) }
        // After this insert, drawer position 0 is the All row and position n is category n-1;
        // board.categories must be non-null or the !! above throws.
        arrayList.add(0, null)
        itemAdapter = CategoryItemAdapter(requireContext(), arrayList,
                if (initialSelectedId == -1) {null} else {initialSelectedId})
        // Rows marked as dividers are ignored: no selection change and the drawer stays open.
        itemAdapter.setOnItemClickListener { item, position ->
            if (item?.divider == true) {
                return@setOnItemClickListener
            }
            // Highlights the clicked row and redraws the list so the old highlight clears.
            itemAdapter.setSelectedItemId(item?.id)
            itemAdapter.notifyDataSetChanged()
            // The pages get 0 when position equals initialSelectedId, null for the All row, or the
            // category id otherwise; the last two also update globalSelectedCategoryId.
            val selectedItem = if (initialSelectedId == position) {
                0
            } else if (item == null) {
                globalSelectedCategoryId = null
                null
            } else {
                globalSelectedCategoryId = item.id
                item.id
            }
            if (board?.type == BoardType.Request.name) {
                // The four indices match the four entries of statusList (all, Requested,
                // Processing, Resolved); fragments must hold at least four entries for
                // Request boards or this indexing throws.
                for (i in listOf(0,1,2,3)) {
                    val fragment = this.minwonFragmentPagerAdapter.fragments[i]
                    when (fragment) {
                        is BoardMainFragment -> {
                            fragment.setSelectedCategoryId(selectedItem)
                        }
                    }
                }
            } else {
                // Other boards apply the filter only to the page at currentTabIdx.
                val fragment = minwonFragmentPagerAdapter.fragments[currentTabIdx!!]

                when (fragment) {
                    is BoardMainFragment -> {
                        fragment.setSelectedCategoryId(selectedItem)
                    }
                }
            }
            // Position 0 is the All row, whose item is null, so the name is set explicitly instead
            // of read from the item.
            categoryName = if (position == 0) {
                "All"
            } else {
                item?.name
            }
            drawerLayout?.closeDrawer(Gravity.END)
        }
        // The adapter is rebuilt on each loadData call, so a reload also resets the drawer's
        // selection state.
        categoryList?.adapter = itemAdapter
        categoryList?.layoutManager = LinearLayoutManager(this@BoardPostFragment.activity)
    }

    private fun onSearchBtnClick() {
        // SearchActivity gets the board and the current category name so it can search within the
        // same scope.
        var intent = Intent(context, SearchActivity::class.java)
        intent.putExtra("board", board)
        intent.putExtra("categoryName", categoryName)
        startActivity(intent)
    }

    private fun onWriteBtnClick() {
        var intent = Intent(context, BoardFormActivity::class.java)
        intent.putExtra("board", board)
        intent.putExtra("selectedCategoryId", globalSelectedCategoryId)
        // Started through the host activity with request code POST_CHANGE; onActivityResult below
        // handles that code when it reaches this fragment.
        activity?.startActivityForResult(intent, POST_CHANGE)
    }

    /**
     * For POST_CHANGE, a new post reloads the whole screen through loadData. Edit, block and
     * unblock results go to every child fragment so each page can update itself. Other codes are
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            POST_CHANGE -> {
                when (resultCode) {
                    RESULT_POST_WRITE -> {
                        loadData()
                    }
                    RESULT_POST_EDIT -> {
                        childFragmentManager.fragments.forEach {
                            it.onActivityResult(requestCode, resultCode, data)
                        }
                    }
                    RESULT_POST_BLOCK_USER, RESULT_POST_UNBLOCK_USER -> {
                        childFragmentManager.fragments.forEach {
                            it.onActivityResult(requestCode, resultCode, data)
                        }
                    }
                }
            }
        }
    }
}
