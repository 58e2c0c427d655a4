package co.zaldaza.android.view.board.common.adapter

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.recyclerview.widget.RecyclerView

import co.zaldaza.android.R
import co.zaldaza.android.lib.extensions.default
import co.zaldaza.android.model.board.PostPart
import co.zaldaza.android.model.board.PostPartType
import co.zaldaza.android.util.DataViewHolder
import co.zaldaza.android.util.ItemMoveCallback
import co.zaldaza.android.view.board.common.BoardFormActivity

import com.bumptech.glide.Glide

import java.util.Collections

import kotlinx.android.synthetic.main.item_board_form_part.view.*

/**
 * The parts of the post being written, in order: a text part is typed into in place, a picture or
 * a file part shows what was uploaded, and every part has a button that removes it. Rows are
 * reordered by dragging (ItemMoveCallback). The text add button is only offered while the last
 * part is not a text part, which can still be typed into.
 */
class BoardFormRVAdapter(val activity: BoardFormActivity, val items: MutableList<PostPart>, val textAddBtn: ImageButton, val imgAddBtn: ImageButton) :
    RecyclerView.Adapter<DataViewHolder>(), ItemMoveCallback.Contract {

    init {
        // The list handed in may already end in a text part, so the button starts out right.
        refreshAddTextBtnVisibility()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
        val holder = DataViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_board_form_part, parent, false))
        // The part bound to the row is kept in the field's tag, so typing always writes to it.
        holder.containerView.partText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                (holder.containerView.partText.tag as? PostPart)?.data = s?.toString() ?: ""
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        return holder
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
        val item = items[position]
        holder.containerView.apply {
            // Cleared before setText: on a recycled row the watcher fires on setText and would
            // otherwise write this part's text into the part the row showed before.
            partText.tag = null
            partText.visibility = if (item.type == PostPartType.Text) View.VISIBLE else View.GONE
            partImage.visibility = if (item.type == PostPartType.Img) View.VISIBLE else View.GONE
            partFile.visibility = if (item.type == PostPartType.File) View.VISIBLE else View.GONE
            when (item.type) {
                PostPartType.Text -> {
                    partText.setText(item.data)
                    // Set only after setText, so the watcher's call from setText writes nothing
                    // and only typing changes the part.
                    partText.tag = item
                }
                PostPartType.Img -> Glide.with(activity).load(item.fileUrl).default().into(partImage)
                PostPartType.File -> partFile.text = item.fileName
                null -> {}
            }
            partRemoveBtn.setOnClickListener {
                // Looked up at tap time, since drags and earlier removals move the part after the
                // row was bound; -1 means it is already gone, as on a second fast tap.
                val index = items.indexOf(item)
                if (index == -1) return@setOnClickListener
                items.removeAt(index)
                notifyItemRemoved(index)
                refreshAddTextBtnVisibility()
            }
        }
    }

    override fun onRowMoved(fromPosition: Int, toPosition: Int) {
        Collections.swap(items, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
        // A swap can bring a text part to the end or move it away from there.
        refreshAddTextBtnVisibility()
    }

    fun refreshAddTextBtnVisibility() {
        // An empty list has no last part, so the button shows.
        textAddBtn.visibility = if (items.lastOrNull()?.type == PostPartType.Text) View.GONE else View.VISIBLE
    }
}
