/*
 * Comment model holding its ids, its parent and depth for threading, the writer, attachment fields
 * and the flags for block, delete, edit and report. The replies field nests further Comment
 * objects. commentORReplyDescription reads depth to pick the label shown for this item.
 */
package co.zaldaza.android.model.board

import co.zaldaza.android.model.user.User
import java.util.Date

class Comment {

    var id: Int = 0
        private set // 한번 설정하면 변경되지 않음

    var postId: Int = 0
        private set // 한번 설정하면 변경되지 않음

    var parentId: Int? = null

    var depth: Int? = null

    var authId: Int? = null

    val createdDate: Date = Date()

    val updatedDate: Date = Date()

    var status: CommentStatus? = null
        private set

    var text: String = ""

    var writer: User? = null
        private set

    var replies: List<Comment>? = null

    var imageFile: Boolean = false
    var fileName: String? = null
    var fileURL: String? = null

    var authBlockStatus: CommentBlockStatus = CommentBlockStatus.Disabled
    var canBlock = false
    var canDelete = false
    var canEdit = false
    var canUserReport = false


    /**
     * Only depth 0 yields the comment label. Any other depth, including null, yields the reply
     * label; for example, depth 1 gives 답글.
     */
    fun commentORReplyDescription(): String {
        return when (depth) {
            0 -> { "댓글" }
            else -> { "답글" }
        }
    }
}
