package co.zaldaza.android.view.board.common.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.zaldaza.android.R
import co.zaldaza.android.model.board.PostCategory
import co.zaldaza.android.util.DataViewHolder

import kotlinx.android.synthetic.main.item_category.view.*

/**
 * The categories of a board, one row each: a null item is the "전체" row, a divider item is only a
 * line. The row whose id equals selectedItemId is marked; every tap goes to the listener, which
 * decides what a divider tap does.
 */
class CategoryItemAdapter(val context: Context, val items: List<PostCategory?>, private var selectedItemId: Int?) : RecyclerView.Adapter<DataViewHolder>() {

    private var onItemClickListener: ((PostCategory?, Int) -> Unit)? = null

    fun setOnItemClickListener(listener: (PostCategory?, Int) -> Unit) {
        onItemClickListener = listener
    }

    fun setSelectedItemId(id: Int?) {
        // Only stores the id; rows change colour and check mark when the caller notifies the
        // adapter.
        selectedItemId = id
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
        return DataViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false))
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
        val item = items[position]
        // A null item matches only a null id, so a null selectedItemId marks the "전체" row.
        val selected = item?.id == selectedItemId
        holder.containerView.apply {
            categoryDivider.visibility = if (item?.divider == true) View.VISIBLE else View.GONE
            // A divider hides the name row, but the whole row still takes taps.
            categoryRow.visibility = if (item?.divider == true) View.GONE else View.VISIBLE
            categoryName.text = item?.name ?: "전체"
            categoryName.setTextColor(ContextCompat.getColor(context, if (selected) R.color.colorPrimary else R.color.opacity87black))
            categoryCheckImg.visibility = if (selected) View.VISIBLE else View.INVISIBLE
            // Passes the position the row was bound at; this adapter never changes items itself.
            setOnClickListener { onItemClickListener?.invoke(item, position) }
        }
    }
}
