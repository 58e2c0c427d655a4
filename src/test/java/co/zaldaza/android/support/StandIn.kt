package co.zaldaza.android.support

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.zaldaza.android.API_ENDPOINT
import co.zaldaza.android.App
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.api.APIResponse
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.pref
import co.zaldaza.server.StandInServer
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The application under test. */
val app: App get() = RuntimeEnvironment.getApplication() as App

/** Starts the stand-in backend and points the app at it, as the environment switch would. */
fun startServer(): StandInServer = StandInServer.start().also {
    app.pref.put(PrefKeys.APIEndpoint, it.baseUrl)
    app.loadEndpoints()
}

/** Runs the main looper until [done] holds: APIManager answers on it from OkHttp's threads. */
fun waitUntil(timeoutMs: Long = 30000, done: () -> Boolean) {
    val until = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        assertTrue("timed out waiting", System.currentTimeMillis() < until)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** One API call through the app's own client, waited for. */
fun <T> call(request: APIManager.(((APIResponse<T>) -> Unit)) -> Unit): APIResponse<T> {
    var response: APIResponse<T>? = null
    APIManager(app).request { response = it }
    waitUntil { response != null }
    return response!!
}

/** Logs in through the app's client: the token and the user are stored as after a login screen. */
fun login(phone: String, password: String) {
    val response = call<Any> { login(phone, password, it) }
    assertTrue("login $phone: ${response.statusCode} ${response.rawString}", response.isSuccess)
}

/** The activity [from] started last, built from that very intent and brought to resumed. */
fun <T : Activity> follow(from: Activity, type: Class<T>): T {
    val intent: Intent? = shadowOf(from).nextStartedActivity
    assertNotNull("${from.javaClass.simpleName} started nothing", intent)
    assertTrue("started ${intent!!.component?.className}", intent.component?.className == type.name)
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Every visible text under [view], for asserting what a screen shows. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
