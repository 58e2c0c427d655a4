/*
 * Robolectric tests for VendorActivity, which is started directly after a resident signs in. The
 * first test checks the first tab's two vendors, the dial intent from a row's call button and,
 * after selecting the second tab, that list's vendors with none from another apartment. The second
 * test adds more vendors to the first tab's classification and hands the activity to
 * pagesOnceAtItsEnd.
 */
package co.zaldaza.android.view.home

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.R
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.await
import co.zaldaza.android.support.signIn
import co.zaldaza.android.support.pagesOnceAtItsEnd
import co.zaldaza.android.support.texts
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The native phone book; nothing in the code starts it (the home opens /web/vendors), so it is started directly. */
@RunWith(RobolectricTestRunner::class)
class VendorTest : StandInTest() {

    @Test
    fun tabsListTheApartmentsVendorsByClassificationAndCall() {
        signIn("01011110001", "resident1")
        val vendors = Robolectric.buildActivity(VendorActivity::class.java).setup().get()
        val rv = vendors.findViewById<RecyclerView>(R.id.itemRecyclerView)
        // The first tab holds exactly two vendors for this apartment.
        await { rv.adapter!!.itemCount == 2 }
        // Laid out by hand so getChildAt(0) returns the first bound row.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        // A row's first two texts are the vendor's name and then its service.
        assertEquals(listOf("행복이사", "포장이사"), texts(rv.getChildAt(0)).take(2))

        rv.getChildAt(0).findViewById<View>(R.id.callBtn).performClick()
        val dial = shadowOf(vendors).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial URI carries the number with no hyphens.
        assertEquals("tel:021112222", dial.data.toString())

        vendors.findViewById<TabLayout>(R.id.vendorTabLayout).getTabAt(1)!!.select()
        await { texts(rv).contains("행복세탁소") }
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        // Selecting tab 1 replaces the list with that classification's two vendors.
        assertEquals(2, rv.adapter!!.itemCount)
        assertFalse(texts(rv).contains("해오름마트")) // another apartment's
    }

    @Test
    fun theListEndAsksForTheNextPageOnce() {
        (11..19).forEach { server.insert("vendors", mapOf("id" to it, "aptId" to 1, "classification" to "Move", "name" to "이사$it", "phone" to "02-000-00$it", "service" to "이사", "text" to "")) }
        pagesOnceAtItsEnd(VendorActivity::class.java)
    }
}
