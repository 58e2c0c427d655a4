/*
 * Binds a RecyclerView that shows a fixed header row followed by one row per BoardListAdapterDTO,
 * picking a post, board or divider layout from each entry's type. Adapter position p maps to
 * list[p - 1], so item count, view type and binding all keep the same offset of one for the
 * header. Header chips report period changes through onClickHotPostPeriod, board rows report taps
 * through delegate, and active post rows log an analytics event and open BoardDetailActivity for a
 * result.
 */
package co.zaldaza.android.view.board

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import co.zaldaza.android.R
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.FormatUtil
import co.zaldaza.android.lib.extensions.default
import co.zaldaza.android.lib.extensions.setOnThrottleClickListner
import co.zaldaza.android.model.ObjectType
import co.zaldaza.android.model.board.Board
import co.zaldaza.android.model.board.BoardType
import co.zaldaza.android.model.board.Post
import co.zaldaza.android.model.board.PostStatus
import co.zaldaza.android.model.etc.HotPostPeriod
import co.zaldaza.android.model.user.User
import co.zaldaza.android.util.DataViewHolder
import co.zaldaza.android.view.POST_CHANGE

import com.bumptech.glide.Glide
import com.google.android.material.chip.ChipGroup

import co.zaldaza.android.view.board.common.BoardDetailActivity

/**
 * list is read by index on every bind, so any change to it needs a matching notify call; me
 * supplies the apartment name in the header and may be null.
 */
class BoardListAdapter(var list:MutableList<BoardListAdapterDTO>, val activity: Activity, val me: User?) : RecyclerView.Adapter<DataViewHolder>() {
    /**
     * View type codes returned by getItemViewType and mapped to layouts in onCreateViewHolder; 0
     * is also the fallback for unknown entry types.
     */
    private var TYPE_HEADER: Int = 0
    private val TYPE_POST: Int = 1
    private val TYPE_BOARD = 2
    private val TYPE_DIVIDER_SECTION = 3

    /**
     * Invoked with the tapped Board from a board row; while null, a tap does nothing.
     */
    var delegate : ((Board) -> Unit)? = null
    var onClickPost : ((Post) -> Unit)? = null
    var onClickHotPostPeriod : ((HotPostPeriod) -> Unit)? = null

