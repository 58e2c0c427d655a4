/*
 * Hosts CommerceFragment and CommerceWebFragment in the main activity returned by openTab and
 * follows the screens each one starts. In the list fragment, the first ready service's button
 * opens a WebViewActivity on that service's page. The web fragment loads the commerce page, and
 * its WebViewClient takes over a commerce link, starting another WebViewActivity titled for group
 * buying instead of loading the link in place.
 */
package co.zaldaza.android.__temp.fragments

import android.widget.ListView
import android.widget.TextView
import android.webkit.WebView
import co.zaldaza.android.R
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.await
import co.zaldaza.android.support.follow
import co.zaldaza.android.support.openTab
import co.zaldaza.android.support.signIn
import co.zaldaza.android.support.texts
import co.zaldaza.android.util.WebViewActivity
import co.zaldaza.android.view.commerce.CommerceWebFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Group buying, hosted in MainActivity as both fragments expect; nothing in the code shows them (Splash only skips deep links for a Commerce apartment). */
@RunWith(RobolectricTestRunner::class)
class CommerceTest : StandInTest() {

    @Test
    fun readyAndComingServicesListedAndReadyOneOpensItsPageAndTheWebPageHandsLinksOn() {
        signIn("01011110001", "resident1")
        val main = openTab("0").first
        val commerce = CommerceFragment()
        // commitNow attaches the fragment at once, so requireView works on the next line.
        main.supportFragmentManager.beginTransaction().add(R.id.rootView, commerce).commitNow()
        val ready = commerce.requireView().findViewById<ListView>(R.id.ready_commerce_list)
        await { ready.adapter != null }
        // The row is built straight from the adapter, with no RecyclerView-style layout pass
        // needed for a ListView row.
        val row = ready.adapter.getView(0, null, ready)
        assertTrue(texts(row).containsAll(listOf("세탁 수거 배송", "깨끗세탁", "신청하기")))
        val coming = commerce.requireView().findViewById<ListView>(R.id.notready_commerce_list)
        assertEquals(1, coming.adapter.count)
        row.findViewById<TextView>(R.id.commerce_btn).performClick()
        val page = follow(main, WebViewActivity::class.java)
        // Service 1's page is the backend base URL plus /web/commerce/1.
        assertEquals("${server.baseUrl}/web/commerce/1", shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        val web = CommerceWebFragment()
        main.supportFragmentManager.beginTransaction().add(R.id.rootView, web).commitNow()
        val view = web.requireView().findViewById<WebView>(R.id.webView)
        assertEquals("${server.baseUrl}/web/commerce", shadowOf(view).lastLoadedUrl)
        // Returning true means the client handled the link itself, by starting the screen followed
        // next.
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "${server.baseUrl}/web/commerce/2"))
        val linked = follow(main, WebViewActivity::class.java)
        assertEquals("공동구매", linked.findViewById<TextView>(R.id.actionBarTitle).text.toString())
        assertEquals("${server.baseUrl}/web/commerce/2", shadowOf(linked.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
