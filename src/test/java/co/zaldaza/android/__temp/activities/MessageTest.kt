package co.zaldaza.android.__temp.activities

import android.content.Intent
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.api.APIPage
import co.zaldaza.android.model.msg.Message
import co.zaldaza.android.support.app
import co.zaldaza.android.support.call
import co.zaldaza.android.support.follow
import co.zaldaza.android.support.texts
import co.zaldaza.android.support.await
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.signIn
import co.zaldaza.android.support.waitToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageTest : StandInTest() {
    private fun messages() = call<APIPage<Message>> { getMessage(0, it) }.result!!.content!!

    @Test
    fun readAMessageAndReply() {
        signIn("01011110001", "resident1")
        // as a NewMessage push opens it
        val inbox = Robolectric.buildActivity(MessageActivity::class.java, Intent(app, MessageActivity::class.java)).setup().get()
        val list = inbox.findViewById<RecyclerView>(R.id.notiListView)
        await { list.adapter!!.itemCount == 3 }
        settle()
        assertEquals(listOf("경비대장", "관리사무소", "두집살림"), (0..2).map { texts(list.findViewHolderForAdapterPosition(it)!!.itemView)[0] })
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = follow(inbox, MessageDetailActivity::class.java)
        await { messages()[0].read }

        detail.findViewById<ViewGroup>(R.id.actionBarRightuttonContainer).getChildAt(0).performClick()
        val form = follow(detail, MessageFormActivity::class.java)
        val send = form.findViewById<ViewGroup>(R.id.actionBarRightuttonContainer).getChildAt(0)
        form.findViewById<EditText>(R.id.edit).setText("네")
        send.performClick()
        waitToast("내용을 3자이상 적어주세요")
        form.findViewById<EditText>(R.id.edit).setText("감사합니다, 찾아갈게요.")
        send.performClick()
        waitToast("쪽지가 정상정으로 발송되었습니다.")
        assertTrue(form.isFinishing)

        signIn("01033330003", "guard123")
        val got = messages()[0]
        assertEquals("감사합니다, 찾아갈게요.", got.text)
        assertEquals("행복한주민", got.from!!.nickName)
        assertFalse(got.read)
    }
}
