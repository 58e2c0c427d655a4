/*
 * Tests APIManager against a local HTTP server on a system-chosen port that answers from a table
 * of canned replies and logs every request. API_ENDPOINT points at that server before each test,
 * and call idles the main looper until the callback fires. The tests cover the session kept in
 * AppPref, error and unparsable bodies, the 401 handling that clears the session, and the login
 * screen's error toast.
 */
package co.zaldaza.android.api

import android.os.Looper
import android.widget.EditText
import co.zaldaza.android.API_ENDPOINT
import co.zaldaza.android.App
import co.zaldaza.android.R
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.model.user.AuthorityType
import co.zaldaza.android.model.user.User
import co.zaldaza.android.view.login.LoginActivity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class APIManagerTest {
    /** method + path -> status, x-auth-token (or null), body */
    private val replies = mutableMapOf<String, Triple<Int, String?, String>>()
    /**
     * Each request as method and path, the x-auth-token it sent (null if none) and its raw body,
     * in arrival order.
     */
    private val seen = mutableListOf<String>()
    private lateinit var server: HttpServer
    /**
     * Read on each use, so it is always the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val api by lazy { APIManager(app) }
    private val pref by lazy { AppPref(app) }

    @Before
    fun startResponder() {
        // Port 0 lets the system pick a free port, read back below for API_ENDPOINT.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val key = "${ex.requestMethod} ${ex.requestURI.path}"
            seen += "$key token=${ex.requestHeaders.getFirst("x-auth-token")} ${ex.requestBody.readBytes().decodeToString()}"
            // Any method and path not in replies gets 404 with an empty JSON object.
            val (status, token, body) = replies[key] ?: Triple(404, null, "{}")
            token?.let { ex.responseHeaders.add("x-auth-token", it) }
            val bytes = body.toByteArray()
            // A positive length fixes the body size; with HttpServer, 0 would switch to chunked
            // encoding.
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Set after start so the port is known; api is lazy, so it is first built after this line.
        API_ENDPOINT = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopResponder() = server.stop(0)

    /**
     * Sends the request with a callback that stores the response, then idles the main looper every
     * 5 ms for up to 5 seconds; the final !! fails the test when nothing arrived in time.
     */
    private fun <T> call(request: ((APIResponse<T>) -> Unit) -> Unit): APIResponse<T> {
        var response: APIResponse<T>? = null
        request { response = it }
        val until = System.currentTimeMillis() + 5000
        while (response == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return response!!
    }

    /**
     * A user with authorities 1 (Resident) and 2 (Manager); selectedAuthId picks the selected one,
     * so user(2) gives Manager selected and [1] unselected.
     */
    private fun user(selectedAuthId: Int) =
        """{"content":{"id":7,"nickName":"kim","selectedAuthId":$selectedAuthId,
           "userAuthorities":[{"id":1,"type":"Resident"},{"id":2,"type":"Manager"}]}}"""

    @Test
    fun sessionKeepsTokenAndUserWithSelectedAuthority() {
        replies["POST /v1/users/login"] = Triple(200, "tok1", user(1))
        val login = call<APIObject<User>> { api.login("01012345678", "secret", it) }
        assertTrue(login.isSuccess)
        assertEquals("tok1", pref.getString(PrefKeys.accessToken, null))
        assertEquals(AuthorityType.Resident, pref.getObj<User>(PrefKeys.me)!!.selectedAuth!!.type)
        // The login body ends with the phone and password as form fields, and no token is sent
        // yet.
        assertTrue(seen.last().endsWith("phone=01012345678&passwd=secret"))

        replies["PUT /v1/users/me/auth"] = Triple(200, null, user(2))
        call<APIObject<User>> { api.changeAuth(2, it) }
        // The token kept from login is sent on the next call.
        assertTrue(seen.last().startsWith("PUT /v1/users/me/auth token=tok1"))
        assertEquals(AuthorityType.Manager, pref.getObj<User>(PrefKeys.me)!!.selectedAuth!!.type)
        assertEquals(listOf(1), pref.getObj<User>(PrefKeys.me)!!.unSelectedAuth!!.map { it.id })

        replies["GET /v1/users/me"] = Triple(200, null, user(1))
        call<APIObject<User>> { api.userMe(it) }
        assertEquals(1, pref.getObj<User>(PrefKeys.me)!!.selectedAuth!!.id)
    }

    @Test
    fun errorAndUnreadableBodies() {
        replies["PUT /v1/users/me/password"] = Triple(409, "tok2", """{"msg":"taken"}""")
        val error = call<String> { api.changePassword("new", it) }
        assertEquals(409, error.statusCode)
        assertFalse(error.isSuccess)
        assertNull(error.result)
        assertEquals("""{"msg":"taken"}""", error.rawString)
        // A failed reply's token still replaces the stored one.
        assertEquals("tok2", pref.getString(PrefKeys.accessToken, null))
        assertEquals(409, api.basicErrorHandling(app, error))

        replies["GET /v1/boards"] = Triple(200, null, "not json")
        val unreadable = call<APIList<*>> { api.getBoards(it) }
        // A body that is not JSON gives status -1 and an error, although the server answered 200.
        assertEquals(-1, unreadable.statusCode)
        assertTrue(unreadable.error != null)
    }

    @Test
    fun unauthorizedClearsSessionAndOpensLogin() {
        pref.put(PrefKeys.accessToken, "old")
        pref.put(PrefKeys.me, "{}")
        // For 401 it returns null; once the looper runs, both session keys are gone and
        // LoginActivity was started.
        assertNull(api.basicErrorHandling(app, APIResponse<String>(401)))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(pref.contains(PrefKeys.accessToken) || pref.contains(PrefKeys.me))
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun loginScreenShowsServerMessage() {
        replies["POST /v1/users/login"] = Triple(401, null, """{"msg":"wrong password"}""")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.phoneField).setText("01012345678")
        activity.findViewById<EditText>(R.id.passwordField).setText("bad")
        activity.findViewById<android.view.View>(R.id.loginBtn).performClick()
        val until = System.currentTimeMillis() + 5000
        // Polls for a toast the same way call polls for a response.
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast())
    }
}
