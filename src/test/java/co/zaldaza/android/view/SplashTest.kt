/*
 * Launches SplashActivity with launcher, push-extra or VIEW intents and checks which activity it
 * starts next and what that activity loads. The splash helper picks the intent kind from whether a
 * data Uri is given and copies each push entry in as a string extra. loaded waits for the
 * WebAppActivity page's URL; browsed returns the address of an implicit VIEW start. Between
 * launches, tests change the stored onboarding flag, token or endpoint, or sign in as another
 * user, to reach each route.
 */
package co.zaldaza.android.view

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.TextView
import co.zaldaza.android.API_ENDPOINT
import co.zaldaza.android.PATROL_ENDPOINT
import co.zaldaza.android.R
import co.zaldaza.android.SSR_ENDPOINT
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.pref
import co.zaldaza.android.support.next
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.app
import co.zaldaza.android.support.await
import co.zaldaza.android.support.follow
import co.zaldaza.android.support.latestDialog
import co.zaldaza.android.support.me
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.signIn
import co.zaldaza.android.util.WebViewActivity
import co.zaldaza.android.view.board.common.BoardDetailActivity
import co.zaldaza.android.view.login.LoginActivity
import co.zaldaza.android.view.notification.NotificationActivity
import co.zaldaza.android.view.login.NoAuthActivity
import co.zaldaza.android.view.webhome.WebAppActivity
import co.zaldaza.server.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** SplashActivity started as the launcher starts it, routing by the stored token and user. */
@RunWith(RobolectricTestRunner::class)
class SplashTest : StandInTest() {

    /**
     * A data Uri switches the launch from ACTION_MAIN with CATEGORY_LAUNCHER to ACTION_VIEW. Both
     * kinds name SplashActivity explicitly, and push extras are added to either.
     */
    private fun splash(push: Map<String, String> = emptyMap(), data: Uri? = null): SplashActivity {
        val launch = if (data == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity::class.java)
            else Intent(Intent.ACTION_VIEW, data).setClass(app, SplashActivity::class.java)
        push.forEach { (k, v) -> launch.putExtra(k, v) }
        return Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
    }

    /**
     * Polls until the web view's shadow records a loaded URL, then returns the last one loaded, so
     * an asynchronous load is still caught.
     */
    private fun loaded(web: Activity): String {
        val view = web.findViewById<WebView>(R.id.webAppWebView)
        await { shadowOf(view).lastLoadedUrl != null }
        return shadowOf(view).lastLoadedUrl
    }

    @Test
    fun freshInstallOpensOnboardingThenLoginOnceOnboardingIsPassed() {
        // With no onboarding flag stored, the splash opens the onboarding page. Once
        // passOnboarding is true and nobody is signed in, it opens LoginActivity instead.
        assertEquals("$SSR_ENDPOINT/onboarding", loaded(next(splash(), WebAppActivity::class.java)))
        app.pref.put(PrefKeys.passOnboarding, true)
        next(splash(), LoginActivity::class.java)
    }

    @Test
    fun signedInUsersGoToMainNoAuthOrPatrol() {
        signIn("01011110001", "resident1")
        next(splash(), MainActivity::class.java)

        signIn("01055550005", "noauth1")
        // noauth1 goes through NoAuthActivity to WebAppActivity on the pending sign-up page with
        // an otp parameter. The URL doubles as the assertion's failure message.
        val pending = loaded(follow(next(splash(), NoAuthActivity::class.java), WebAppActivity::class.java))
        assertTrue(pending, pending.startsWith("$SSR_ENDPOINT/sign-up/pending?") && pending.contains("otp="))

        signIn("01033330003", "guard123")
        // guard123 goes straight to WebAppActivity on the patrol endpoint, also with an otp.
        val patrol = loaded(next(splash(), WebAppActivity::class.java))
        assertTrue(patrol, patrol.startsWith(PATROL_ENDPOINT) && patrol.contains("otp="))
    }

