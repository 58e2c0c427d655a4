/*
 * Shows at most the first five posts of a board list as rows, inflating one item layout per row
 * and filling it from the post at that position. Each row's title, colour and tap behaviour depend
 * on the post's status. Readable active posts are passed to onItemClickListener. Secret posts with
 * an empty subject, and blocked, deleted or temporarily blocked posts, get a grey placeholder
 * title and only show a short toast when tapped.
 */
package co.zaldaza.android.view.home

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.lib.FormatUtil
import co.zaldaza.android.model.board.Post
import co.zaldaza.android.model.board.PostStatus
import co.zaldaza.android.model.user.User
import co.zaldaza.android.util.DataViewHolder

class BoardItemAdapter(val context: Context, val list: List<Post>, val user: User) :
    RecyclerView.Adapter<DataViewHolder>() {


    /**
     * The tapped post is passed here. The property is read at tap time, so a listener assigned
     * after binding still fires, and while it is null a tap does nothing.
     */
    var onItemClickListener: ((post: Post) -> Unit)? = null

    // 새로운 뷰 홀더 생성
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
        // R.layout.item_home 을 inflate 해서 생성
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_home, parent, false)
        return DataViewHolder(view)
    }

    // 뷰 홀더 인덱스의 갯수를 반환
    override fun getItemCount(): Int {
        // Caps the row count at five: 8 posts give 5 rows (indices 0 to 4), 3 posts give 3, and an
        // empty list gives none, so binding never reads past index 4.
        return if (list.size <= 5)
            list.size
        else
            5
    }

    // 뷰 홀더 내부의 뷰 엘리먼트들 조작
    override fun onBindViewHolder(holder: DataViewHolder, position: Int) {

        holder.containerView.run {
            val item = list[position]
            // Title and time are set first as defaults; each status branch below may overwrite the
            // title text and colour.
            findViewById<TextView>(R.id.homeTitle).text = item.subject
            findViewById<TextView>(R.id.homeTime).text = FormatUtil.date(item.createdDate)
            when (item.status) {
                PostStatus.Active -> {
                    // A secret post whose subject arrives empty is treated as not viewable: the
                    // title is replaced and a tap shows a toast instead of invoking the listener.
                    if (item.secret && item.subject.isEmpty()) {
                        findViewById<TextView>(R.id.homeTitle).text = "[비밀글입니다]"
                        findViewById<TextView>(R.id.homeTitle).setTextColor(Color.GRAY)

                        findViewById<LinearLayout>(R.id.container).setOnClickListener {
                            Toast.makeText(
                                this@BoardItemAdapter.context,
                                "비밀글입니다.\n(글을 볼수 있는 권한이 없습니다)",
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }
                    } else {
                        // A secret post that does have a subject keeps it behind a marker prefix;
                        // a non-secret post gets an empty prefix, so its title is just the
                        // subject.
                        findViewById<TextView>(R.id.homeTitle).text =
                            (if (item.secret) {
                                "[비밀글]"
                            } else {
                                ""
                            }) + item.subject


                        // The colour is set explicitly because a recycled row may still be grey
                        // from a placeholder post bound into it earlier.
                        findViewById<TextView>(R.id.homeTitle).setTextColor(
                            ContextCompat.getColor(this@BoardItemAdapter.context, R.color.opacity87black)
                        )
                        findViewById<LinearLayout>(R.id.container).setOnClickListener {
                            onItemClickListener?.invoke(item)
                        }
                    }
                }
                // Blocked, deleted and temporarily blocked posts all follow the same pattern: a
                // fixed grey title, and a tap that only shows a toast and never calls the
                // listener.
                PostStatus.Blocked -> {
                    findViewById<TextView>(R.id.homeTitle).text = "[신고처리된 글입니다]"
                    findViewById<TextView>(R.id.homeTitle).setTextColor(Color.GRAY)

                    findViewById<LinearLayout>(R.id.container).setOnClickListener {
                        Toast.makeText(this@BoardItemAdapter.context, "신고처리된 글입니다.", Toast.LENGTH_SHORT).show()
                    }
                }
                PostStatus.Deleted -> {
                    findViewById<TextView>(R.id.homeTitle).text = "[삭제된 글입니다]"
                    findViewById<TextView>(R.id.homeTitle).setTextColor(Color.GRAY)

                    findViewById<LinearLayout>(R.id.container).setOnClickListener {
                        Toast.makeText(this@BoardItemAdapter.context, "삭제된 글입니다.", Toast.LENGTH_SHORT).show()
                    }
                }
                PostStatus.TempBlocked -> {
                    findViewById<TextView>(R.id.homeTitle).text = "[임시차단된 글입니다]"
                    findViewById<TextView>(R.id.homeTitle).setTextColor(Color.GRAY)

                    findViewById<LinearLayout>(R.id.container).setOnClickListener {
                        Toast.makeText(this@BoardItemAdapter.context, "임시차단된 글입니다.", Toast.LENGTH_SHORT).show()
                    }
                }
                // A null status changes nothing beyond the subject and time bound above.
                null -> {}
            }

        }
    }


}
