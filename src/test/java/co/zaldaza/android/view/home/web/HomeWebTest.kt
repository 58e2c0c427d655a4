/*
 * A Robolectric test of the home tab's HomeWebFragment. It checks that the page is loaded with an
 * auth header and that a failed sub-resource leaves the page while a failed main frame shows the
 * error view. It also checks that the reload button clears that view and that a bridge "Refresh"
 * message reloads home and answers through the page's callback. Finally, it checks that when the
 * page's answer to a back press is an empty string, MainActivity falls back to its press-twice
 * exit.
 */
package co.zaldaza.android.view.home.web

import android.view.View
import co.zaldaza.android.R
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.failLoad
import co.zaldaza.android.support.openTab
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.signIn
import co.zaldaza.android.support.waitToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeWebTest : StandInTest() {
    @Test
    fun homeTabLoadsThePageShowsErrorReloadsAndExitsOnSecondBack() {
        signIn("01011110001", "resident1")
        val (main, home) = openTab("0")
        // Casts to HomeWebFragment, so home can be used as one below; the cast throws if tab 0
        // holds another fragment.
        home as HomeWebFragment
        val web = home.requireView().findViewById<HomeWebView>(R.id.homeWebView)
        val shadow = shadowOf(web)
        assertEquals("${server.baseUrl}/web/home", shadow.lastLoadedUrl)
        assertTrue(shadow.lastAdditionalHttpHeaders["x-auth-token"]!!.isNotEmpty())

        val error = home.requireView().findViewById<View>(R.id.errorContainer)
        failLoad(web, mainFrame = false) // an image of the page: the page stays
        assertEquals(View.GONE, error.visibility)
        failLoad(web, mainFrame = true)
        assertEquals(View.VISIBLE, error.visibility)
        home.requireView().findViewById<View>(R.id.newReloadBtn).performClick()
        // The page start is reported by hand after the reload click, and this is what hides the
        // error view.
        shadow.webViewClient.onPageStarted(web, shadow.lastLoadedUrl, null)
        assertEquals(View.GONE, error.visibility)

        // The page asks through the bridge for a reload; the answer goes back to it.
        web.loadUrl("about:blank")
        (shadow.getJavascriptInterface("jalsaldaInterface") as HomeWebView.HomeWebViewBridge).postMessage("7", "Command", "Refresh", "{}")
        settle()
        assertEquals("${server.baseUrl}/web/home", shadow.lastLoadedUrl)
        assertTrue(shadow.lastEvaluatedJavascript.startsWith("window.saldaInterface.nativeCallback("))

        // The page does not take back ("" instead of "onWeb"): MainActivity's press-twice exit.
        main.onBackPressed()
        settle()
        // The callback gets the JSON encoding of an empty string, not "onWeb", so the back press
        // is left to MainActivity.
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("\"\"")
        waitToast("한번 더 누르시면, 앱이 종료됩니다.")
        main.onBackPressed()
        settle()
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("\"\"")
        // The second back press after the warning toast finishes MainActivity.
        assertTrue(main.isFinishing)
    }
}
