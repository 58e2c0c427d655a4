/*
 * Exercises the password reset screen, reached from the login screen's reset button, and the
 * hidden environment switch that can be opened from it. Each test opens a fresh screen through
 * open(), which stores it in reset. type() and click() act on that screen, and click() settles
 * after each click so that posted work and requests run before the next check. The first test
 * walks the refusals in order: an unknown phone, a wrong code, a reset before confirmation, and
 * then the right code and a new password that signs in.
 */
package co.zaldaza.android.view.login

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import co.zaldaza.android.API_ENDPOINT
import co.zaldaza.android.R
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.pref
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.app
import co.zaldaza.android.support.await
import co.zaldaza.android.support.follow
import co.zaldaza.android.support.latestDialog
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.signIn
import co.zaldaza.android.support.waitToast
import co.zaldaza.android.util.ChangeEnvActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResetPasswordTest : StandInTest() {
    /**
     * Set only by open(), so every helper below needs open() to be called first.
     */
    private lateinit var reset: ResetPasswordActivity

    private fun open() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.resetPasswordBtn).performClick()
        reset = follow(login, ResetPasswordActivity::class.java)
    }
    private fun type(id: Int, text: String) = reset.findViewById<EditText>(id).setText(text)
    /**
     * Settling after each click lets the request and its toast finish before the test waits on a
     * message.
     */
    private fun click(id: Int) { reset.findViewById<View>(id).performClick(); settle() }

    @Test
    fun unknownPhoneWrongCodeThenNewPasswordLogsIn() {
        open()
        type(R.id.phoneField, "01099990009")
        click(R.id.codeRequestBtn)
        waitToast("등록되지 않은 번호입니다. 회원가입을 진행해주세요")

        val phone = "01011110001"
        type(R.id.phoneField, phone)
        click(R.id.codeRequestBtn)
        waitToast("곧 문자메세지로 인증번호가 도착합니다. 6자리의 숫자를 입력해주세요.") // the app has the answer, not only the server
        type(R.id.codeField, "000000")
        click(R.id.confirmBtn)
        waitToast("잘못된 인증번호입니다")
        type(R.id.passwdField, "renewed1")
        click(R.id.resetBtn)
        waitToast("휴대폰번호인증을 먼저 진행해야합니다")

        // This is the code the server recorded as sent to this phone, so the confirmation uses the
        // real code rather than a guessed one.
        type(R.id.codeField, server.sentCode(phone)!!)
        click(R.id.confirmBtn)
        waitToast("성공적으로 인증되었습니다")
        click(R.id.resetBtn)
        waitToast("성공적으로 변경되었습니다")
        // A successful reset closes the screen, and the new password must then sign in.
        assertTrue(reset.isFinishing)
        signIn(phone, "renewed1")
    }

    @Test
    fun environmentSwitchIsSavedAndLoadedAtTheNextStart() {
        // The server's own address is kept before the endpoint is pointed elsewhere, so that it
        // can be typed into the dialog later.
        val standIn = server.baseUrl
        // An address other than the server's is saved and loaded, so the final sign-in only works
        // if the environment switch really replaced it.
        app.pref.put(PrefKeys.APIEndpoint, "http://127.0.0.1:9")
        app.loadEndpoints()
        open()
        type(R.id.phoneField, "07")
        type(R.id.codeField, "06")
        // The long click is made with these two values in the fields, and follow() below expects
        // it to start ChangeEnvActivity.
        reset.findViewById<View>(R.id.hiddenGestureTextView).performLongClick()
        val env = follow(reset, ChangeEnvActivity::class.java)
        env.findViewById<View>(R.id.localBtn).performClick()
        settle()
        val dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.apiEdit)!!.setText(standIn)
        dialog.findViewById<EditText>(R.id.ssrEdit)!!.setText("http://127.0.0.1:3000")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(Activity.RESULT_OK, shadowOf(env).resultCode)
        // Robolectric does not hand an activity's result to its caller by itself, so receiveResult
        // delivers it; the reset screen finishes on receiving it.
        shadowOf(reset).receiveResult(env.intent, shadowOf(env).resultCode, shadowOf(env).resultIntent)
        assertTrue(reset.isFinishing)

        // the next start reads what was saved
        API_ENDPOINT = "http://127.0.0.1:9"
        // The global is reset first, so the value checked next must come from the saved
        // preferences and not from what the switch left in memory.
        app.loadEndpoints()
        assertEquals(standIn, API_ENDPOINT)
        // Only the SSR address was typed, yet the saved patrol endpoint is port 3001 on the same
        // host, so it is derived from the SSR address.
        assertEquals("http://127.0.0.1:3001", app.pref.getString(PrefKeys.patrolEndpoint, null))
        signIn("01011110001", "resident1")
    }
}
