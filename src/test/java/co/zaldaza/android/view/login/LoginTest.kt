/*
 * Drives the login screen under Robolectric against the server that StandInTest provides. It
 * checks a refused password, a resident login and a second account's login, the links off the
 * screen, and the sign-up completion that the onboarding web page posts. Each attempt builds a
 * fresh LoginActivity through login(), so a refused attempt and a later accepted one run on
 * separate instances. Outcomes are read from toasts, from the activity each screen started next,
 * and from the values the app saved in its preferences.
 */
package co.zaldaza.android.view.login

import android.content.Intent
import android.view.View
import android.widget.EditText
import co.zaldaza.android.R
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.pref
import co.zaldaza.android.support.next
import co.zaldaza.android.support.awaitStart
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.app
import co.zaldaza.android.support.follow
import co.zaldaza.android.support.waitToast
import co.zaldaza.android.view.MainActivity
import co.zaldaza.android.view.SplashActivity
import co.zaldaza.android.view.webhome.WebAppActivity
import co.zaldaza.android.view.webhome.WebAppURLType
import co.zaldaza.android.view.webhome.WebAppWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest : StandInTest() {

    /**
     * Builds a new LoginActivity and moves it to the resumed state, then fills both fields before
     * the click so the click sees both values. The activity is returned so the caller can inspect
     * what it started.
     */
    private fun login(phone: String, password: String): LoginActivity {
        val screen = Robolectric.buildActivity(LoginActivity::class.java, Intent(app, LoginActivity::class.java)).setup().get()
        screen.findViewById<EditText>(R.id.phoneField).setText(phone)
        screen.findViewById<EditText>(R.id.passwordField).setText(password)
        screen.findViewById<View>(R.id.loginBtn).performClick()
        return screen
    }

    @Test
    fun wrongPasswordIsRefusedWithTheServersMessageThenTheRightOneOpensMain() {
        val refused = login("01011110001", "wrong")
        waitToast("휴대폰번호 또는 비밀번호가 일치하지 않습니다")
        // A refused login must start nothing, so the shadow's queue of started activities is still
        // empty.
        assertEquals(null, shadowOf(refused).nextStartedActivity)

        val screen = login("01011110001", "resident1")
        next(screen, MainActivity::class.java)
        // The test sets neither preference, so the token and the onboarding flag must have been
        // written by the successful login.
        assertNotNull(app.pref.getString(PrefKeys.accessToken, null))
        assertEquals("true", app.pref.getString(PrefKeys.passOnboarding, null))

        val guard = login("01033330003", "guard123")
        // This account starts SplashActivity instead of MainActivity; awaitStart waits for that
        // start before the intent is read.
        awaitStart(guard)
        assertEquals(SplashActivity::class.java.name, shadowOf(guard).nextStartedActivity.component!!.className)
    }

    @Test
    fun linksToSignUpAndPasswordReset() {
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.signUpBtn).performClick()
        follow(screen, SignUpActivity::class.java)
        screen.findViewById<View>(R.id.resetPasswordBtn).performClick()
        follow(screen, ResetPasswordActivity::class.java)
    }

    @Test
    fun theOnboardingPagesSignUpCompletedLogsTheNewUserIn() {
        val web = Robolectric.buildActivity(WebAppActivity::class.java,
            Intent(app, WebAppActivity::class.java).putExtra("webAppURLType", WebAppURLType.Onboarding)).setup().get()
        // The web view's bridge object is looked up by the name it was registered under and called
        // directly, as the page's script would call it.
        val bridge = shadowOf(web.findViewById<WebAppWebView>(R.id.webAppWebView))
            .getJavascriptInterface("jalsaldaInterface") as WebAppWebView.HomeWebViewBridge
        // The event's JSON carries the new user's id and password, and the app logs in with them,
        // ending on the main screen with onboarding marked passed.
        bridge.postMessage("1", "OnEvent", "SignUpCompleted", """{"id":"01011110001","password":"resident1"}""")
        next(web, MainActivity::class.java)
        assertEquals("true", app.pref.getString(PrefKeys.passOnboarding, null))
    }
}
