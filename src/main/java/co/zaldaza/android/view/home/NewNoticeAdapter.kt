/*
 * Binds board summaries into at most three notice rows on the home screen. onBindViewHolder picks
 * each row's title text, colour and click action from the item's type and, for posts, from their
 * status. Readable items pass clicks to onItemClickListener, while restricted posts show a toast
 * instead. Every row then gets its badge hidden and its write date formatted.
 */
package co.zaldaza.android.view.home

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.lib.FormatUtil
import co.zaldaza.android.lib.extensions.setOnThrottleClickListner
import co.zaldaza.android.model.board.Post
import co.zaldaza.android.model.board.PostStatus
import co.zaldaza.android.model.inhome.BoardItemSummary
import co.zaldaza.android.util.DataViewHolder

class NewNoticeAdapter(val items:List<BoardItemSummary>) : RecyclerView.Adapter<DataViewHolder>() {
    /**
     * Caps the number of visible rows through getItemCount, so items after index two are never
     * bound.
     */
    val MAXSIZE = 3

    /**
     * Assigned by the owner before rows are clicked; while it is null, clicks on readable rows do
     * nothing.
     */
    var onItemClickListener: ((BoardItemSummary)->Unit)? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
        return DataViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_home_notice_new, parent, false))
    }

    override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
        val containerView = holder.containerView

        val item = items[position]

        // The type string decides the branch, and the cast relies on every item tagged "Post"
        // being a Post instance.
        if (item.boardItemType == "Post") {
            val boardPost = item as Post

            //글타입별 적용
            when (boardPost.status) {
                PostStatus.Active -> {
                    // A secret post with an empty subject is treated as unreadable: it gets a grey
                    // placeholder and a toast instead of the item listener.
                    if (boardPost.secret && boardPost.subject.isEmpty()) { //비밀글 처리
                        containerView.findViewById<TextView>(R.id.localgovTitle).run {
                            text = "[비밀글입니다]"
                            setTextColor(Color.GRAY)
                        }

                        containerView.findViewById<ConstraintLayout>(R.id.container).setOnClickListener {
                            Toast.makeText(
                                containerView.context,
                                "비밀글입니다.\n(글을 볼수 있는 권한이 없습니다)",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }else{
                        containerView.findViewById<TextView>(R.id.localgovTitle).run {
                            // A secret post that still has a subject stays readable and gets a
                            // prefix, so subject "A" becomes "[비밀글]A".
                            text = (if( boardPost.secret ) "[비밀글]" else "") + boardPost.subject
                            setTextColor(ContextCompat.getColor(containerView.context, R.color.opacity87black))
                        }

                        containerView.findViewById<ConstraintLayout>(R.id.container).apply {
                            // Readable rows use the throttled listener, while the restricted
                            // states below use plain listeners that only show a toast.
                            setOnThrottleClickListner {
                                onItemClickListener?.invoke(item)
                            }
                        }
                    }

                }
                // Blocked, temporarily blocked and deleted posts differ only in their placeholder
                // and toast text, and none of them reach onItemClickListener.
                PostStatus.Blocked -> {
                    containerView.findViewById<TextView>(R.id.localgovTitle).run {
                        text = "[신고처리된 글입니다]"
                        setTextColor(Color.GRAY)
                    }

                    containerView.findViewById<ConstraintLayout>(R.id.container).setOnClickListener {
                        Toast.makeText(containerView.context, "신고처리된 글입니다.", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
                PostStatus.TempBlocked -> {
                    containerView.findViewById<TextView>(R.id.localgovTitle).run {
                        text = "[임시차단된 글입니다]"
                        setTextColor(Color.GRAY)
                    }

                    containerView.findViewById<ConstraintLayout>(R.id.container).setOnClickListener {
                        Toast.makeText(containerView.context, "임시차단된 글입니다.", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
                PostStatus.Deleted -> {

                    containerView.findViewById<TextView>(R.id.localgovTitle).run {
                        text = "[삭제된 글입니다]"
                        setTextColor(Color.GRAY)
                    }

                    containerView.findViewById<ConstraintLayout>(R.id.container).setOnClickListener {
                        Toast.makeText(containerView.context, "삭제된 글입니다.", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
                // A post with no status gets neither a title nor a click action here; only the
                // badge and date below are set.
                null -> {}
            }

        } else {
            // Non-post items show their title as given and always pass clicks to the listener.
            containerView.findViewById<TextView>(R.id.localgovTitle).run {
                text = item.boardItemTitle
            }

            containerView.findViewById<ConstraintLayout>(R.id.container).apply {
                setOnThrottleClickListner {
                    onItemClickListener?.invoke(item)
                }
            }
        }

        //new 표시 닫기
        containerView.findViewById<AppCompatImageView>(R.id.bedgeSmall).visibility = View.INVISIBLE
        // This date, like the hidden badge above, is set for every item whatever branch ran.
        containerView.findViewById<TextView>(R.id.localgovTime).run {
            text = FormatUtil.date(item.boardItemWriteDate)
        }

    }

    /**
     * Equal to min(items.size, MAXSIZE): five items give three rows, and two items give two.
     */
    override fun getItemCount() = if(items.size <= MAXSIZE) items.size else MAXSIZE
}
