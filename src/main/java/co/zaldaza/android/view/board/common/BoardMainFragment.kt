package co.zaldaza.android.view.board.common

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.api.APIResponse
import co.zaldaza.android.lib.FormatUtil
import co.zaldaza.android.lib.extensions.default
import co.zaldaza.android.lib.extensions.isNotSafe
import co.zaldaza.android.model.board.Board
import co.zaldaza.android.model.board.BoardType
import co.zaldaza.android.model.board.Post
import co.zaldaza.android.model.board.PostDTO
import co.zaldaza.android.model.board.PostStatus
import co.zaldaza.android.model.board.RequestStatus
import co.zaldaza.android.util.DataViewHolder
import co.zaldaza.android.view.POST_CHANGE
import co.zaldaza.android.view.RESULT_POST_BLOCK_USER
import co.zaldaza.android.view.RESULT_POST_EDIT
import co.zaldaza.android.view.RESULT_POST_UNBLOCK_USER
import co.zaldaza.android.view.board.common.adapter.CommuItemType

import com.bumptech.glide.Glide

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.fragment_board_main.*
import kotlinx.android.synthetic.main.item_board_date.view.*
import kotlinx.android.synthetic.main.item_community_top_2.view.*

/**
 * The posts of one board, a page at a time as the list reaches its end. Arguments: "board",
 * "requestStatus" (the status tab of a Request board; null lists every post) and "searchMode"
 * (nothing is listed until a query is set). The Popular board has no posts of its own: it lists
 * the hot posts of one day under that day's date, and each further page is the day before.
 */
class BoardMainFragment : Fragment() {

    private val api by lazy { APIManager(requireContext()) }
    // "board" is required. requireArguments throws when there are no arguments at all.
    private val board by lazy { requireArguments().getSerializable("board") as Board }
    private val requestStatus by lazy { arguments?.getSerializable("requestStatus") as? RequestStatus }
    // Without the argument this is false, and the board lists posts at once.
    private val searchMode by lazy { arguments?.getBoolean("searchMode") ?: false }

    private val rows = mutableListOf<PostDTO>()
    private val adapter = PostAdapter()
    private var selectedCategoryId: Int? = null
    private var nextPage = 0
    private var nextDate: Date? = null
    private var isLast = false
    private var isLoading = false
    // Each reload counts up, so an answer to a request made before it is dropped.
    private var requestCount = 0

    /** Setting a query lists the posts that match it from the first page. */
    var query: String? = null
        set(value) {
            // The field is set before loadData, so the first request carries the new query. In
            // search mode, an empty query clears the list and asks for nothing.
            field = value
            loadData()
        }

