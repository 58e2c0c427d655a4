package co.zaldaza.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import co.zaldaza.android.support.app
import co.zaldaza.android.support.settle
import co.zaldaza.android.support.startServer
import co.zaldaza.android.support.texts
import co.zaldaza.android.view.SplashActivity
import co.zaldaza.android.view.login.LoginActivity
import co.zaldaza.android.view.webhome.WebAppActivity
import co.zaldaza.android.view.webhome.WebAppWebView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start (not one of the tests: the normal test run excludes it). Starts the stand-in server, points the
 * app at it and starts SplashActivity as the launcher would; then follows each screen the app opens for a few seconds,
 * prints its class and visible texts and saves it as target/screens/<n>-<Screen>.png. No page runs under Robolectric,
 * so on the onboarding page it plays that page's login button once (a ScreenOpen for Login through its bridge,
 * jalsaldaInterface). On the login screen it signs in as the seeded resident 01011110001 / resident1.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val server = startServer()
        val dir = File("target/screens").apply { deleteRecursively(); mkdirs() }
        // The first intent matches what the launcher sends. Each later pass follows the activity
        // the previous screen started.
        var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity::class.java)
        var n = 0
        // Stops after 10 screens, so a chain of screens that keeps starting another one still
        // ends.
        while (intent != null && n < 10) {
            // Only explicit intents reach here, because implicit ones are dropped below and
            // Class.forName needs a class name.
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val screen = Robolectric.buildActivity(type, intent).setup().get()
            n++
            intent = null
            val until = System.currentTimeMillis() + if (screen is LoginActivity) 30_000 else 5000 // a login waits for its answer
            while (intent == null && System.currentTimeMillis() < until) {
                // openLogin and signIn set their own flags, so they act once however many polls
                // run.
                if (screen is WebAppActivity) openLogin(screen)
                if (screen is LoginActivity && !screen.isFinishing) signIn(screen)
                settle()
                // Peeking leaves the intent queued and only ends the wait. It is taken off the
                // queue after the screenshot.
                intent = shadowOf(screen).peekNextStartedActivity()?.takeIf { it.component != null }
            }
            // The screen is saved after the wait, so the picture shows what the screen reached in
            // its time.
            show(n, screen, dir)
            intent = shadowOf(screen).nextStartedActivity?.takeIf { it.component != null }
        }
        server.stop()
    }

    private var loginOpened = false

    private fun openLogin(onboarding: WebAppActivity) {
        if (loginOpened) return
        loginOpened = true
        println("  the onboarding page's login button: ScreenOpen Login through jalsaldaInterface")
        val bridge = shadowOf(onboarding.findViewById<WebAppWebView>(R.id.webAppWebView))
            .getJavascriptInterface("jalsaldaInterface") as WebAppWebView.HomeWebViewBridge
        bridge.postMessage("1", "Command", "ScreenOpen", """{"openType":"push","screenName":"Login"}""")
    }

    private var signedIn = false

    private fun signIn(login: LoginActivity) {
        if (signedIn) return
        signedIn = true
        println("  signing in as the resident 01011110001")
        login.findViewById<EditText>(R.id.phoneField).setText("01011110001")
        login.findViewById<EditText>(R.id.passwordField).setText("resident1")
        login.findViewById<View>(R.id.loginBtn).performClick()
    }

    /**
     * Depth-first, so WebViews are listed in view-tree order. A view that is neither a WebView nor
     * a group yields an empty list.
     */
    private fun webViews(v: View): List<WebView> = (v as? WebView)?.let { listOf(it) }
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } }.orEmpty()

    private fun show(n: Int, screen: Activity, dir: File) {
        val root = screen.window.decorView
        val words = texts(root).filter { it.isNotBlank() }
        println("[$n] ${screen.javaClass.name}\n    texts: ${words.joinToString(" | ")}")
        webViews(root).forEach { println("    web page: ${shadowOf(it).lastLoadedUrl}") }
        // A decor view that was never laid out reports 0. createBitmap rejects zero sizes, so
        // 1080x1920 is used instead.
        val width = root.width.takeIf { it > 0 } ?: 1080
        val height = root.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Paints white first, so transparent backgrounds save as white rather than as transparent
        // pixels.
        Canvas(bitmap).apply { drawColor(Color.WHITE); root.draw(this) }
        val file = File(dir, "$n-${screen.javaClass.simpleName}.png")
        // PNG is lossless, so the quality argument 100 has no effect on the output.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("    saved ${file.path}")
    }
}
