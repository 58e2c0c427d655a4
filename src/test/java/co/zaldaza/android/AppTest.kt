/*
 * Checks that an endpoint stored under PrefKeys.APIEndpoint becomes the global API_ENDPOINT once
 * App.loadEndpoints runs.
 */
package co.zaldaza.android

import org.robolectric.RuntimeEnvironment
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.pref
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun savedEndpointsAreLoadedAtStart() {
        val app = RuntimeEnvironment.getApplication() as App
        app.pref.put(PrefKeys.APIEndpoint, "http://127.0.0.1:1234")
        // Called after the put, so the value it loads is the one just stored.
        app.loadEndpoints()
        assertEquals("http://127.0.0.1:1234", API_ENDPOINT)
    }
}
