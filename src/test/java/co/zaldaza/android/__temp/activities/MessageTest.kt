package co.zaldaza.android.__temp.activities

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.__temp.adapters.MessageRVAdapter
import co.zaldaza.android.api.APIPage
import co.zaldaza.android.api.mapper
import co.zaldaza.android.model.Page
import co.zaldaza.android.model.msg.Message
import co.zaldaza.android.support.app
import co.zaldaza.android.support.call
import co.zaldaza.android.support.follow
import co.zaldaza.android.support.texts
import co.zaldaza.android.support.await
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.rebound
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.showsPhoto
import co.zaldaza.android.support.signIn
import co.zaldaza.android.support.waitToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.fasterxml.jackson.module.kotlin.readValue

@RunWith(RobolectricTestRunner::class)
class MessageTest : StandInTest() {
    /**
     * Reads page 0 of the current session's messages through the app's API client; the two !! make
     * a failed call or an empty body fail the test.
     */
    private fun messages() = call<APIPage<Message>> { getMessage(0, it) }.result!!.content!!

    @Test
    fun aRowReusedForAnotherMessageShowsThatOnesReadStateAndPicture() {
        signIn("01011110001", "resident1")
        val inbox = Robolectric.buildActivity(MessageActivity::class.java).setup().get()
        val read = mapper.readValue<Message>("""{"from":{"nickName":"행복한주민","profileImageURL":"${server.baseUrl}/files/profile.png"},"read":true}""")
        val unread = mapper.readValue<Message>("""{"from":{"nickName":"경비대장"},"read":false}""")
        val row = rebound(MessageRVAdapter(inbox, Page<Message>().apply { items += listOf(read, unread) }), 0, 1) { showsPhoto(it.findViewById(R.id.image)) }
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.readDot).visibility)
        assertEquals(ContextCompat.getColor(inbox, R.color.colorBlack), row.findViewById<TextView>(R.id.name).currentTextColor)
        assertFalse(showsPhoto(row.findViewById(R.id.image)))
    }

    @Test
    fun readAMessageAndReply() {
        signIn("01011110001", "resident1")
        // as a NewMessage push opens it
        val inbox = Robolectric.buildActivity(MessageActivity::class.java, Intent(app, MessageActivity::class.java)).setup().get()
        val list = inbox.findViewById<RecyclerView>(R.id.notiListView)
        // The seeded inbox holds three messages; waiting on the count keeps rows from being read
        // before the load answers.
        await { list.adapter!!.itemCount == 3 }
        settle()
        // The first text in each row is taken as its sender name and compared in list order.
        assertEquals(listOf("경비대장", "관리사무소", "두집살림"), (0..2).map { texts(list.findViewHolderForAdapterPosition(it)!!.itemView)[0] })
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = follow(inbox, MessageDetailActivity::class.java)
        // Opening the detail marks the message read on the server, which is checked through the
        // API rather than on screen.
        await { messages()[0].read }

        detail.findViewById<ViewGroup>(R.id.actionBarRightuttonContainer).getChildAt(0).performClick()
        val form = follow(detail, MessageFormActivity::class.java)
        val send = form.findViewById<ViewGroup>(R.id.actionBarRightuttonContainer).getChildAt(0)
        form.findViewById<EditText>(R.id.edit).setText("네")
        // A one-character reply is refused with a toast, and the form stays open for the second
        // try.
        send.performClick()
        waitToast("내용을 3자이상 적어주세요")
        form.findViewById<EditText>(R.id.edit).setText("감사합니다, 찾아갈게요.")
        send.performClick()
        waitToast("쪽지가 정상정으로 발송되었습니다.")
        assertTrue(form.isFinishing)

        // Signing in as the recipient shows the reply as the first message, still unread.
        signIn("01033330003", "guard123")
        val got = messages()[0]
        assertEquals("감사합니다, 찾아갈게요.", got.text)
        assertEquals("행복한주민", got.from!!.nickName)
        assertFalse(got.read)
    }
}
