/*
 * Lists up to three crawled posts, each row showing a new-post badge, the title and the formatted
 * write date. A tapped post is reported through onItemClickListener. The row count is capped by
 * MAXSIZE, so only the first entries of the list are ever bound.
 */
package co.zaldaza.android.view.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.lib.FormatUtil
import co.zaldaza.android.model.crawling.DCPost
import co.zaldaza.android.util.DataViewHolder

class DCPostAdapter(val list: List<DCPost>) : RecyclerView.Adapter<DataViewHolder>() {

    /**
     * Read when a row is tapped, so it may be assigned after binding; while it is null a tap does
     * nothing.
     */
    var onItemClickListener: ((dcPost: DCPost) -> Unit)? = null

    val MAXSIZE = 3

    // 새로운 뷰 홀더 생성
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_home_localgov, parent, false)
        return DataViewHolder(view)
    }


    //뷰 홀더 내부의 뷰 엘리먼트들 조작
    override fun onBindViewHolder(holder: DataViewHolder, position: Int) {

        holder.containerView.run {
            val item = list[position]
            // INVISIBLE rather than GONE keeps the badge's space in the row even when the post is
            // not new.
            findViewById<AppCompatImageView>(R.id.bedgeSmall).visibility =
                if (item.newPost) View.VISIBLE else View.INVISIBLE
            findViewById<TextView>(R.id.localgovTitle).text = item.title
            findViewById<TextView>(R.id.localgovTime).text = FormatUtil.date(item.writeDate)
            findViewById<ConstraintLayout>(R.id.container).setOnClickListener {
                onItemClickListener?.invoke(
                    item
                )
            }

        }
    }

    //뷰 홀더 인덱스의 갯수를 반환
    override fun getItemCount(): Int {
        // With 5 posts this returns 3; with 2 it returns 2; with none it returns 0.
        return if (list.size <= MAXSIZE)
            list.size
        else
            MAXSIZE
    }
}
