/*
 * Keeps comments in display order in one flat list, each top-level comment followed by its
 * replies, along with pagination and a set of selected reply keys. addItems appends server pages,
 * insertItem places newly written comments, editItem replaces one by id, and didBlockWriter masks
 * a blocked writer's comments in place. clearSelectedReply reports each selected key through
 * notifyItemChangedDelegate before emptying the set, so that delegate must be assigned for those
 * rows to refresh.
 */
package co.zaldaza.android.model

import android.util.SparseBooleanArray

import co.zaldaza.android.api.RelativePage
import co.zaldaza.android.model.board.Comment
import co.zaldaza.android.model.board.CommentBlockStatus

class CommentPage {
    var items = mutableListOf<Comment>()
    var pagination: RelativePagination? = null
    var postWriterAuthId: Int? = null
    var changeFirstCommentBackgroundColor = false
    val mSelectedReply = SparseBooleanArray(0)
    /**
     * Each reply is appended right after its parent, so a parent with two replies takes three
     * consecutive positions; pagination is only replaced when the result carries one.
     */
    fun addItems(result: RelativePage<Comment>?, clearBeforeAdd: Boolean = false) {
        if(clearBeforeAdd)
            clear()
        result?.let {
            it.content?.let { comments ->
                comments.forEach {
                    items.add(it)
                    it.replies?.let { replies ->
                        replies.forEach {
                            items.add(it)
                        }
                    }
                }
            }
            it.pagination?.let { pagination ->
                this.pagination = pagination
            }
        }
    }

    /**
     * The id must already be in items: getPositionWithId returns -1 otherwise, and assigning at -1
     * throws.
     */
    fun editItem(item: Comment): Int {
        val pos = getPositionWithId(item.id)
        items[pos] = item
        return pos
    }

    /**
     * A non-top-level comment goes after the last item that is its parent or shares its parent;
     * with the parent at 3 and replies at 4 and 5, it lands at 6, and with no match indexOfLast
     * gives -1, so it lands at 0.
     */
    fun insertItem(item: Comment) {
        // 최상위댓글일 경우 첫번째 줄에 추가
        if(item.depth != null && item.depth == 0) {
            items.add(0, item)
            changeFirstCommentBackgroundColor = true
            return
        }

        clearSelectedReply()
        val position = items.indexOfLast {
            it.id == item.parentId || it.parentId == item.parentId
        }

        items.add(position + 1, item)
    }

    fun clear() {
        changeFirstCommentBackgroundColor = false
        pagination = null
        items.clear()
    }

    /**
     * Throws NoSuchElementException when no item has depth 0.
     */
    val lastCommentId: Int get() {
        // 여기서 만은 역순으로 돌자
        return items.last {
            it.depth == 0
        }.id
    }

    var notifyItemChangedDelegate: ((Int) -> Unit)? = null
    fun clearSelectedReply() {
        for (keyIndex in 0 until mSelectedReply.size()) {
            val key = mSelectedReply.keyAt(keyIndex)
            mSelectedReply.put(key, false) // value won't be deleted
            notifyItemChangedDelegate?.invoke(key)
        }
        mSelectedReply.clear()
    }
    fun getPositionWithId(commentId: Int): Int {
        items.forEachIndexed { idx, comment ->
            if(comment.id == commentId)
                return idx
        }
        return -1
    }

    /**
     * Changes the matching Comment objects themselves, so any other holder of those objects sees
     * the masked text.
     */
    fun didBlockWriter(blockUserAuthId: Int) {
        items.filter { it.authId == blockUserAuthId }.forEach { comment ->
            comment.writer?.nickName = "[차단한 사용자]"
            comment.text = "[차단한 사용자의 글]"
            comment.fileURL = null
            comment.authBlockStatus = CommentBlockStatus.Releasable
        }
    }
}
