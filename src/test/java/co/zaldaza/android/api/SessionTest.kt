/*
 * Signs in as the seeded resident and reads the user back, checking that the stored user matches
 * the answer and that authority 101 is selected. With a wrong password nothing is stored, and the
 * user call then gets 401.
 */
package co.zaldaza.android.api

import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.pref
import co.zaldaza.android.model.user.User
import co.zaldaza.android.support.app
import co.zaldaza.android.support.call
import co.zaldaza.android.support.StandInTest
import co.zaldaza.android.support.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own client against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class SessionTest : StandInTest() {
    @Test
    fun loginThenReadTheUserBack() {
        signIn("01011110001", "resident1")
        val me = call<APIObject<User>> { userMe(it) }
        assertEquals(200, me.statusCode)
        assertEquals(me.result!!.content!!.id, app.pref.getObj<User>(PrefKeys.me)!!.id)
        assertEquals(101, me.result!!.content!!.selectedAuth!!.id)
    }

    @Test
    fun wrongPasswordIsRefused() {
        val response = call<APIObject<User>> { login("01011110001", "wrong", it) }
        assertFalse(response.isSuccess)
        assertNull(app.pref.getString(PrefKeys.accessToken, null))
        // With no stored token the user call is rejected with 401.
        assertEquals(401, call<APIObject<User>> { userMe(it) }.statusCode)
    }
}
