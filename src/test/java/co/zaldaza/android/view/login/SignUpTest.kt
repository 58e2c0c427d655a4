/*
 * Walks sign-up from the login screen through the terms, phone confirmation, house choice,
 * personal details and final confirmation, then signs in as the new user and checks what the
 * server recorded. SignUpActivity hosts each step as a fragment. top() takes the last fragment
 * that is not detached, step() waits until that fragment has the expected type, and click(),
 * type() and row() act on its view, settling after actions. Two paths are covered: a phone the
 * server already lists houses for, and one with none, which searches for an apartment and then
 * picks the block, the house and the relation. A third test opens the environment switch by a
 * touch gesture on the terms step.
 */
package co.zaldaza.android.view.login

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.API_ENDPOINT
import co.zaldaza.android.PATROL_ENDPOINT
import co.zaldaza.android.R
import co.zaldaza.android.SSR_ENDPOINT
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.pref
import co.zaldaza.android.support.app
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.await
import co.zaldaza.android.support.latestDialog
import co.zaldaza.android.support.me
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.signIn
import co.zaldaza.android.support.texts
import co.zaldaza.android.support.waitToast
import co.zaldaza.android.support.follow
import co.zaldaza.android.view.auth.alt_sign_up.AltSignUpP11AptSearchFragment
import co.zaldaza.android.view.auth.alt_sign_up.AltSignUpP12BlockFragment
import co.zaldaza.android.view.auth.alt_sign_up.AltSignUpP13HouseFragment
import co.zaldaza.android.view.auth.alt_sign_up.AltSignUpP14WhoFragment
import co.zaldaza.android.view.auth.sign_up.SignUpNP3HouseFragment
import co.zaldaza.android.view.auth.sign_up.SignUpNP4InfoFragment
import co.zaldaza.android.view.auth.sign_up.SignUpNp5AlertActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SignUpTest : StandInTest() {
    /**
     * Set by confirmPhone, or directly in the gesture test; every helper reads its fragments from
     * it.
     */
    private lateinit var signUp: SignUpActivity

    /**
     * last { } throws when every fragment is detached or none is added, so the helpers only work
     * once the activity shows a step.
     */
    private fun top(): Fragment = signUp.supportFragmentManager.fragments.last { !it.isDetached }
    /**
     * Waits until the top fragment has the type, settles so that its view and pending work are
     * done, and then casts it.
     */
    private fun <T : Fragment> step(type: Class<T>): T { await { type.isInstance(top()) }; settle(); return type.cast(top())!! }
    private fun click(id: Int) { top().requireView().findViewById<View>(id).performClick(); settle() }
    private fun type(id: Int, text: String) = top().requireView().findViewById<EditText>(id).setText(text)
    /**
     * Clicks the first attached row whose texts include the given text; only children that are
     * laid out are searched, so the row must be on screen.
     */
    private fun row(text: String) {
        val list = top().requireView().findViewById<RecyclerView>(R.id.itemRecyclerView)
        // Settling inside the wait lets a list that is filled by a request bind its rows between
        // checks.
        await { settle(); (0 until list.childCount).any { text in texts(list.getChildAt(it)) } }
        (0 until list.childCount).map { list.getChildAt(it) }.first { text in texts(it) }.performClick()
        settle()
    }

    /** From the login screen through the terms to a confirmed phone. */
    private fun confirmPhone(phone: String) {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.signUpBtn).performClick()
        signUp = follow(login, SignUpActivity::class.java)
        // The first click on next comes before the terms are agreed, so the refusal toast must
        // appear; selectBtn is then clicked and next is tried again.
        click(R.id.nextBtn)
        waitToast("약관에 동의하여야 서비스를 이용하실 수 있습니다")
        click(R.id.selectBtn)
        click(R.id.nextBtn)
        type(R.id.phoneField, phone)
        click(R.id.codeRequestBtn)
        waitToast("곧 문자메세지로 인증번호가 도착합니다. 6자리의 숫자를 입력해주세요.") // the app has the answer, not only the server
        // A wrong code is tried first, and the right code is then read from what the server sent.
        type(R.id.codeField, "000000")
        click(R.id.confirmBtn)
        waitToast("인증번호가 일치하지 않습니다.")
        type(R.id.codeField, server.sentCode(phone)!!)
        click(R.id.confirmBtn)
    }

    /**
     * Fills the details step, giving the password twice, and submits it; a second call after a
     * refusal overwrites the same fields.
     */
    private fun info(realName: String, nickName: String, passwd: String) {
        type(R.id.realNameField, realName)
        type(R.id.nickNameField, nickName)
        type(R.id.passwdField, passwd)
        type(R.id.passwdConfirmField, passwd)
        click(R.id.signUpBtn)
    }

    @Test
    fun registeredHouseThenLogin() {
        confirmPhone("01077770007")
        step(SignUpNP3HouseFragment::class.java)
        // For this phone the server lists houses, and both expected labels must appear on the
        // house step before one of them is chosen.
        assertTrue(texts(top().requireView()).containsAll(listOf("101동 1003호", "201동 502호")))
        row("101동 1003호")
        step(SignUpNP4InfoFragment::class.java)
        // The first nickname is already taken, so the step stays open and the same fields are
        // filled again with another nickname.
        info("김미가입", "관리사무소", "newbie77")
        waitToast("이미 사용중인 별명입니다.")
        info("김미가입", "새주민", "newbie77")
        waitToast("성공적으로 가입되었습니다🎉")
        assertTrue(signUp.isFinishing)

        signIn("01077770007", "newbie77")
        // single() requires exactly one authority, so sign-up must have created just one, for the
        // house that was chosen.
        val auth = me().userAuthorities!!.single()
        assertEquals(113, auth.house!!.id)
        assertEquals(1, auth.level)
        assertTrue(me().marketingAgreement)
    }

    @Test
    fun noHouseSearchesTheApartmentEditsTheHouseThenLogin() {
        confirmPhone("01088880008")
        // With no house listed for this phone a dialog appears, and its positive button leads on
        // to the apartment search.
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        step(AltSignUpP11AptSearchFragment::class.java)
        type(R.id.searchField, "행복")
        row("행복마을 상가")
        // Choosing this result only opens a dialog and leaves the search step in place; after it
        // is dismissed, the other result is chosen.
        assertEquals("곧 가능하도록 준비중입니다", texts(latestDialog().window!!.decorView).first())
        latestDialog().dismiss()
        row("행복마을 1단지")
        step(AltSignUpP12BlockFragment::class.java)
        row("102")
        step(AltSignUpP13HouseFragment::class.java)
        row("1001")
        step(AltSignUpP14WhoFragment::class.java)
        // Two relation buttons are clicked, and both must still be checked when the flow comes
        // back to this step later.
        click(R.id.first)
        click(R.id.fourth)
        click(R.id.signUpBtn)
        step(SignUpNP4InfoFragment::class.java)
        info("김검색", "검색주민", "search88")

        // the confirmation goes back to the name (705), then to the block (706), keeping what was typed
        fun confirm(button: Int, house: String = "102동 1001호") {
            // Each pass expects a new SignUpNp5AlertActivity, checks the name, apartment and house
            // it shows, clicks one button and hands the result back to the sign-up screen.
            val alert = follow(signUp, SignUpNp5AlertActivity::class.java)
            assertEquals(listOf("김검색", "행복마을 1단지", house),
                listOf(R.id.nameTextView, R.id.houseTextView, R.id.blocksHousesTextView).map { alert.findViewById<TextView>(it).text.toString() })
            alert.findViewById<View>(button).performClick()
            // Robolectric does not deliver the result by itself, so the confirmation's result code
            // and intent are passed to the sign-up screen here.
            shadowOf(signUp).receiveResult(alert.intent, shadowOf(alert).resultCode, shadowOf(alert).resultIntent)
            settle()
        }
        confirm(R.id.editNameBtn)
        // Editing the name returns to the details step with the focus in the name field.
        assertTrue(top().requireView().findViewById<EditText>(R.id.realNameField).hasFocus())
        click(R.id.signUpBtn)
        confirm(R.id.editDongHoBtn)
        // Editing the block and house returns to the block step, and the relation and nickname
        // chosen earlier are kept as the flow passes through again.
        step(AltSignUpP12BlockFragment::class.java)
        row("101")
        step(AltSignUpP13HouseFragment::class.java)
        row("1002")
        step(AltSignUpP14WhoFragment::class.java)
        assertTrue(top().requireView().findViewById<RadioButton>(R.id.first).isChecked)
        assertTrue(top().requireView().findViewById<RadioButton>(R.id.fourth).isChecked)
        click(R.id.signUpBtn)
        step(SignUpNP4InfoFragment::class.java)
        assertEquals("검색주민", top().requireView().findViewById<EditText>(R.id.nickNameField).text.toString())
        click(R.id.signUpBtn)
        // Submitting again shows the new house in the confirmation, and its ok button completes
        // the sign-up.
        confirm(R.id.okBtn, "101동 1002호")
        waitToast("성공적으로 가입되었습니다🎉")

        signIn("01088880008", "search88")
        val auth = me().userAuthorities!!.single()
        // The house id follows the second choice, block 101 and house 1002, not the first one.
        assertEquals(112, auth.house!!.id)
        assertEquals(-2, auth.level)
        assertTrue(me().marketingAgreement)
    }

    @Test
    fun termsGestureSwitchesTheEnvironment() {
        val standIn = server.baseUrl
        app.pref.put(PrefKeys.APIEndpoint, "http://127.0.0.1:9")
        app.loadEndpoints()
        signUp = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        val view = top().requireView().findViewById<View>(R.id.hiddenGestureView)
        // Sends one gesture, with a down at the first x, moves at the middle ones and an up at the
        // last, all at y 10 and 10 ms apart after a shared down time. Two values make a tap with
        // no move.
        fun touch(vararg xs: Float) {
            val t = SystemClock.uptimeMillis()
            xs.forEachIndexed { i, x ->
                val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; xs.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
                // MotionEvent.obtain takes the down time, event time, action, x, y and meta state;
                // each event of one gesture shares the down time t.
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10L, action, x, 10f, 0))
            }
        }
        // A left swipe, a right swipe and then five taps on the hidden view are the sequence that
        // opens the environment dialog.
        touch(400f, 300f, 200f, 100f, 50f) // left
        touch(50f, 100f, 200f, 300f, 400f) // right
        repeat(5) { touch(100f, 100f) }
        settle()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick() // DEV: an address of one's own
        settle()
        latestDialog().findViewById<EditText>(R.id.apiEdit)!!.setText(standIn)
        latestDialog().findViewById<EditText>(R.id.ssrEdit)!!.setText("http://127.0.0.1:3000")
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        // Saving the addresses closes the sign-up screen.
        assertTrue(signUp.isFinishing)

        // Both globals are reset before loading, so the values checked next come from the saved
        // preferences.
        API_ENDPOINT = "http://127.0.0.1:9"
        PATROL_ENDPOINT = "http://127.0.0.1:9"
        app.loadEndpoints()
        assertEquals(standIn, API_ENDPOINT)
        assertEquals("http://127.0.0.1:3000", SSR_ENDPOINT)
        assertEquals("http://127.0.0.1:3001", PATROL_ENDPOINT) // the patrol page's host follows the SSR address
        signIn("01011110001", "resident1")
    }
}
