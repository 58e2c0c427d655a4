/*
 * Serializable post model that also implements BoardItemSummary, so a post can be listed as a
 * generic summary item. The summary getters read the fields on every call. Id gives the item id
 * and the link text, subject gives the title, and createdDate gives the write date. BoardId gives
 * the more-id, and the type is fixed to "Post". Most identity and content fields have private
 * setters. Subject, commentCount, board, userAuthId and the permission flags stay writable.
 */
package co.zaldaza.android.model.board

import co.zaldaza.android.model.inhome.BoardItemSummary
import co.zaldaza.android.model.user.User
import com.fasterxml.jackson.annotation.JsonFormat
import java.io.Serializable
import java.util.Date

class Post : Serializable, BoardItemSummary {

    var id: Int = 0
        private set // 한번 설정하면 변경되지 않음

    var boardId: Int = 0
        private set

    var userAuthId: Int? = null

    val createdDate: Date = Date()

    val updatedDate: Date = Date()

    val status: PostStatus? = PostStatus.Active

    var requestStatus: RequestStatus? = null
        private set

    /**
     * Jackson writes and parses this field as year-month-day, then 'T', then hour:minute:second,
     * with no zone or milliseconds.
     */
    @field:JsonFormat(pattern="yyyy-MM-dd'T'HH:mm:ss")
    var hopeSettleDate: Date? = null
        private set

    val category: PostCategory = PostCategory()

    var subject: String = ""

    var content: List<PostPart>? = null
        private set

    var secret: Boolean = false
        private set // 한번 설정하면 변경되지 않음

    var top: Boolean = false
        private set

    var thumbnailURL: String? = null
        private set

    var viewCount: Int = 0
        private set

    var commentCount: Int = 0

    var board: Board? = null

    var writer: User? = null
        private set // 한번 설정하면 변경되지 않음

    var canUserReport: Boolean = false
    var canEdit: Boolean = false
    var canDelete: Boolean = false
    var canComment: Boolean = false
    var canBlock: Boolean = false

    var authBlockStatus: PostBlockStatus = PostBlockStatus.Disabled


    override val boardItemId: Int get() { return id }

    override val boardItemTitle: String get() {
        return subject
    }

    override val boardItemWriteDate: Date get() {
        return createdDate
    }

    override val boardItemLink: String get() {
        return id.toString()
    }

    override val boardItemMoreId: String get() {
        return boardId.toString()
    }

    override val boardItemType: String get() { return "Post" }

}
