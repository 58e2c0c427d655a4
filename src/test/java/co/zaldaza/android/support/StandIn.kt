package co.zaldaza.android.support

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import co.zaldaza.android.App
import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.api.APIObject
import co.zaldaza.android.api.APIResponse
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.pref
import co.zaldaza.android.model.user.User
import co.zaldaza.android.util.DeepLinkUtil
import co.zaldaza.android.view.MainActivity
import co.zaldaza.server.StandInServer
import com.bumptech.glide.Glide
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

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
        // Idling runs answers posted from OkHttp's threads; the short sleep gives those threads
        // time without a busy spin.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    // One more pass runs work posted by the answer that met the condition.
    shadowOf(Looper.getMainLooper()).idle()
}

/** One API call through the app's own client, waited for. */
fun <T> call(request: APIManager.(((APIResponse<T>) -> Unit)) -> Unit): APIResponse<T> {
    var response: APIResponse<T>? = null
    APIManager(app).request { response = it }
    waitUntil { response != null }
    // The loop exits only once the callback has set response, so !! holds.
    return response!!
}

/** Waits until [from] has started a screen, letting its delays and answers run. */
fun awaitStart(from: Activity) = await { settle(); shadowOf(from).peekNextStartedActivity() != null }

/** The screen [from] starts once it has moved on, followed as [follow] does. */
fun <T : Activity> next(from: Activity, type: Class<T>): T {
    awaitStart(from)
    return follow(from, type)
}

/** The first view of [type] under [view], itself included. */
fun <T : View> firstOf(view: View, type: Class<T>): T? = type.takeIf { it.isInstance(view) }?.cast(view)
    ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { firstOf(g.getChildAt(it), type) } }

/** The activity [from] started last, built from that very intent and brought to resumed. */
fun <T : Activity> follow(from: Activity, type: Class<T>): T {
    // Removes the intent, so a second follow() sees the next start.
    val intent: Intent? = shadowOf(from).nextStartedActivity
    assertNotNull("${from.javaClass.simpleName} started nothing", intent)
    assertTrue("started ${intent!!.component?.className}", intent.component?.className == type.name)
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Every visible text under [view], for asserting what a screen shows. */
fun texts(view: View): List<String> = when {
    // A hidden group hides its whole subtree, whatever its children's own visibility.
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** A test against a fresh stand-in backend. */
abstract class StandInTest {
    lateinit var server: StandInServer

    @Before
    fun startStandIn() {
        // FileProvider keeps the roots it read in a static cache; each test has its own app directories
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        // a new process starts without a deep link's pending board (a HotBoard push sets it on arrival)
        DeepLinkUtil.shouldReplaceBoardPostFragment = false
        DeepLinkUtil.boardType = null
        // Glide keeps the last test's application; dropped here, not after it, so that no late call in between starts it again
        Glide.tearDown()
        // Started only after the static state above is reset.
        server = startServer()
    }

    @After
    fun stopStandIn() {
        server.stop()
    }
}

/** Waits longer than waitUntil's default: a busy machine (parallel builds, class loading on first use) needs it. */
fun await(done: () -> Boolean) = waitUntil(60_000, done)

/** Logs in through the app's client, with the longer wait (the run's first request loads the whole client): the token and the user are stored as after a login screen. */
fun signIn(phone: String, password: String) {
    var response: APIResponse<APIObject<User>>? = null
    APIManager(app).login(phone, password) { response = it }
    await { response != null }
    // The message carries status code and raw body, so a failed login shows the server's answer.
    assertTrue("login $phone: ${response!!.statusCode} ${response!!.rawString}", response!!.isSuccess)
}

/** MainActivity on the tab [moveTab] ("2" bill, "3" more), as the deep links open it, and the tab's fragment. */
fun openTab(moveTab: String): Pair<MainActivity, Fragment?> {
    val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("moveTab", moveTab)).setup().get()
    settle()
    // Null when the tab's host has not set a primary fragment.
    return main to main.supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.primaryNavigationFragment
}

/** Waits until no request of the app is in flight and every answer has run. */
fun awaitAnswers() {
    // settle() each round lets answers that start further requests be seen before the count is
    // read.
    await { settle(); APIManager.client.dispatcher.runningCallsCount() == 0 }
    settle()
}

/** [list] stops at its end three times before the page that it asks for has come, as on a quick drag, and the answers run. */
fun stopAtEnd(list: RecyclerView) {
    list.scrollToPosition(list.adapter!!.itemCount - 1)
    settle()
    @Suppress("UNCHECKED_CAST")
    val listeners = RecyclerView::class.java.getDeclaredField("mScrollListeners").apply { isAccessible = true }.get(list) as List<RecyclerView.OnScrollListener>
    // Three IDLE stops before any answer arrives; the test expects only one page request from
    // them.
    repeat(3) { listeners.toList().forEach { it.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE) } }
    awaitAnswers()
}

/** [screen]'s list of eleven rows (itemRecyclerView), opened by the resident: ten, then one more however often it stops at its end. */
fun pagesOnceAtItsEnd(screen: Class<out Activity>) {
    signIn("01011110001", "resident1")
    val list = Robolectric.buildActivity(screen).setup().get().findViewById<RecyclerView>(R.id.itemRecyclerView)
    await { list.adapter!!.itemCount == 10 }
    stopAtEnd(list)
    // Ten, then exactly one more page of one row: eleven.
    assertEquals(11, list.adapter!!.itemCount)
}

/** One row of [adapter] bound to the item at [first] (until it has [loaded]), then reused for the one at [second], as a scrolled list reuses it. */
fun <H : RecyclerView.ViewHolder> rebound(adapter: RecyclerView.Adapter<H>, first: Int, second: Int, loaded: (View) -> Boolean = { true }): View {
    val holder = adapter.onCreateViewHolder(FrameLayout(app), adapter.getItemViewType(first))
    adapter.onBindViewHolder(holder, first)
    // The first load finishes before the rebind, so reuse meets a completed load rather than one
    // still in flight.
    await { settle(); loaded(holder.itemView) }
    adapter.onBindViewHolder(holder, second)
    settle()
    return holder.itemView
}

/** Whether [image] shows a picture loaded from the network, not one of the app's own drawables (a placeholder) or none. */
fun showsPhoto(image: ImageView) = image.drawable?.let { shadowOf(it).createdFromResId <= 0 } == true

/** Lets posted work and layout passes run. */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

/** [web]'s client hears that a load failed, offline: the page itself or, without [mainFrame], one of its images. */
fun failLoad(web: WebView, mainFrame: Boolean) = shadowOf(web).webViewClient.onReceivedError(web, object : WebResourceRequest {
    override fun getUrl() = Uri.parse("http://127.0.0.1/web/home")
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}, object : WebResourceError() {
    override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription() = "offline"
})

/** Types [text] into the latest dialog's field and presses its positive button. */
fun answerDialog(text: String) {
    settle() // a dialog's show listener runs after show() returns
    val dialog = latestDialog()
    firstOf(dialog.window!!.decorView, EditText::class.java)!!.setText(text)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
}

fun waitToast(text: String) {
    // The timeout is swallowed so the assertion below reports the toast actually shown.
    runCatching { await { ShadowToast.getTextOfLatestToast() == text } }
    assertEquals(text, ShadowToast.getTextOfLatestToast())
}

fun me() = call<APIObject<User>> { userMe(it) }.result!!.content!!
