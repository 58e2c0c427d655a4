/*
 * Signs in the resident account before each test and opens tab "3" of MainActivity, whose fragment
 * is kept in more, then drives the account settings against the server. Nickname, phone, password,
 * push and marketing changes are answered through dialogs, switches or a checkbox. They are
 * checked by their toasts and by me(), which reads the user back. Other tests follow links from
 * the screen to web pages, the store, the notice board and the residents list, and open the terms
 * screen for an agreement taken from the API.
 */
package co.zaldaza.android.view.more

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import co.zaldaza.android.R
import co.zaldaza.android.api.APIList
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.api.APIObject
import co.zaldaza.android.api.APIResponse
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.pref
import co.zaldaza.android.model.etc.Agreement
import co.zaldaza.android.model.user.Resident
import co.zaldaza.android.model.user.User
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.await
import co.zaldaza.android.support.awaitAnswers
import co.zaldaza.android.support.rebound
import co.zaldaza.android.support.signIn
import co.zaldaza.android.support.openTab
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.latestDialog
import co.zaldaza.android.support.answerDialog
import co.zaldaza.android.support.waitToast
import co.zaldaza.android.support.me
import co.zaldaza.android.support.app
import co.zaldaza.android.support.call
import co.zaldaza.android.support.follow
import co.zaldaza.android.support.startServer
import co.zaldaza.android.support.texts
import co.zaldaza.android.support.waitUntil
import co.zaldaza.android.util.WebViewActivity
import co.zaldaza.android.view.MainActivity
import co.zaldaza.android.view.board.common.BoardActivity
import co.zaldaza.android.view.login.LoginActivity
import co.zaldaza.server.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MoreTest : StandInTest() {
    private lateinit var main: MainActivity
    private lateinit var more: MoreFragment

    @Before
    fun start() {
        signIn("01011110001", "resident1")
        // openTab returns the main activity and the fragment shown for the tab; the cast requires
        // tab 3 to show a MoreFragment.
        openTab("3").let { main = it.first; more = it.second as MoreFragment }
    }

    /**
     * Clicks without settling, so each test follows up with a toast or dialog wait that lets the
     * click's work finish.
     */
    private fun click(id: Int) = more.requireView().findViewById<View>(id).performClick()

    @Test
    fun nicknameTakenThenChanged() {
        click(R.id.nickNameChangeBtn)
        // The taken nickname is refused while the dialog stays open, so the same dialog takes the
        // second answer.
        answerDialog("관리사무소")
        waitToast("이미 사용중인 닉네임이에요.")
        assertTrue(latestDialog().isShowing)
        answerDialog("새이름")
        waitToast("성공적으로 변경되었습니다")
        assertEquals("새이름", me().nickName)
    }

    @Test
    fun phoneChangeRefusedForANumberInUseRetriedAfterAWrongCodeThenLoginAgain() {
        // Opens the change dialog, enters the number, and waits until the server has sent a code
        // and the code dialog shows, so that sentCode is not null when it is read.
        fun request(phone: String) {
            click(R.id.phoneNumberChangeBtn)
            answerDialog(phone)
            await { server.sentCode(phone) != null && latestDialog().isShowing }
        }
        // A number already used by another account receives a code but is refused only after that
        // code is confirmed.
        request("01022220002")
        answerDialog(server.sentCode("01022220002")!!)
        waitToast("이미 사용 중인 휴대폰번호입니다")

        // For a free number, the wrong code is refused and the same dialog then accepts the right
        // one.
        request("01099990009")
        answerDialog("000000")
        waitToast("인증번호가 일치하지 않거나 시간이 흘러 무효화 되었습니다")
        answerDialog(server.sentCode("01099990009")!!)
        waitToast("성공적으로 변경되었습니다. 다시 로그인해주세요")
        // A changed phone logs the user out: the token and the saved user are cleared, and the
        // login screen starts with CLEAR_TASK, so no earlier screen stays below it.
        assertNull(app.pref.getString(PrefKeys.accessToken, null))
        assertNull(app.pref.getString(PrefKeys.me, null))
        val next = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The password did not change, so the new number signs in with the old password.
        signIn("01099990009", "resident1")
    }

    @Test
    fun passwordAndPush() {
        click(R.id.passwordChangeBtn)
        answerDialog("short")
        // A five-character password is below the six-character minimum that the toast states, so
        // nothing is changed.
        waitToast("암호는 6자 이상 20자 이하여야합니다")
        click(R.id.passwordChangeBtn)
        answerDialog("newpass1")
        waitToast("성공적으로 변경되었습니다.")
        signIn("01011110001", "newpass1")

        val push = more.requireView().findViewById<SwitchCompat>(R.id.pushCheckBox)
        // The switch is set from the loaded user, so the test waits for it before it toggles the
        // switch.
        await { push.isChecked }
        push.performClick()
        waitToast("알림을 제거하셨습니다.")
        assertFalse(me().pushNotification)

        // the answer comes when the user has left the screen
        push.performClick()
        // The fragment is removed before the answer arrives; awaitAnswers then lets the request
        // finish, and the server must still record push as on.
        more.parentFragmentManager.beginTransaction().remove(more).commitNow()
        awaitAnswers()
        assertTrue(me().pushNotification)
    }

    @Test
    fun pagesOpenFromMore() {
        click(R.id.termsBtn)
        // The terms button starts a page whose url is passed in the intent's extras.
        assertEquals("https://www.app-site.example/terms/service", shadowOf(main).nextStartedActivity.getStringExtra("url"))
        click(R.id.privacyBtn)
        follow(main, WebViewActivity::class.java)
        // The version label shows the version name and, in brackets, a number.
        assertTrue(more.requireView().findViewById<TextView>(R.id.appVersionBtn).text.matches(Regex("현재 버전 .+ \\(\\d+\\)")))
        click(R.id.appVersionBtn)
        // The version button opens the app's store page by its package name.
        assertEquals("market://details?id=co.zaldaza.android", shadowOf(main).nextStartedActivity.dataString)
        click(R.id.noticeBtn)
        // The notice button opens the board with id 1.
        assertEquals(1, follow(main, BoardActivity::class.java).boardId)

        click(R.id.viewHouseBtn)
        val residents = follow(main, ResidentsActivity::class.java)
        await { texts(residents.findViewById(R.id.residentLayout)).contains("김가족") }
        assertTrue(texts(residents.findViewById(R.id.residentLayout)).containsAll(listOf("김주민", "01012340000")))
        // a row reused for one not signed up shows that
        val row = rebound(ResidentItemAdapter(residents, listOf(Resident().apply { registration = true }, Resident())), 0, 1)
        assertEquals("미가입", row.findViewById<TextView>(R.id.residentCheckText).text)
        assertNull(row.findViewById<ImageView>(R.id.residentCheckImg).drawable)
    }

    @Test
    fun marketingConsentAndAnAgreement() {
        click(R.id.marketingBtn)
        val terms = follow(main, MarketingTermsActivity::class.java)
        val box = terms.findViewById<CheckBox>(R.id.marketingCheckBox)
        // Consent is on at first for this user, so one click withdraws it.
        assertTrue(box.isChecked)
        box.performClick()
        waitToast("마케팅 수신 정보 동의가 변경되었습니다")
        assertFalse(me().marketingAgreement)

        // nothing in the app opens an agreement yet: the screen gets one as getAgreement gives it
        val location = call<APIList<Agreement>> { getAgreement(it) }.result!!.content.first { it.agreementId == 4 }
        val page = Robolectric.buildActivity(MarketingTermsActivity::class.java,
            Intent(app, MarketingTermsActivity::class.java).putExtra("agreement", location)).setup().get()
        assertEquals("위치기반 서비스 이용약관", page.findViewById<TextView>(R.id.actionBarTitle).text)
        page.findViewById<CheckBox>(R.id.marketingCheckBox).performClick()
        waitToast("변경되었습니다")
        // After the click the API reports that agreement as agreed, so the checkbox sends its
        // change for the agreement it was given.
        assertTrue(call<APIList<Agreement>> { getAgreement(it) }.result!!.content.first { it.agreementId == 4 }.agreed!!)
    }
}
