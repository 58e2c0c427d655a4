/*
 * Starts MainActivity directly and works its BottomNavigationView to check what each tab shows,
 * which tabs refuse a user, the marketing consent dialog, the double back press and both logout
 * paths. The tab extension selects an item and reads the fragment two levels down the primary
 * navigation fragments, so every tab assertion goes through the same lookup; selected reads back
 * the item the bar kept. Each test signs in first, and signIn is called again mid-test whenever
 * another user needs a freshly built MainActivity.
 */
package co.zaldaza.android.view

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.Fragment
import co.zaldaza.android.R
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.pref
import co.zaldaza.android.model.user.User
import co.zaldaza.android.support.next
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.app
import co.zaldaza.android.support.await
import co.zaldaza.android.support.follow
import co.zaldaza.android.support.latestDialog
import co.zaldaza.android.support.me
import co.zaldaza.android.support.openTab
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.signIn
import co.zaldaza.android.support.texts
import co.zaldaza.android.support.waitToast
import co.zaldaza.android.view.bill.BillingNewFragment
import co.zaldaza.android.view.board.BoardContainerFragment
import co.zaldaza.android.view.home.web.HomeWebFragment
import co.zaldaza.android.view.home.web.HomeWebView
import co.zaldaza.android.view.login.LoginActivity
import co.zaldaza.android.view.more.JalBottomSheet
import co.zaldaza.android.view.more.MoreFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity as SplashActivity and LoginActivity start it: the bottom tabs, their guards, consent, back, logout. */
@RunWith(RobolectricTestRunner::class)
class MainShellTest : StandInTest() {

    /**
     * setup takes the activity through create, start and resume, and settle is called before it is
     * returned, so callers do not call it themselves.
     */
    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get().also { settle() }

    /**
     * The fragment is read only after settle, from the primary navigation fragment's own primary
     * navigation child; null comes back if either level has none.
     */
    private fun MainActivity.tab(id: Int): Fragment? {
        findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = id
        settle()
        return supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.primaryNavigationFragment
    }

    /**
     * Differs from the id last asked for when a tab guard refused the selection, which is what the
     * guard tests compare.
     */
    private fun MainActivity.selected() = findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId

    @Test
    fun tabsKeepTheirFragments() {
        signIn("01011110001", "resident1")
        val main = main()
        val home = main.tab(R.id.navigation_home)
        assertTrue(home is HomeWebFragment)
        val board = main.tab(R.id.navigation_board)
        assertTrue(board is BoardContainerFragment)
        assertTrue(main.tab(R.id.navigation_bill) is BillingNewFragment)
        assertTrue(main.tab(R.id.navigation_more) is MoreFragment)
        // assertSame demands the very same instances after switching away and back, for the board
        // and home tabs.
        assertSame(board, main.tab(R.id.navigation_board))
        assertSame(home, main.tab(R.id.navigation_home))
        // openTab("1") must leave the board item selected. The other tests use "2" for bills and
        // "3" for More.
        assertEquals(R.id.navigation_board, openTab("1").first.selected())
    }

    @Test
    fun tabGuardsKeepHomeForAnUncertifiedUserAndBillsForResidentsOnly() {
        signIn("01066660006", "uncert1")
        // The controller is kept, not just the activity, so that the screen can be recreated
        // further down.
        val screen = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().also { settle() }
        val uncertified = screen.get()
        // The board tab is refused for this user: home stays selected and exactly one
        // JalBottomSheet is added, which single() below requires.
        uncertified.tab(R.id.navigation_board)
        assertEquals(R.id.navigation_home, uncertified.selected())
        val sheet = uncertified.supportFragmentManager.fragments.filterIsInstance<JalBottomSheet>().single()
        screen.recreate() // turned: the screen comes back with the sheet as it was
        settle()
        // Only the sheet's title is compared, before and after recreate, among the fragments of
        // the new activity.
        assertEquals(sheet.title, screen.get().supportFragmentManager.fragments.filterIsInstance<JalBottomSheet>().single().title)

        signIn("01022220002", "manager1")
        val manager = main()
        // For manager1 the bill tab is refused with a toast, and the bar falls back to home.
        manager.tab(R.id.navigation_bill)
        waitToast("관리자는 이용하실 수 없습니다.")
        assertEquals(R.id.navigation_home, manager.selected())
    }

    @Test
    fun marketingConsentIsAskedOnceAndSent() {
        signIn("01011110001", "resident1")
        val pref = AppPref(app)
        // Both marketing flags on the stored user are cleared before the activity is built, so its
        // start-up finds a user not yet asked.
        pref.putObj(PrefKeys.me, pref.getObj<User>(PrefKeys.me)!!.apply { marketingRequested = false; marketingAgreement = false })
        main()
        assertTrue(texts(latestDialog().window!!.decorView).contains("마케팅 정보 수신동의"))
        // The positive button is the agreement. After the toast, the wait lasts until
        // marketingRequested is stored, and only then is marketingAgreement read through me().
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitToast("마케팅 정보 수신에 동의하셨습니다.")
        await { pref.getObj<User>(PrefKeys.me)!!.marketingRequested }
        assertTrue(me().marketingAgreement)
    }

    @Test
    fun backTwiceOnHomeLeaves() {
        signIn("01011110001", "resident1")
        val main = main()
        val page = shadowOf(main.findViewById<WebView>(R.id.homeWebView))
        // Each press is followed by a JavaScript evaluation on the home page. Answering its
        // callback with an empty JSON string leaves the press to the activity.
        fun back() {
            main.onBackPressed()
            settle()
            page.lastEvaluatedJavascriptCallback.onReceiveValue("\"\"") // the page does not take the back press
        }
        // The first press only warns and keeps the activity open; the second press finishes it.
        back()
        waitToast("한번 더 누르시면, 앱이 종료됩니다.")
        assertFalse(main.isFinishing)
        back()
        assertTrue(main.isFinishing)
    }

    @Test
    fun logoutClearsTheSessionAndOpensLogin() {
        signIn("01011110001", "resident1")
        val (main, more) = openTab("3")
        // Logout from More must clear both the access token and the stored user, then open
        // LoginActivity from main.
        more!!.requireView().findViewById<View>(R.id.logoutBtn).performClick()
        waitToast("로그아웃되었습니다")
        assertNull(app.pref.getString(PrefKeys.accessToken, null))
        assertNull(app.pref.getString(PrefKeys.me, null))
        follow(main, LoginActivity::class.java)

        signIn("01011110001", "resident1") // the home page's Logout bridge message does the same
        val home = main()
        // The bridge is fetched by the name it was registered under on the home WebView, and
        // called as page script would call it: an OnEvent Logout message with an empty JSON
        // payload.
        val bridge = shadowOf(home.findViewById<WebView>(R.id.homeWebView)).getJavascriptInterface("jalsaldaInterface") as HomeWebView.HomeWebViewBridge
        bridge.postMessage("1", "OnEvent", "Logout", "{}")
        next(home, LoginActivity::class.java)
        assertNull(app.pref.getString(PrefKeys.accessToken, null))
        assertNull(app.pref.getString(PrefKeys.me, null))
    }
}
