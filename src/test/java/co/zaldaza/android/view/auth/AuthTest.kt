/*
 * Covers the screens that list, switch, add and remove a user's apartment authorities, opened from
 * the More tab, and the NoAuth route for a user with none. authList opens AuthListActivity and
 * waits for the signed-in name, and row finds a ListView child by its texts. splashIntent checks
 * that a screen ended by starting SplashActivity with FLAG_ACTIVITY_CLEAR_TASK, and restart
 * follows that start. After each change the stored user is read through me() or the preferences to
 * see the listed and selected authorities.
 */
package co.zaldaza.android.view.auth

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.SSR_ENDPOINT
import co.zaldaza.android.api.APIObject
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.pref
import co.zaldaza.android.model.user.User
import co.zaldaza.android.support.next
import co.zaldaza.android.support.awaitStart
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.answerDialog
import co.zaldaza.android.support.app
import co.zaldaza.android.support.await
import co.zaldaza.android.support.call
import co.zaldaza.android.support.follow
import co.zaldaza.android.support.me
import co.zaldaza.android.support.openTab
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.signIn
import co.zaldaza.android.support.texts
import co.zaldaza.android.support.waitToast
import co.zaldaza.android.view.MainActivity
import co.zaldaza.android.view.SplashActivity
import co.zaldaza.android.view.auth.alt_sign_up.AltSignUpP14WhoFragment
import co.zaldaza.android.view.login.NoAuthActivity
import co.zaldaza.android.view.webhome.WebAppActivity
import co.zaldaza.android.view.webhome.WebAppWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthTest : StandInTest() {

    /** The apartment list as More opens it. */
    private fun authList(): AuthListActivity {
        // On More, the view with id closeAcountBtn is the one that opens the apartment list.
        val (main, more) = openTab("3")
        more!!.requireView().findViewById<View>(R.id.closeAcountBtn).performClick()
        return follow(main, AuthListActivity::class.java).also { list ->
            await { list.findViewById<TextView>(R.id.loginName).text.isNotEmpty() }
            settle()
        }
    }

    /**
     * A ListView has children only for laid-out rows, which is why row waits and settles before
     * searching them.
     */
    private fun rows(list: ListView) = (0 until list.childCount).map { list.getChildAt(it) }
    private fun row(list: ListView, text: String): View {
        // Waits until some row shows the text, then returns the first such row; first throws if it
        // is gone by the second read.
        await { settle(); rows(list).any { text in texts(it) } }
        return rows(list).first { text in texts(it) }
    }

    /** The restart the screens ask for, and where Splash goes from there. */
    private fun restart(from: Activity): Activity {
        // Follows the splash start that splashIntent checked, then waits for that splash to start.
        // Callers read its next start with nextStartedActivity.
        val splash = follow(from, SplashActivity::class.java)
        awaitStart(splash)
        return splash
    }

    private fun splashIntent(from: Activity): Intent {
        // peek leaves the intent queued, so restart can still follow the same start afterwards.
        val intent = shadowOf(from).peekNextStartedActivity()
        assertEquals(SplashActivity::class.java.name, intent.component!!.className)
        // The clear-task flag must be set on the splash start; the test fails if the screen only
        // stacked a splash on top.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        return intent
    }

    @Test
    fun switchApartment() {
        signIn("01044440004", "multi123")
        val list = authList()
        assertEquals("행복마을 1단지 101동 1002호", list.findViewById<TextView>(R.id.loginAuth).text.toString())
        val others = list.findViewById<ListView>(R.id.noLoginAuthList)
        // multi123 has two authorities, and the other list holds only the one not selected.
        assertEquals(1, others.count)
        row(others, "해오름 2단지 201동 501호").findViewById<View>(R.id.noLoginLayout).performClick()
        awaitStart(list)
        assertTrue(splashIntent(list).getBooleanExtra("ignoreAuthList", false))
        // 402 is already stored as selected before the restart is followed.
        assertEquals(402, app.pref.getObj<User>(PrefKeys.me)!!.selectedAuthId)
        assertEquals(MainActivity::class.java.name, shadowOf(restart(list)).nextStartedActivity.component!!.className)

        // an authority removed elsewhere meanwhile: the 400's message
        val again = authList()
        // Deleting 401 straight through the API leaves the list with a stale row. Clicking it must
        // leave the selection at 402.
        call<APIObject<User>> { deleteAuth(401, "multi123", it) }
        row(again.findViewById(R.id.noLoginAuthList), "행복마을 1단지 101동 1002호").findViewById<View>(R.id.noLoginLayout).performClick()
        waitToast("선택할 수 없는 단지입니다")
        assertEquals(402, me().selectedAuthId)
    }

    @Test
    fun addRegisteredHouseThenASearchedOne() {
        signIn("01011110001", "resident1")
        val list = authList()
        list.findViewById<View>(R.id.addAuthLayout).performClick()
        var register = follow(list, AuthRegisterActivity::class.java)
        // top is the last fragment in the register screen's manager that is not detached; pick
        // searches itemRecyclerView in that fragment's view, after settling.
        fun top(): Fragment = register.supportFragmentManager.fragments.last { !it.isDetached }
        fun pick(text: String) {
            val rv = top().requireView().findViewById<RecyclerView>(R.id.itemRecyclerView)
            await { settle(); (0 until rv.childCount).any { text in texts(rv.getChildAt(it)) } }
            (0 until rv.childCount).map { rv.getChildAt(it) }.first { text in texts(it) }.performClick()
            settle()
        }
        pick("101동 1001호")
        // "101동 1001호" is already one of resident1's houses, so it gets only a toast. "102동 1001호"
        // is new and ends the screen with a restart.
        waitToast("이미 추가되어있는 단지입니다.")
        pick("102동 1001호")
        awaitStart(register)
        splashIntent(register)
        // House 121 is listed after 111 and becomes the selected one.
        assertEquals(listOf(111, 121), me().userAuthorities!!.map { it.house!!.id })
        assertEquals(121, me().selectedAuth!!.house!!.id)

        // A fresh AuthRegisterActivity is built directly for the second path: search through the
        // alternative sign-up.
        register = Robolectric.buildActivity(AuthRegisterActivity::class.java).setup().get()
        top().requireView().findViewById<View>(R.id.altSignUpBtn).performClick()
        settle()
        top().requireView().findViewById<EditText>(R.id.searchField).setText("해오름")
        pick("해오름 2단지")
        pick("201")
        pick("502")
        // Picking the complex, the building "201" and the unit "502" must reach
        // AltSignUpP14WhoFragment, whose button reads "완료".
        await { top() is AltSignUpP14WhoFragment }
        val done = top().requireView().findViewById<TextView>(R.id.signUpBtn)
        assertEquals("완료", done.text.toString())
        done.performClick()
        awaitStart(register)
        splashIntent(register)
        // The searched house, 212, is stored with level -2.
        assertEquals(-2, me().userAuthorities!!.single { it.house!!.id == 212 }.level)
    }

    @Test
    fun removeAuthorities() {
        signIn("01044440004", "multi123")
        val list = authList()
        list.findViewById<View>(R.id.settingAuthLayout).performClick()
        var manage = follow(list, AuthManageActivity::class.java)
        fun delete(home: String, passwd: String) {
            row(manage.findViewById(R.id.authTableList), home).findViewById<View>(R.id.deleteBtn).performClick()
            answerDialog(passwd)
        }
        // A wrong password gets a toast and keeps the screen. The right one removes the row,
        // finishes the screen and leaves only authority 401.
        delete("해오름 2단지 201동 501호", "wrongpw")
        waitToast("비밀번호가 틀렸습니다.")
        delete("해오름 2단지 201동 501호", "multi123")
        waitToast("단지가 삭제되었습니다.")
        assertTrue(manage.isFinishing)
        assertEquals(listOf(401), me().userAuthorities!!.map { it.id })

        // the selected one: the app starts over, and with no apartment left Splash says so
        manage = Robolectric.buildActivity(AuthManageActivity::class.java).setup().get()
        settle()
        row(manage.findViewById(R.id.authTableList), "행복마을 1단지 101동 1002호").findViewById<View>(R.id.deleteBtn).performClick()
        answerDialog("multi123")
        awaitStart(manage)
        splashIntent(manage)
        // With no authority left, the restarted splash starts NoAuthActivity.
        assertEquals(NoAuthActivity::class.java.name, shadowOf(restart(manage)).nextStartedActivity.component!!.className)

        app.pref.remove(PrefKeys.me) // no stored user: an empty list
        assertEquals(0, Robolectric.buildActivity(AuthManageActivity::class.java).setup().get().findViewById<ListView>(R.id.authTableList).adapter.count)
    }

    @Test
    fun noApartmentYet() {
        signIn("01055550005", "noauth1")
        // Built with an explicit intent and no action or category, unlike the launcher intent
        // SplashTest uses.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(app, SplashActivity::class.java)).setup().get()
        val noAuth = next(splash, NoAuthActivity::class.java)
        val web = follow(noAuth, WebAppActivity::class.java)
        val view = web.findViewById<WebAppWebView>(R.id.webAppWebView)
        await { shadowOf(view).lastLoadedUrl != null }
        assertTrue(shadowOf(view).lastLoadedUrl, shadowOf(view).lastLoadedUrl.startsWith("$SSR_ENDPOINT/sign-up/pending?"))
        // NoAuthActivity must be finishing once it has started the web page.
        assertTrue(noAuth.isFinishing)
    }
}