    fun setSelectedCategoryId(id: Int?) {
        // The list reloads from its first page with the new category; null means no category
        // filter.
        selectedCategoryId = id
        loadData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_board_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        commu_rv.layoutManager = LinearLayoutManager(context)
        commu_rv.adapter = adapter
        // Also called after a layout that changed the visible rows, so a page too short to scroll
        // still brings the next one.
        commu_rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (!recyclerView.canScrollVertically(1)) loadMore()
            }
        })
        loadData()
    }

    /** Lists the board again from its first page. */
    fun loadData() {
        // Counting up first makes any answer still pending count as stale in accept.
        requestCount += 1
        rows.clear()
        nextPage = 0
        nextDate = null
        isLast = false
        // Cleared here so the loadMore below is not blocked by a request whose answer will be
        // dropped.
        isLoading = false
        // The state is reset even without a view. onViewCreated calls loadData, so a query set
        // earlier still takes effect.
        if (view == null) return
        adapter.notifyDataSetChanged()
        emptyTextView.visibility = View.GONE
        loadMore()
    }

    private fun loadMore() {
        // One request at a time, none after the last page, and none without a view.
        if (isLoading || isLast || view == null) return
        if (searchMode && query.isNullOrEmpty()) return
        isLoading = true
        // This snapshot is compared in accept, which drops the answer if a reload has happened
        // since.
        val request = requestCount

        if (board.type == BoardType.Popular.name) {
            api.getHotPostsForScroll(nextDate) { response ->
                if (!accept(request, response)) return@getHotPostsForScroll
                val posts = response.result?.content ?: emptyList()
                // The day comes from the first post. An empty answer, or a first post without a
                // date, ends the list.
                val day = posts.firstOrNull()?.createdDate
                if (day == null) {
                    isLast = true
                } else {
                    // A divider separates days; none goes before the first day.
                    if (rows.isNotEmpty()) rows.add(PostDTO(type = CommuItemType.Divider))
                    // Formatted in the device's default time zone and locale.
                    rows.add(PostDTO(type = CommuItemType.Date, groupDate = SimpleDateFormat("yyyy.MM.dd").format(day)))
                    posts.forEachIndexed { index, post -> rows.add(PostDTO(post, CommuItemType.HotPost, groupIndex = index)) }
                    // The next request is one calendar day before the day just shown. Calendar
                    // handles month and year boundaries.
                    nextDate = Calendar.getInstance().apply { time = day; add(Calendar.DATE, -1) }.time
                }
                showRows()
            }
        } else {
            api.getPosts(board.id, selectedCategoryId, query, requestStatus, nextPage) { response ->
                if (!accept(request, response)) return@getPosts
                response.result?.content?.forEach { rows.add(PostDTO(it)) }
                val pagination = response.result?.pagination
                // A missing pagination counts as the last page, so paging stops instead of asking
                // again.
                isLast = pagination?.last ?: true
                // For example, currentPage 2 gives 3. Without pagination, paging continues from
                // the page just asked for.
                nextPage = (pagination?.currentPage ?: nextPage) + 1
                showRows()
            }
        }
    }

    /** Whether an answer is still wanted and carries posts; a failed one ends the list. */
    private fun <T> accept(request: Int, response: APIResponse<T>): Boolean {
        // A stale answer returns before isLoading is cleared, because the newer request owns that
        // flag.
        if (request != requestCount || isNotSafe()) return false
        isLoading = false
        if (response.isSuccess) return true
        // A failure ends paging, so reaching the end does not retry in a loop. Only a reload
        // starts over.
        isLast = true
        api.basicErrorHandling(requireContext(), response)
        return false
    }

    private fun showRows() {
        adapter.notifyDataSetChanged()
        emptyTextView.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun openPost(post: Post) {
        val intent = Intent(context, BoardDetailActivity::class.java)
        intent.putExtra("id", post.id)
        // Started through the activity, which hands the result on to this list.
        activity?.startActivityForResult(intent, POST_CHANGE)
    }

    /**
     * RESULT_POST_EDIT brings the changed post back in "post", RESULT_POST_BLOCK_USER the blocked
     * writer in "blockAuthId", whose posts leave the list; RESULT_POST_UNBLOCK_USER lists the board
     * again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results of other requests, and results arriving after the view is gone, are ignored.
        if (requestCode != POST_CHANGE || view == null) return

        when (resultCode) {
            RESULT_POST_EDIT -> {
                val post = data?.getSerializableExtra("post") as? Post ?: return
                val index = rows.indexOfFirst { it.post?.id == post.id }
                // A post that is not in the list is left as it is.
                if (index == -1) return
                // The row keeps its type, date and rank, so a hot post stays in its place.
                rows[index] = PostDTO(post, rows[index].type, rows[index].groupDate, rows[index].groupIndex)
                adapter.notifyItemChanged(index)
            }
            RESULT_POST_BLOCK_USER -> {
                // Without the extra, -1 is used as the id.
                val authId = data?.getIntExtra("blockAuthId", -1) ?: return
                rows.removeAll { it.post?.userAuthId == authId }
                showRows()
            }
            RESULT_POST_UNBLOCK_USER -> loadData()
        }
    }

    private inner class PostAdapter : RecyclerView.Adapter<DataViewHolder>() {

        override fun getItemCount(): Int = rows.size

        /**
         * The view type is the enum ordinal, which onCreateViewHolder maps back to the enum.
         */
        override fun getItemViewType(position: Int): Int = rows[position].type.ordinal

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
            // Hot posts and plain posts share one layout; only the rank number differs.
            val layout = when (CommuItemType.values()[viewType]) {
                CommuItemType.Date -> R.layout.item_board_date
                CommuItemType.Divider -> R.layout.item_section_divider
                else -> R.layout.item_community_top_2
            }
            return DataViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
        }

        override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
            val row = rows[position]
            val view = holder.containerView
            if (row.type == CommuItemType.Date) view.dateTextView.text = row.groupDate
            // Date and divider rows carry no post, so binding stops here for them.
            val post = row.post ?: return

            // Hot posts are numbered by their rank within the day.
            view.numberTextView.visibility = if (row.type == CommuItemType.HotPost) View.VISIBLE else View.GONE
            // A groupIndex of 0 shows as 1.
            view.numberTextView.text = ((row.groupIndex ?: 0) + 1).toString()

            val closed = when (post.status) {
                PostStatus.Blocked -> "[신고처리된 글입니다]"
                PostStatus.Deleted -> "[삭제된 글입니다]"
                PostStatus.TempBlocked -> "[임시차단된 글입니다]"
                else -> null
            }
            // A blocked, deleted or temporarily blocked post shows only its status text. Tapping
            // it shows that text instead of opening it.
            view.title.text = closed ?: "[${post.category.name}] ${post.subject}"
            view.title.setTextColor(ContextCompat.getColor(view.context, if (closed == null) R.color.colorBlack else R.color.textGray))
            // listOfNotNull drops a missing status or writer, so no separator stands alone.
            view.subTitle.text = listOfNotNull(
                post.requestStatus?.description,
                post.writer?.nickName,
                "조회수 ${post.viewCount}",
                "댓글 ${post.commentCount}",
                FormatUtil.date(post.createdDate)
            ).joinToString("  |  ")

            view.thumbnailImageView.visibility = if (post.thumbnailURL == null) View.GONE else View.VISIBLE
            // load is also called with a null URL, so a recycled row does not keep an earlier
            // post's image.
            Glide.with(view).load(post.thumbnailURL).centerCrop().default().into(view.thumbnailImageView)

            view.setOnClickListener {
                if (closed == null) openPost(post) else Toast.makeText(view.context, closed, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
