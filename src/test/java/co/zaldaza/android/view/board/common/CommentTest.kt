package co.zaldaza.android.view.board.common

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.await
import co.zaldaza.android.support.latestDialog
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.signIn
import co.zaldaza.android.support.waitToast
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The comment rows of a post screen, the footer left out. */
fun BoardDetailActivity.commentRow(at: Int): View {
    val list = findViewById<RecyclerView>(R.id.commentListView)
    list.scrollToPosition(at)
    settle()
    return list.findViewHolderForAdapterPosition(at)!!.itemView
}

fun BoardDetailActivity.comments(): List<String> =
    (0 until findViewById<RecyclerView>(R.id.commentListView).adapter!!.itemCount - 1).map { commentRow(it).findViewById<TextView>(R.id.text).text.toString() }

fun BoardDetailActivity.awaitComments(count: Int) = await { settle(); findViewById<RecyclerView>(R.id.commentListView).adapter!!.itemCount == count + 1 }

/** Opens the "more" menu of comment [at] and picks [item]. */
fun BoardDetailActivity.commentMenu(at: Int, item: Int) {
    commentRow(at).findViewById<View>(R.id.commentMoreBtn).performClick()
    settle()
    clickMenuItem(item)
}

@RunWith(RobolectricTestRunner::class)
class CommentTest : StandInTest() {
    @Before
    fun start() {
        signIn("01011110001", "resident1")
    }

    private fun BoardDetailActivity.send(text: String) {
        findViewById<EditText>(R.id.edit).setText(text)
        findViewById<View>(R.id.postBtn).performClick()
    }

    @Test
    fun bothOrdersMorePagingWriteReplyEditDelete() {
        val post = openPost(2)
        post.awaitComments(10)
        assertEquals("110 사이즈 받고 싶어요.", post.comments()[0])
        assertEquals("삭제된 댓글입니다.", post.comments()[4])
        // "more" brings the eleventh
        post.commentRow(10).findViewById<View>(R.id.tv_item_footer_title).performClick()
        post.awaitComments(11)
        assertEquals("나눔 완료되면 글에 표시해 주세요.", post.comments()[10])

        post.findViewById<View>(R.id.descBtn).performClick()
        post.awaitComments(10)
        assertEquals("나눔 완료되면 글에 표시해 주세요.", post.comments()[0])
        post.commentRow(10).findViewById<View>(R.id.tv_item_footer_title).performClick()
        post.awaitComments(11)
        assertEquals("110 사이즈 받고 싶어요.", post.comments()[10])

        // a new comment goes on top, a reply under its comment
        post.send("저도 받고 싶어요")
        post.awaitComments(12)
        assertEquals("저도 받고 싶어요", post.comments()[0])
        post.commentRow(1).findViewById<View>(R.id.writeReplyBtn).performClick()
        settle()
        post.send("완료 표시할게요")
        post.awaitComments(13)
        assertEquals("완료 표시할게요", post.comments()[2])

        post.commentMenu(2, R.id.menu_edit)
        post.send("완료되면 표시할게요")
        await { settle(); post.comments()[2] == "완료되면 표시할게요" }

        post.commentMenu(0, R.id.menu_delete)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // the list is loaded again in the order chosen and pages on in it
        await { settle(); post.comments().firstOrNull() == "삭제된 댓글입니다." }
        post.awaitComments(11)
        post.commentRow(11).findViewById<View>(R.id.tv_item_footer_title).performClick()
        post.awaitComments(13)
        assertEquals(listOf("나눔 완료되면 글에 표시해 주세요.", "완료되면 표시할게요"), post.comments().subList(1, 3))
        assertEquals("110 사이즈 받고 싶어요.", post.comments()[12])
    }
}
