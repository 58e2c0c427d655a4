/*
 * Tests account resignation from ResignActivity, whose button turns on only after the confirmation
 * box is ticked and then asks for the password in a dialog. A resident first gives a wrong
 * password, then the right one, and ends on the onboarding web page with the old session refused
 * by the server. A manager is refused and keeps a working session. Results are read from the
 * message text of the latest dialog.
 */
package co.zaldaza.android.view.more

import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.await
import co.zaldaza.android.support.signIn
import co.zaldaza.android.support.openTab
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.latestDialog
import co.zaldaza.android.support.answerDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import co.zaldaza.android.R
import co.zaldaza.android.api.APIObject
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.pref
import co.zaldaza.android.model.user.User
import co.zaldaza.android.support.app
import co.zaldaza.android.support.call
import co.zaldaza.android.support.follow
import co.zaldaza.android.view.webhome.WebAppActivity
import co.zaldaza.android.view.webhome.WebAppURLType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResignTest : StandInTest() {
    /**
     * Reads the standard message view of the latest dialog; when that view is missing, ?. gives
     * null and toString() turns it into the text "null".
     */
    private fun message() = latestDialog().findViewById<TextView>(android.R.id.message)?.text.toString()

    /**
     * Checks that the button stays off until the box is ticked, then clicks it to open the
     * password dialog.
     */
    private fun confirmAndAsk(resign: ResignActivity) {
        val button = resign.findViewById<View>(R.id.resignBtn)
        assertFalse(button.isEnabled)
        resign.findViewById<CheckBox>(R.id.checkboxView).performClick()
        assertTrue(button.isEnabled)
        button.performClick()
    }

    @Test
    fun wrongPasswordThenResignedToOnboarding() {
        signIn("01011110001", "resident1")
        val (main, more) = openTab("3")
        more!!.requireView().findViewById<View>(R.id.resignAcountBtn).performClick()
        val resign = follow(main, ResignActivity::class.java)
        confirmAndAsk(resign)
        answerDialog("wrongpass")
        // The wrong password is reported in the dialog's message, and the flow then accepts
        // another answer.
        await { message() == "비밀번호가 일치하지 않습니다." }
        answerDialog("resident1")
        await { message().endsWith("탈퇴가 완료되었습니다. ") }
        // Resigning sets onboarding back to "false" before the user confirms the dialog.
        assertEquals("false", app.pref.getString(PrefKeys.passOnboarding))
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        val next = shadowOf(resign).nextStartedActivity
        assertEquals(WebAppActivity::class.java.name, next.component!!.className)
        assertEquals(WebAppURLType.Onboarding, next.getSerializableExtra("webAppURLType"))
        // The old session no longer works, so asking for the current user gets 401.
        assertEquals(401, call<APIObject<User>> { userMe(it) }.statusCode)
    }

    @Test
    fun managerCannotResign() {
        signIn("01022220002", "manager1")
        // Built directly, without going through the More tab.
        val resign = Robolectric.buildActivity(ResignActivity::class.java, Intent(app, ResignActivity::class.java)).setup().get()
        confirmAndAsk(resign)
        answerDialog("manager1")
        await { message().startsWith("해당 계정은 탈퇴 처리가 불가능합니다.") }
        // A 200 shows that the manager's session still works after the refusal.
        assertEquals(200, call<APIObject<User>> { userMe(it) }.statusCode)
    }
}