    /**
     * Any code other than header, post or divider, including TYPE_BOARD, inflates the board row
     * layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
        return when (viewType) {
            TYPE_HEADER -> DataViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_header_boardlist, parent, false))
            TYPE_POST -> DataViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_community_top_2, parent, false))
            TYPE_DIVIDER_SECTION -> DataViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_section_divider, parent, false))
            else -> DataViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_board_list, parent, false))
        }
    }

    override fun getItemCount(): Int {
        // One extra slot for the header at position 0, so an empty list still shows the header.
        return list.size + 1
    }

    override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
        val container = holder.containerView

        // The header has no entry in list, so it is bound here and returns before the position - 1
        // lookup.
        if (position == 0) {
            container.findViewById<AppCompatTextView>(R.id.aptNameTextView).text = me?.selectedAuth?.apt?.name

            // The apartment name, background and top-5 label are hidden together when list holds
            // no post.
            val visibility = top5Visibility()
            container.findViewById<ImageView>(R.id.aptBackgroundView).visibility = visibility
            container.findViewById<AppCompatTextView>(R.id.aptNameTextView).visibility = visibility
            container.findViewById<AppCompatTextView>(R.id.top5TextView).visibility = visibility

            // Setting the listener replaces the previous one on each bind; any checked id other
            // than the three chips falls back to Daily.
            container.findViewById<ChipGroup>(R.id.filterChipGroup).setOnCheckedChangeListener { _, checkedId ->
                onClickHotPostPeriod?.invoke(when (checkedId) {
                    R.id.chip_today -> HotPostPeriod.Daily
                    R.id.chip_weekly -> HotPostPeriod.Weekly
                    R.id.chip_monthly -> HotPostPeriod.Monthly
                    else -> HotPostPeriod.Daily
                })
            }

            return
        }

        // Shift past the header: position 3 reads list[2].
        val index = position - 1

        if (list[index].type == ObjectType.Post) {
            // The adapter position doubles as the number shown on the row, so a post at position
            // 1, the first list entry, shows 1.
            setPostUI(container, list[index].post, position)
        } else if (list[index].type == ObjectType.SectionDivider) {
            // section dividers have nothing to bind
        } else {
            val board = list[index].board ?: return

            container.findViewById<AppCompatTextView>(R.id.boardListTitle).text = board.name
            container.findViewById<AppCompatTextView>(R.id.boardListDesc).text = board.description

            // Board.type is a String compared with enum names; unmatched types get the community
            // icon, as Free does.
            val img = when (board.type) {
                BoardType.Notice.name -> R.drawable.ic_notification_gr_96px
                BoardType.Free.name -> R.drawable.ic_community_gr_96px
                BoardType.Request.name -> R.drawable.ic_inquiry_gr_96px
                BoardType.Duty.name -> R.drawable.ic_notification_gr_96px
                BoardType.Popular.name -> R.drawable.ic_popular_board
                else -> R.drawable.ic_community_gr_96px
            }

            container.findViewById<AppCompatImageView>(R.id.boardListImg).setImageResource(img)

            if (board.type == BoardType.Popular.name) {
                container.findViewById<AppCompatImageView>(R.id.welComeImg).visibility = View.VISIBLE
            } else {
                container.findViewById<AppCompatImageView>(R.id.welComeImg).visibility = View.INVISIBLE
            }

            container.setOnClickListener {
                delegate?.invoke(board)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0) return TYPE_HEADER

        return when (list[position - 1].type) {
            ObjectType.Post -> TYPE_POST
            ObjectType.Board -> TYPE_BOARD
            ObjectType.SectionDivider -> TYPE_DIVIDER_SECTION
            else -> TYPE_HEADER
        }

    }

    private fun setPostUI(container: View, post: Post?, number: Int) {
        if (post == null) return

        // Cancel any pending Glide load and blank the image first, because this may be a recycled
        // row whose earlier request could still land in it; the null check covers layouts without
        // a thumbnail view.
        if (container.findViewById<ImageView>(R.id.thumbnailImageView) != null) {
            Glide.with(activity).clear(container.findViewById(R.id.thumbnailImageView) as ImageView)
            container.findViewById<ImageView>(R.id.thumbnailImageView).setImageDrawable(null)
        }

        // Top posts and posts without a thumbnail URL keep the blank image.
        if (!post.top) {
            post.thumbnailURL?.let {
                if (container.findViewById<ImageView>(R.id.thumbnailImageView) != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        container.findViewById<ImageView>(R.id.thumbnailImageView).clipToOutline = true
                    }
                    // Shows a half-resolution thumbnail first, then the full image center-cropped,
                    // with the app's default() options.
                    Glide.with(activity).load(post.thumbnailURL).thumbnail(0.5f).centerCrop().default().into(container.findViewById(R.id.thumbnailImageView) as ImageView)
                }
            }
        }

        container.findViewById<TextView>(R.id.numberTextView).text = number.toString()
        container.findViewById<TextView>(R.id.subTitle).text = makeSubTitle(post)
        when (post.status) {
            PostStatus.Active -> {
                // A secret post with no subject gets a gray placeholder title and a toast instead
                // of opening.
                if (post.secret && post.subject.isNullOrEmpty()) {
                    container.findViewById<TextView>(R.id.title).text = "[비밀글입니다]"
                    container.findViewById<TextView>(R.id.title).setTextColor(Color.GRAY)
                    container.setOnThrottleClickListner { Toast.makeText(activity,"비밀글입니다.\n(글을 볼수 있는 권한이 없습니다)", Toast.LENGTH_SHORT).show() }
                } else {
                    container.findViewById<TextView>(R.id.title).text = makeTitle(post.category.name, post.subject)
                    container.setOnThrottleClickListner {
                        val intent = Intent(activity, BoardDetailActivity::class.java)
                        intent.putExtra("id", post.id)

                        // Logs a select_content event, with the subject cut to its first 50
                        // characters, before opening the detail screen.
                        AnalyticsWebInterface(activity).run {
                            logEvent("select_content", mapOf(
                                    "content_type" to "PopularPost",
                                    "item_id" to post.id,
                                    "item_name" to post.subject.take(50),
                                    "from" to "BoardList"
                            ))
                        }

                        // Started for a result with request code POST_CHANGE, so the activity's
                        // result handler can recognise the return from the detail screen.
                        activity.startActivityForResult(intent, POST_CHANGE)
                    }
                }
            }
            // Blocked, deleted and temporarily blocked posts each show a gray bracketed title and
            // a toast when commu_item is tapped.
            PostStatus.Blocked -> {
                container.findViewById<TextView>(R.id.title).text = "[신고처리된 글입니다]"
                container.findViewById<TextView>(R.id.title).setTextColor(Color.GRAY)
                container.findViewById<LinearLayout>(R.id.commu_item).setOnClickListener {
                    Toast.makeText(activity, "신고처리된 글입니다.", Toast.LENGTH_SHORT).show()
                }
            }
            PostStatus.Deleted -> {
                container.findViewById<TextView>(R.id.title).text = "[삭제된 글입니다]"
                container.findViewById<TextView>(R.id.title).setTextColor(Color.GRAY)
                container.findViewById<LinearLayout>(R.id.commu_item).setOnClickListener {
                    Toast.makeText(activity, "삭제된 글입니다.", Toast.LENGTH_SHORT).show()
                }
            }
            PostStatus.TempBlocked -> {
                container.findViewById<TextView>(R.id.title).text = "[임시차단된 글입니다]"
                container.findViewById<TextView>(R.id.title).setTextColor(Color.GRAY)
                container.findViewById<LinearLayout>(R.id.commu_item).setOnClickListener {
                    Toast.makeText(activity, "임시차단된 글입니다.", Toast.LENGTH_SHORT).show()
                }
            }
            null -> {}
        }
    }


    /**
     * Example: category Free and title Hi give "[Free] Hi" with the color span on indices 0 to 6,
     * covering "[Free]" only; EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge unstyled.
     */
    private fun makeTitle(category: String, title: String): SpannableString {
        val prefix = "[$category]"
        val str = "$prefix $title"
        val spannableStr = SpannableString(str)
        spannableStr.setSpan(ForegroundColorSpan(Color.parseColor("#fc6f3c")), 0, prefix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableStr
    }

    /**
     * Example: 12 views and 3 comments on a Free board give "조회수 12  |  댓글 3  |  " followed by the
     * formatted date; Notice and Duty boards, matched by type string, drop the comment part, while
     * a null board keeps it.
     */
    private fun makeSubTitle(post: Post): String {
        var text = ""
        text += "조회수 " + post.viewCount
        if (post.board?.type != "Notice" && post.board?.type != "Duty") {
            text += "  |  " + "댓글 ${post.commentCount}"
        }
        text += "  |  " + FormatUtil.date(post.createdDate)
        return text
    }

    /**
     * Linear scan for any post entry, called only when binding the header.
     */
    private fun top5Visibility(): Int {
        val post = list.find { it.type == ObjectType.Post }
        return if (post != null) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

}
