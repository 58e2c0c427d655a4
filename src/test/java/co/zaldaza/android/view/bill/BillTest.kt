/*
 * Checks the bill list in the bill tab and in BillActivity, the page a bill row opens, and that a
 * manager is kept out. The list is read only after its adapter reports the expected count. The
 * click on a row is checked through the intent MainActivity starts.
 */
package co.zaldaza.android.view.bill

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.support.app
import co.zaldaza.android.support.texts
import co.zaldaza.android.support.await
import co.zaldaza.android.util.WebViewActivity
import co.zaldaza.android.support.openTab
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BillTest : StandInTest() {
    @Test
    fun billTabListsTheHousesBillsAndOpensOne() {
        signIn("01011110001", "resident1")
        val (main, bill) = openTab("2")
        val view = (bill as BillingNewFragment).requireView()
        val list = view.findViewById<RecyclerView>(R.id.itemListView)
        // Two bills for resident1's house; the close button must be hidden when the list is shown
        // as a tab.
        await { list.adapter!!.itemCount == 2 }
        settle()
        assertEquals(View.GONE, view.findViewById<View>(R.id.closeBtn).visibility)
        assertEquals("행복마을 1단지", view.findViewById<TextView>(R.id.billing_apt).text)
        assertTrue(texts(list).containsAll(listOf("관리비", "전기료", "215,000")))
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val web = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        // Row 1 opens WebViewActivity on house 111's electricity bill under the server's base URL,
        // with fetchCookie set.
        assertEquals("${server.baseUrl}/web/bills/111/electricity", web.getStringExtra("url"))
        assertTrue(web.getBooleanExtra("fetchCookie", false))
    }

    @Test
    fun billPushScreenClosesAndManagersHaveNoBillTab() {
        signIn("01044440004", "multi123")
        val screen = Robolectric.buildActivity(BillActivity::class.java, Intent(app, BillActivity::class.java)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.itemListView)
        // Opened as BillActivity, multi123's list shows one bill, and its close button finishes
        // the screen.
        await { list.adapter!!.itemCount == 1 }
        screen.findViewById<View>(R.id.closeBtn).performClick()
        assertTrue(screen.isFinishing)

        signIn("01022220002", "manager1")
        Robolectric.buildActivity(BillActivity::class.java, Intent(app, BillActivity::class.java)).setup() // a bill push for a manager, who has no house
        settle()
        // The toast is read as the latest one, and the tab returned for "2" must not be the bill
        // fragment.
        val (_, tab) = openTab("2")
        assertEquals("관리자는 이용하실 수 없습니다.", ShadowToast.getTextOfLatestToast())
        assertTrue(tab !is BillingNewFragment)
    }
}