    @Test
    fun aPushOpenUrlOpensTheWebPageRelativeToTheApiWithTheSessionOrAsGiven() {
        signIn("01011110001", "resident1")
        // The relative openUrl "/web/chat/7" is loaded as API_ENDPOINT followed by that path, with
        // the access token sent as the x-auth-token header; headerTitle becomes the action bar
        // title.
        val chat = next(splash(mapOf("openUrl" to "/web/chat/7", "headerTitle" to "채팅", "type" to "Chat")), WebViewActivity::class.java)
        val page = shadowOf(chat.findViewById<WebView>(R.id.webView))
        assertEquals("$API_ENDPOINT/web/chat/7", page.lastLoadedUrl)
        assertEquals(app.pref.getString(PrefKeys.accessToken, null), page.lastAdditionalHttpHeaders["x-auth-token"])
        assertEquals("채팅", chat.findViewById<TextView>(R.id.actionBarTitle).text)

        // an address off the service's hosts, from a push, a link or another app, opens in the browser, not in the app's web view
        assertEquals("https://www.example.org/event?id=3", browsed(splash(mapOf("openUrl" to "https://www.example.org/event?id=3"))))
        // A HappyCall push carries its address in url, not openUrl.
        assertEquals("https://www.example.org/call", browsed(splash(mapOf("type" to "HappyCall", "url" to "https://www.example.org/call"))))
        assertEquals("https://www.example.org/w", browsed(splash(data = Uri.parse("mytown://open/app/view/Web?url=https://www.example.org/w"))))
        // The same Web link kind with an address under API_ENDPOINT stays inside the app's
        // WebViewActivity.
        val own = next(splash(data = Uri.parse("mytown://open/app/view/Web?title=T&url=$API_ENDPOINT/web/x")), WebViewActivity::class.java)
        assertEquals("$API_ENDPOINT/web/x", shadowOf(own.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    /**
     * Waits until some start is queued, then takes it. ACTION_VIEW with no component is an
     * implicit intent for another app, and its data string is the address.
     */
    private fun browsed(from: Activity): String {
        await { settle(); shadowOf(from).peekNextStartedActivity() != null }
        return shadowOf(from).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action); assertNull(it.component) }.dataString
    }

    @Test
    fun pushesAndLinksRouteToTheirScreens() {
        signIn("01011110001", "resident1")
        val post = next(splash(mapOf("type" to "NewComment", "postId" to "1", "boardId" to "1")), BoardDetailActivity::class.java)
        // The string postId "1" from the push reaches BoardDetailActivity as the int extra id 1.
        assertEquals(1, post.intent.getIntExtra("id", 0))
        // HotBoard and the Billing link both reach MainActivity, told the tab by the moveTab
        // string extra: "1" for the board, "2" for bills.
        assertEquals("1", next(splash(mapOf("type" to "HotBoard")), MainActivity::class.java).intent.getStringExtra("moveTab"))
        next(splash(mapOf("type" to "NewNotification")), NotificationActivity::class.java)
        assertEquals("2", next(splash(data = Uri.parse("mytown://open/app/view/Billing")), MainActivity::class.java).intent.getStringExtra("moveTab"))

        signIn("01044440004", "multi123") // the push is for the second apartment: the authority is changed first
        next(splash(mapOf("aptId" to "2")), MainActivity::class.java)
        // me() must now report 402 as the selected authority.
        assertEquals(402, me().selectedAuthId)

        signIn("01033330003", "guard123") // a patrol-only NFC tag opens the patrol page at its spot
        val nfc = loaded(next(splash(data = Uri.parse("mytown://nfc/patrol/1001")), WebAppActivity::class.java))
        assertTrue(nfc, nfc.startsWith(PATROL_ENDPOINT) && nfc.contains("spotId=1"))
        splash(data = Uri.parse("mytown://nfc/patrol")) // a tag without its id: nothing to open
        settle()
    }

    @Test
    fun anExpiredTokenLeadsToLogin() {
        signIn("01011110001", "resident1")
        // A stored token of "expired", with onboarding already passed, must send the splash to
        // login and remove both the token and the stored user.
        app.pref.put(PrefKeys.accessToken, "expired")
        app.pref.put(PrefKeys.passOnboarding, true)
        next(splash(), LoginActivity::class.java)
        assertNull(app.pref.getString(PrefKeys.accessToken, null))
        assertNull(app.pref.getString(PrefKeys.me, null))
    }

    @Test
    fun aNetworkFailureOffersARetry() {
        signIn("01011110001", "resident1")
        // A server started and stopped at once gives a base URL with nothing behind it.
        // loadEndpoints is called after each write of APIEndpoint so the app reads the new value.
        val down = StandInServer.start().apply { stop() }.baseUrl
        app.pref.put(PrefKeys.APIEndpoint, down)
        app.loadEndpoints()
        val splash = splash()
        // latestDialog can throw while no dialog exists yet; runCatching turns that into false so
        // the wait keeps polling.
        await { settle(); runCatching { latestDialog().isShowing }.getOrDefault(false) }

        // The endpoint is pointed back at the running server before the positive button is
        // pressed, so the retry reaches MainActivity.
        app.pref.put(PrefKeys.APIEndpoint, server.baseUrl)
        app.loadEndpoints()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        next(splash, MainActivity::class.java)
    }
}
