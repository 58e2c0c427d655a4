/*
 * Drives SplashActivity with push extras and VIEW links, then checks which screen it ends on and
 * what that screen shows. Each test builds the splash through the private splash helper, which
 * points any intent at SplashActivity, and hands the result to follow together with the class
 * expected next. A BoardDetailActivity result is checked with shown. A MainActivity result is
 * checked by reaching the BoardContainerFragment through two levels of primary navigation
 * fragments. One test instead starts PushService directly and replays the intent held by the
 * notification it posts.
 */
package co.zaldaza.android.view

import android.content.Intent
import android.net.Uri
import android.app.NotificationManager
import android.widget.TextView
import co.zaldaza.android.lib.PushService
import co.zaldaza.android.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import co.zaldaza.android.support.awaitStart
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.app
import co.zaldaza.android.support.await
import co.zaldaza.android.support.follow
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.signIn
import co.zaldaza.android.view.board.BoardContainerFragment
import co.zaldaza.android.view.board.BoardPostFragment
import co.zaldaza.android.view.board.common.BoardDetailActivity
import co.zaldaza.android.view.board.common.shown
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pushes and deep links that open a board or a post land on it, through the splash screen. */
@RunWith(RobolectricTestRunner::class)
class BoardLinkTest : StandInTest() {
    @Before
    fun start() {
        // Runs before each test, so every route below is taken from the same resident1 session.
        signIn("01011110001", "resident1")
    }

    /** The splash screen opened as the launcher or a tapped notification opens it, once it has moved on. */
    private fun splash(intent: Intent): SplashActivity =
        Robolectric.buildActivity(SplashActivity::class.java, intent.setClass(app, SplashActivity::class.java)).setup().get().also(::awaitStart)

    /**
     * Builds the extras a board push carries. boardId is always "1", so only type and postId vary
     * between calls, and the intent has no component until splash sets one.
     */
    private fun push(type: String, postId: String) = Intent().putExtra("type", type).putExtra("postId", postId).putExtra("boardId", "1")

    @Test
    fun pushesOfANewPostOrCommentOpenThePost() {
        // Both push types reach BoardDetailActivity. Each expects a different post text, which
        // ties the opened post to the postId extra: "1" and "2" here.
        follow(splash(push("NewPost", "1")), BoardDetailActivity::class.java).shown("주말 벼룩시장 사진 공유해요")
        follow(splash(push("NewComment", "2")), BoardDetailActivity::class.java).shown("아이 옷 나눔합니다")
    }

    @Test
    fun aCommentPushWhileTheAppRunsNotifiesAndItsTapOpensThePost() {
        val push = Intent().putExtra("type", "NewComment").putExtra("postId", "2").putExtra("boardId", "1")
            .putExtra("gcm.notification.title", "새 댓글").putExtra("gcm.notification.body", "아이 옷 나눔합니다")
        // The service is created and sent the push as its start command, which must leave exactly
        // one notification; single() throws on none or on several.
        Robolectric.buildService(PushService::class.java, push).create().startCommand(0, 1)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // savedIntent is the intent inside the notification's PendingIntent, the one a tap would
        // launch. Its component is checked before it is used to build the activity below.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(BoardDetailActivity::class.java.name, tap.component!!.className)
        Robolectric.buildActivity(BoardDetailActivity::class.java, tap).setup().get().shown("아이 옷 나눔합니다")
    }

    @Test
    fun deepLinksToAPostAndToABoard() {
        // The post link names its screen in the path (Post) and the post in the query. The board
        // link below does the same with Board and boardId.
        val post = Intent(Intent.ACTION_VIEW, Uri.parse("https://zaldaza.co/app/view/Post?postId=3"))
        follow(splash(post), BoardDetailActivity::class.java).shown("놀이터 벤치 새로 칠했네요")

        val board = splash(Intent(Intent.ACTION_VIEW, Uri.parse("https://zaldaza.co/app/view/Board?boardId=3")))
        val main = follow(board, MainActivity::class.java)
        // The cast throws if the link left another tab in front, so it doubles as a check on which
        // tab MainActivity chose.
        val container = main.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment as BoardContainerFragment
        // The container may not show a post fragment at once, so the title is read only after a
        // BoardPostFragment is current.
        await { container.currentFragment is BoardPostFragment }
        assertEquals("민원게시판", container.currentFragment!!.requireView().findViewById<TextView>(R.id.aptTitle).text)

        // the home page moves to another board while the board tab, left on a board, is hidden
        main.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.navigation_home
        // moveScene gets the JSON a page would send, asking to move to the Board screen with id 2
        // while the home item is selected.
        main.moveScene("""{"openType":"move","screenName":"Board","args":{"id":"2"}}""")
        // settle is called on every turn of the wait. The safe cast and ?. chain make the
        // condition false, rather than throw, while the fragment or its view is missing.
        await { settle(); (container.currentFragment as? BoardPostFragment)?.view?.findViewById<TextView>(R.id.aptTitle)?.text == "공지사항" }
    }

    @Test
    fun aHotBoardPushOpensThePopularBoard() {
        // A HotBoard push carries no postId and ends on MainActivity; the board tab's current
        // BoardPostFragment must show the popular board's title.
        val main = follow(splash(Intent().putExtra("type", "HotBoard")), MainActivity::class.java)
        val container = main.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment as BoardContainerFragment
        await { container.currentFragment is BoardPostFragment }
        assertEquals("인기 입주민 게시판", container.currentFragment!!.requireView().findViewById<TextView>(R.id.aptTitle).text)
    }
}
