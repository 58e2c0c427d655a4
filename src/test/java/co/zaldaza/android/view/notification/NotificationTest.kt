/*
 * Checks the notification list opened from the More tab's action bar, and the loading overlay it
 * uses. The list loads ten rows first, then one more page when it stops at its end. Opening a row
 * marks it read or opens a web page, and the action-bar button marks everything read. The unread
 * count is compared in three places: the user saved in preferences, read by storedCount(), the
 * screen's own count, and the server's count through me().
 */
package co.zaldaza.android.view.notification

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.lib.LoadingView
import co.zaldaza.android.__temp.activities.NotificationDetailActivity
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.pref
import co.zaldaza.android.model.user.User
import co.zaldaza.android.support.app
import co.zaldaza.android.support.follow
import co.zaldaza.android.support.await
import co.zaldaza.android.util.WebViewActivity
import co.zaldaza.android.support.me
import co.zaldaza.android.support.openTab
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.signIn
import co.zaldaza.android.support.awaitAnswers
import co.zaldaza.android.support.stopAtEnd
import co.zaldaza.android.support.waitToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest : StandInTest() {
    @Before
    fun start() {
        signIn("01011110001", "resident1")
    }

    /**
     * Reads the unread count from the user saved in preferences; !! fails if no user is saved.
     */
    private fun storedCount() = app.pref.getObj<User>(PrefKeys.me)!!.notificationCount

    @Test
    fun aLoadingStoppedBeforeItShowsLeavesNoOverlay() {
        val screen = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()
        // Lets the screen's own requests finish first, so the child count taken next does not
        // change under the test.
        awaitAnswers()
        val root = screen.findViewById<ViewGroup>(R.id.rootView)
        val children = root.childCount
        val loading = LoadingView(screen)
        // A start followed at once by a stop must leave the loading state off and add no view to
        // the root, even after posted work runs.
        loading.start()
        loading.stop() // an answer that came at once
        settle()
        assertFalse(loading.isLoading())
        assertEquals(children, root.childCount)
    }

    @Test
    fun pagedListRowsAndMarkAllRead() {
        val (main, more) = openTab("3")
        more!!.requireView().findViewById<ViewGroup>(R.id.actionBarRightuttonContainer).getChildAt(0).performClick()
        val screen = follow(main, NotificationActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.notiListView)
        // The first page holds ten rows, and the saved count is three unread.
        await { list.adapter!!.itemCount == 10 }
        assertEquals(3, storedCount())

        stopAtEnd(list) // the next page once, however often the list stops at its end before it comes
        // The next page brought one more row, for eleven in all.
        assertEquals(11, list.adapter!!.itemCount)

        // the newest is unread and points nowhere: marked read, opened in its detail screen
        list.scrollToPosition(0)
        settle()
        // A view holder exists only once its row is laid out, which is why the list scrolls and
        // settles before the lookup.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Opening the unread newest row must lower the screen's count from three to two.
        follow(screen, NotificationDetailActivity::class.java)
        // the screen's count, which it stores: a user read back by an earlier request may still land on the stored one
        await { screen.notificationCount == 2 }

        // the oldest has a page to open
        list.scrollToPosition(10)
        // Position 10 is the eleventh row, the one that came with the second page; its url is
        // built from the server's base url and the notice id.
        settle()
        list.findViewHolderForAdapterPosition(10)!!.itemView.performClick()
        val web = shadowOf(screen).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals("${server.baseUrl}/web/notices/15", web.getStringExtra("url"))

        // The first child of the action-bar container is the mark-all-read button on this screen
        // too.
        val readAll = screen.findViewById<ViewGroup>(R.id.actionBarRightuttonContainer).getChildAt(0)
        readAll.performClick()
        waitToast("모두 읽음 처리 되었습니다.")
        assertEquals(0, storedCount())
        // Marking everything read empties the stored count and the server's count, and turns the
        // button off.
        assertFalse(readAll.isEnabled)
        assertEquals(0, me().notificationCount)
    }
}
