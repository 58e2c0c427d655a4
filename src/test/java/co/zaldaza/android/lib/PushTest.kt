/*
 * Delivers push payloads to PushService as started intents, reads the notifications it posts from
 * the shadowed NotificationManager and taps them by sending their content intents. Each payload
 * type is checked for its channel, title, text and the screen its tap starts, along with extras
 * such as post id, tab, URL and chat room. Other tests cover a new device token being stored and
 * sent with the next user call, and a chat push being dropped while the chat page for that room is
 * on screen.
 */
package co.zaldaza.android.lib

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import co.zaldaza.android.R
import co.zaldaza.android.__temp.activities.MessageActivity
import co.zaldaza.android.lib.webview.MyTownWebView
import co.zaldaza.android.support.awaitStart
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.app
import co.zaldaza.android.support.me
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.signIn
import co.zaldaza.android.util.WebViewActivity
import co.zaldaza.android.view.MainActivity
import co.zaldaza.android.view.SplashActivity
import co.zaldaza.android.view.bill.BillActivity
import co.zaldaza.android.view.board.common.BoardDetailActivity
import co.zaldaza.android.view.home.MoveActivity
import co.zaldaza.android.view.home.VoteActivity
import co.zaldaza.android.view.notification.NotificationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest : StandInTest() {
    /**
     * One service is created lazily and reused for every push in a test.
     */
    private val service by lazy { Robolectric.buildService(PushService::class.java).create() }
    private val manager get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * The start id of each startCommand, counted up from 1.
     */
    private var pushes = 0
    private var numbered = 0

    /** Delivers a push as Firebase would (a started service intent) and returns its notification. */
    private fun push(vararg data: Pair<String, String>, id: Int? = null): Notification? {
        val intent = Intent(app, PushService::class.java).putExtra("from", "fcm")
        data.forEach { (k, v) -> intent.putExtra(k, v) }
        service.withIntent(intent).startCommand(0, ++pushes)
        // Without an id the notification is looked up as 1 to 5 in turn, so the sixth such push
        // reads id 1 again; the test relies on the service posting numbered pushes under those ids
        // in that order.
        return manager.getNotification(id ?: (numbered++ % 5 + 1))
    }

    /** Taps the notification: its one-shot intent starts the screen. */
    private fun tap(n: Notification?): Intent {
        // The !! fails the test when no notification was posted; the started intent is then read
        // from the application shadow.
        n!!.contentIntent.send()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun eachPushTypeNotifiesAndItsTapOpensItsScreen() {
        signIn("01044440004", "multi123")
        // Title and body travel under the gcm.notification keys; the chat case below uses the
        // other key form.
        val title = "gcm.notification.title" to "알림"
        val body = "gcm.notification.body" to "내용"
        val cases = listOf(
            listOf("type" to "NewNotification") to (NotificationActivity::class.java to "important"),
            listOf("type" to "NewPost", "postId" to "3") to (BoardDetailActivity::class.java to "post"),
            listOf("type" to "NewMessage") to (MessageActivity::class.java to "Jalsalda"),
            listOf("type" to "HotBoard") to (MainActivity::class.java to "etc"),
            listOf("type" to "Vote") to (VoteActivity::class.java to "important"),
            listOf("type" to "MoveReservation") to (MoveActivity::class.java to "important"),
            listOf("type" to "Broadcast", "url" to "${server.baseUrl}/web/b") to (WebViewActivity::class.java to "important"),
            listOf("type" to "HappyCall", "url" to "${server.baseUrl}/web/h") to (WebViewActivity::class.java to "etc"),
            listOf("type" to "Bill") to (BillActivity::class.java to "important"),
            listOf("type" to "Web") to (SplashActivity::class.java to "etc"),
            listOf("type" to "NewComment", "openUrl" to "${server.baseUrl}/web/o") to (WebViewActivity::class.java to "Jalsalda"),
        )
        cases.forEach { (data, expected) ->
            val n = push(title, body, *data.toTypedArray())!!
            // data.toString() labels a failing assert with the payload that caused it.
            assertEquals(data.toString(), expected.second, n.channelId)
            assertEquals("알림", n.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("내용", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            assertEquals(data.toString(), expected.first.name, tap(n).component!!.className)
        }
        // two untapped notifications for the same screen: each tap opens its own push's post
        val post3 = push(title, body, "type" to "NewPost", "postId" to "3")
        // The taps come out of order, 11 and then 3, so the later push must not have overwritten
        // the earlier notification's intent.
        assertEquals(11, tap(push(title, body, "type" to "NewPost", "postId" to "11")).getIntExtra("id", 0))
        assertEquals(3, tap(post3).getIntExtra("id", 0))
        // A HotBoard tap asks MainActivity for tab 1.
        assertEquals("1", tap(push(title, body, "type" to "HotBoard")).getStringExtra("moveTab"))
        // An openUrl on a Vote push is handed on as the url extra.
        assertEquals("${server.baseUrl}/web/o", tap(push(title, body, "type" to "Vote", "openUrl" to "${server.baseUrl}/web/o")).getStringExtra("url"))

        // a chat push is numbered by its room; the data-only form carries its texts in the data
        val chat = push("type" to "Chat", "chatRoomId" to "77", "openUrl" to "${server.baseUrl}/web/c", "notification.title" to "채팅",
            "notification.body" to "안녕", id = 77)!!
        assertEquals("chat", chat.channelId)
        assertEquals("채팅", chat.extras.getString(Notification.EXTRA_TITLE))
        val chatIntent = tap(chat)
        // The tap carries the room as a string and asks for cookies to be fetched.
        assertEquals("77", chatIntent.getStringExtra("chatRoomIdInPush"))
        assertEquals(true, chatIntent.getBooleanExtra("fetchCookie", false))

        // a push for the user's other authority opens the splash screen with the whole payload, which switches to it
        val other = tap(push(title, body, "type" to "NewNotification", "authId" to "402"))
        assertEquals(SplashActivity::class.java.name, other.component!!.className)
        assertEquals("402", other.getStringExtra("authId"))
        // Only after the splash runs is the notification screen started and authority 402
        // selected.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, other).setup().get()
        awaitStart(splash)
        assertEquals(NotificationActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals(402, me().selectedAuthId)
    }

    @Test
    fun newTokenIsStoredAndSentAsDeviceToken() {
        signIn("01033330003", "guard123")
        // onNewToken is called directly on the created service rather than through an intent.
        service.get().onNewToken("token-2")
        assertEquals("token-2", app.pref.getString(PrefKeys.deviceToken, null))
        // The user call made by me() carries the new token, which the server then reports through
        // deviceToken(3).
        me()
        assertEquals("token-2", server.deviceToken(3))
    }

    @Test
    fun chatPushForTheRoomOnScreenIsNotShown() {
        signIn("01011110001", "resident1")
        val chat = Robolectric.buildActivity(WebViewActivity::class.java,
            Intent(app, WebViewActivity::class.java).putExtra("url", "${server.baseUrl}/web/chat")).setup()
        // the chat page tells the app which room it shows (webViewBridge.onEvent)
        val bridge = shadowOf(chat.get().findViewById<MyTownWebView>(R.id.webView)).getJavascriptInterface("webViewBridge")
        // The interface comes back as a plain object, so onEvent is looked up and called by
        // reflection with an event name and a JSON payload.
        bridge.javaClass.getMethod("onEvent", String::class.java, String::class.java)
            .invoke(bridge, "OnDataChanged", """{"view":"ChatPage","data":{"id":55}}""")
        settle()
        // The room number doubles as the notification id, so a dropped push reads back null.
        fun chatIn(room: Int) = push("type" to "Chat", "chatRoomId" to "$room", "openUrl" to "${server.baseUrl}/web/chat",
            "gcm.notification.title" to "채팅", "gcm.notification.body" to "안녕", id = room)
        assertNull(chatIn(55))
        assertEquals("chat", chatIn(56)?.channelId)
        // once the screen is out of sight, its room's pushes show again
        chat.pause()
        assertEquals("chat", chatIn(55)?.channelId)
    }
}
