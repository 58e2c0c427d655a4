package co.zaldaza.android.util

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Reorders a list by dragging a row up or down after a long press; swiping is off. Each step of the
 * drag is handed to the adapter, which moves its item.
 */
class ItemMoveCallback(private val adapter: Contract) : ItemTouchHelper.Callback() {

    interface Contract {
        fun onRowMoved(fromPosition: Int, toPosition: Int)
    }

    override fun isLongPressDragEnabled(): Boolean = true

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Drags may go up or down only. The 0 disables swipe directions.
        return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Every step is accepted. onRowMoved receives the row's current position and the target's
        // position, once per step.
        adapter.onRowMoved(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
}
