/*
 * Robolectric tests that take the board list and its post-detail screen through moderation:
 * reporting a writer, a post or a comment, blocking and unblocking a writer, deleting one's own
 * post and messaging a writer. Before each test, start signs in and opens BoardActivity for board
 * 1. Each test then reaches a post either by clicking its list row (open) or through openPost, and
 * picks up the started BoardDetailActivity with follow. The outcome is checked through toasts,
 * dialog answers, the detail activity's result code and the list titles read back after back()
 * returns to the board. The list helpers all read the shared board field, so they work only after
 * start has run.
 */
package co.zaldaza.android.view.board.common

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.__temp.activities.MessageFormActivity
import co.zaldaza.android.support.firstOf
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.answerDialog
import co.zaldaza.android.support.app
import co.zaldaza.android.support.await
import co.zaldaza.android.support.follow
import co.zaldaza.android.support.latestDialog
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.signIn
import co.zaldaza.android.support.waitToast
import co.zaldaza.android.view.RESULT_POST_BLOCK_USER
import co.zaldaza.android.view.RESULT_POST_UNBLOCK_USER
import co.zaldaza.android.view.board.BoardPostFragment
import co.zaldaza.android.view.board.clickRow
import co.zaldaza.android.view.board.openFreeBoard
import co.zaldaza.android.view.board.posts
import co.zaldaza.android.view.board.rows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModerationTest : StandInTest() {
    /**
     * Set in start before every test; list, titles and open all go through it.
     */
    private lateinit var board: BoardActivity

    @Before
    fun start() {
        signIn("01011110001", "resident1")
        // Starts the board screen for board 1 through the boardId extra, and setup() takes it
        // through its whole start-up lifecycle.
        board = Robolectric.buildActivity(BoardActivity::class.java, Intent(app, BoardActivity::class.java).putExtra("boardId", 1)).setup().get()
        // Waits until boardFragment is set, because list() dereferences it with !! and throws if
        // it is still null.
        await { board.boardFragment != null }
    }

    /**
     * The board fragment's post list; requireView throws if the fragment has no view yet.
     */
    private fun list(): RecyclerView = board.boardFragment!!.requireView().findViewById(R.id.commu_rv)
    /**
     * Takes each row's first text, which is the post title, or null for a row with no text.
     */
    private fun titles() = rows(list()).map { it.firstOrNull() }

    /**
     * Clicks the row with this exact title, picks up the detail activity the board started, and
     * checks that it shows the title without its category prefix.
     */
    private fun open(title: String): BoardDetailActivity {
        clickRow(list(), title)
        // substringAfter("] ") turns "[나눔] 아이 옷 나눔합니다" into "아이 옷 나눔합니다"; a title without "] " is
        // passed on whole.
        return follow(board, BoardDetailActivity::class.java).also { it.shown(title.substringAfter("] ")) }
    }

    /**
     * Leaves a detail screen the way a user would, so the board sees the result the detail screen
     * set.
     */
    private fun BoardDetailActivity.back() {
        // Finishing comes first so the activity is finishing, with its result code fixed, before
        // returnTo brings the board back.
        finish()
        returnTo(board, this)
    }

    @Test
    fun reportPostAndWriterBlockUnblockDeleteAndTheListFollows() {
        board.boardFragment!!.posts(10)
        var post = open("[나눔] 아이 옷 나눔합니다")
        // Reporting the same writer twice is checked: the second report of the same post's writer
        // gets the "already reported" toast instead of the success one.
        post.menu(R.id.menu_user_report)
        answerDialog("광고")
        waitToast("작성자를 신고했어요.")
        post.menu(R.id.menu_user_report)
        answerDialog("광고")
        waitToast("이미 신고한 사용자입니다")

        post.menu(R.id.menu_user_all_block)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitToast("해당 유저를 차단 했어요")
        // After a block, the same menu item (menu_user_all_block) shows the unblock title, so the
        // second tap below unblocks.
        await { "작성자 차단해제" in post.menuTitles() }
        post.menu(R.id.menu_user_all_block)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitToast("차단 해제에 성공했어요")
        // An unblock is reported to the list through this result code, and the post stays listed
        // after back (checked below).
        assertEquals(RESULT_POST_UNBLOCK_USER, shadowOf(post).resultCode)
        post.back()
        await { "[나눔] 아이 옷 나눔합니다" in titles() }

        post = open("[나눔] 아이 옷 나눔합니다")
        post.menu(R.id.menu_user_all_block)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitToast("해당 유저를 차단 했어요")
        // A block sets a different result code, and this is what makes the writer's posts drop out
        // of the list.
        assertEquals(RESULT_POST_BLOCK_USER, shadowOf(post).resultCode)
        post.back()
        // the writer's posts leave the list
        await { settle(); "[일상] 놀이터 벤치 새로 칠했네요" in titles() && "[나눔] 아이 옷 나눔합니다" !in titles() }

        // deleting one's own post closes it and the list marks it
        post = open("[일상] 놀이터 벤치 새로 칠했네요")
        post.menu(R.id.menu_delete)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { post.isFinishing }
        post.back()
        // A deleted post keeps its row, now titled with the deleted-post marker, rather than
        // disappearing.
        assertTrue("[삭제된 글입니다]" in titles())
    }

    @Test
    fun blockingAWriterFromTheBoardTabDropsTheirPostsThere() {
        val (main, container) = openFreeBoard()
        // The free board tab nests its list one level down: the current BoardPostFragment must
        // hold exactly one child fragment, a BoardMainFragment, or single() throws; posts(10) then
        // gives the RecyclerView used below.
        val posts = ((container.currentFragment as BoardPostFragment).childFragmentManager.fragments.single() as BoardMainFragment).posts(10)
        clickRow(posts, "[나눔] 아이 옷 나눔합니다")
        val post = follow(main, BoardDetailActivity::class.java)
        post.shown("아이 옷 나눔합니다")
        post.menu(R.id.menu_user_all_block)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitToast("해당 유저를 차단 했어요")
        post.finish()
        returnTo(main, post)
        // settle runs inside the waited condition, so pending work is flushed before each check of
        // the rows.
        await { settle(); rows(posts).none { it.firstOrNull() == "[나눔] 아이 옷 나눔합니다" } }
    }

    @Test
    fun reportAPostTwiceAndMessageItsWriter() {
        board.boardFragment!!.posts(10)
        var post = open("[일상] 분리수거 요일 문의")
        post.menu(R.id.menu_msg)
        val message = follow(post, MessageFormActivity::class.java)
        // The message form is addressed to the post's writer: its name field must show the same
        // text as the detail screen's writer field.
        assertEquals(post.findViewById<TextView>(R.id.writer).text, message.findViewById<TextView>(R.id.name).text)
        message.findViewById<EditText>(R.id.edit).setText("수요일이에요")
        // The first child of the action bar's right container is the send control.
        message.findViewById<android.view.ViewGroup>(R.id.actionBarRightuttonContainer).getChildAt(0).performClick()
        waitToast("쪽지가 정상정으로 발송되었습니다.")

        // menu_block reports the post itself, not its writer; a reported post closes its screen
        // and is listed with the temporary-block marker.
        post.menu(R.id.menu_block)
        answerDialog("도배")
        waitToast("게시글을 신고했어요")
        await { post.isFinishing }
        post.back()
        assertTrue("[임시차단된 글입니다]" in titles())

        // The reported post is reached through openPost because its list row no longer carries the
        // original title.
        post = openPost(4)
        post.shown("분리수거 요일 문의")
        post.menu(R.id.menu_block)
        answerDialog("도배")
        waitToast("이미 신고했어요")
        // A repeated report is refused with a toast, and the screen still closes.
        assertTrue(post.isFinishing)
    }

    @Test
    fun reportACommentAndBlockAnAlreadyBlockedWriter() {
        val post = openPost(1)
        post.awaitComments(5)
        // comment 2 of the list is by the writer of post 2
        assertEquals("저도 다음엔 참여할게요!", post.comments()[2])
        // Reports the first comment; after the report that same position shows the temporary-block
        // text.
        post.commentMenu(0, R.id.menu_block)
        answerDialog("홍보")
        waitToast("댓글을 신고했어요.")
        await { settle(); post.comments().firstOrNull() == "임시차단된 댓글입니다." }

        // A second detail screen blocks the writer of post 2 while the first screen stays open
        // with its menus unchanged.
        val other = openPost(2)
        other.shown("아이 옷 나눔합니다")
        other.menu(R.id.menu_user_all_block)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitToast("해당 유저를 차단 했어요")
        // the first screen still offers to block that writer
        post.commentMenu(2, R.id.menu_user_all_block)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitToast("이미 차단한 사용자입니다")
        // Blocking someone who is already blocked is answered with a toast only and leaves this
        // screen open.
        assertFalse(post.isFinishing)
    }

    /** The titles the post's "more" menu offers now. */
    private fun BoardDetailActivity.menuTitles(): List<String> {
        // The first child of the action bar's right container opens the "more" popup; settle lets
        // it appear before it is read.
        findViewById<android.view.ViewGroup>(R.id.actionBarRightuttonContainer).getChildAt(0).performClick()
        settle()
        val window = shadowOf(app).latestPopupWindow
        val items = firstOf(window.contentView, android.widget.ListView::class.java)!!
        // Maps each adapter entry to its MenuItem title, then dismisses the popup so the next menu
        // call opens a fresh one.
        return (0 until items.adapter.count).map { (items.adapter.getItem(it) as android.view.MenuItem).title.toString() }.also { window.dismiss() }
    }
}
