/*
 * Signs in a restricted account and checks where the app sends it. The bottom sheet's second
 * button dials a number that depends on the case, and the More tab hides the nickname change. The
 * sheet is opened once by choosing tab 1 and once by a command posted through the home web view's
 * script bridge.
 */
package co.zaldaza.android.view.more

import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.signIn
import co.zaldaza.android.support.openTab
import co.zaldaza.android.support.settle
import android.content.Intent
import android.view.View
import android.webkit.WebView
import co.zaldaza.android.R
import co.zaldaza.android.view.home.web.HomeWebFragment
import co.zaldaza.android.view.home.web.HomeWebView
import co.zaldaza.android.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RestrictedTest : StandInTest() {
    @Before
    fun start() {
        signIn("01066660006", "uncert1")
    }

    /**
     * Clicks the second button of the most recently added JalBottomSheet and returns the data of
     * the intent it started, failing if that intent is not a dial.
     */
    private fun dialFromSheet(main: MainActivity): String {
        val sheet = main.supportFragmentManager.fragments.filterIsInstance<JalBottomSheet>().last()
        sheet.requireView().findViewById<View>(R.id.btn2).performClick()
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        return dial.dataString!!
    }

    @Test
    fun uncertifiedCallTheOfficeOrTheCustomerCentre() {
        // the board tab is refused: the apartment has a contract, so the office is called
        val (main, home) = openTab("1")
        assertEquals("tel:02-123-4567", dialFromSheet(main))

        // a page asks for the not-contracted sheet: the customer centre is called
        val web = (home as HomeWebFragment).requireView().findViewById<WebView>(R.id.homeWebView)
        val bridge = shadowOf(web).getJavascriptInterface("jalsaldaInterface") as HomeWebView.HomeWebViewBridge
        bridge.postMessage("1", "Command", "ScreenOpen",
            """{"openType":"present","screenName":"BottomSheet","args":{"type":"notContracted","title":"t","description":"d"}}""")
        // Settling lets the posted command show the sheet before it is looked up.
        settle()
        assertEquals("tel:1600-0123", dialFromSheet(main))

        // nor may they change their nickname
        assertEquals(View.GONE, (openTab("3").second as MoreFragment).requireView().findViewById<View>(R.id.nickNameChangeBtn).visibility)
    }
}
