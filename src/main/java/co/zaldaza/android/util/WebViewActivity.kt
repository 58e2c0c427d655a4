package co.zaldaza.android.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import co.zaldaza.android.API_ENDPOINT
import co.zaldaza.android.R
import co.zaldaza.android.lib.extensions.addBackButton
import co.zaldaza.android.lib.webview.MyTownWebView

/**
 * Shows one web page under the action bar. Started with the extras "url", "title", "fetchCookie",
 * "hideBack", "showProgress" and "chatRoomIdInPush"; a subclass sets startUrl, title and fetchCookie
 * before super.onCreate instead. Without a title the page's own title is shown.
 */
open class WebViewActivity : AppCompatActivity() {

    companion object {
        /**
         * The browser's intent for an http(s) [url] off the service's own hosts, which a link or a push names: this
         * screen shows only the service's pages from them, and null is returned for those.
         */
        fun outsideIntent(url: String?): Intent? = url?.takeIf { Uri.parse(it).scheme in listOf("http", "https") && !MyTownWebView.isServiceUrl(it) }
            ?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }

        /** Opens [url]; a path starting with "/" is a page of API_ENDPOINT. */
        fun pushWebView(
            url: String,
            title: String?,
            context: Context?,
            fetchCookie: Boolean = false,
            hideBack: Boolean = false,
            showProgress: Boolean = false,
            musthaveFetchCookieParameter: Boolean = false
        ) {
            // API_ENDPOINT is read at call time, so after an environment switch "/x" resolves
            // against the new server.
            var uri = Uri.parse(if (url.startsWith("/")) API_ENDPOINT + url else url)
            // The page asks for the session: the fetchCookie parameter makes MyTownWebView send it.
            if (musthaveFetchCookieParameter && uri.getQueryParameter("fetchCookie") == null) {
                // An existing fetchCookie parameter is kept as it is, whatever its value.
                uri = uri.buildUpon().appendQueryParameter("fetchCookie", "1").build()
            }
            // With a null context nothing is opened.
            context?.startActivity(Intent(context, WebViewActivity::class.java).apply {
                putExtra("url", uri.toString())
                putExtra("title", title)
                putExtra("fetchCookie", fetchCookie)
                putExtra("hideBack", hideBack)
                putExtra("showProgress", showProgress)
            })
        }
    }

    var startUrl: String? = null
    var fetchCookie = false

    private val webView get() = findViewById<MyTownWebView>(R.id.webView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        if (!intent.getBooleanExtra("hideBack", false)) {
            addBackButton { onBackPressed() }
        }
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val showProgress = intent.getBooleanExtra("showProgress", false)
        if (!showProgress) progressBar.visibility = View.GONE

        // The title extra comes first. Otherwise the activity's title is used, but only when a
        // subclass set startUrl. Left null, the page's own title fills the view.
        val headerTitle = intent.getStringExtra("title") ?: title?.toString().takeIf { startUrl != null }
        val titleView = findViewById<TextView>(R.id.actionBarTitle)
        titleView.text = headerTitle ?: ""
        // Without showProgress a detached ProgressBar receives the updates, so the one in the
        // layout stays hidden.
        webView.setup(if (showProgress) progressBar else ProgressBar(this), titleView.takeIf { headerTitle == null }, this)
        load()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent comes first so that load reads the new intent's extras.
        setIntent(intent)
        intent?.getStringExtra("title")?.let { findViewById<TextView>(R.id.actionBarTitle).text = it }
        load()
    }

    private fun load() {
        // A room id that is not a number is ignored.
        intent.getStringExtra("chatRoomIdInPush")?.toIntOrNull()?.let { MyTownWebView.currentChatRoomId = it }
        // startUrl takes precedence over the extra. If neither is present, nothing loads.
        val url = startUrl ?: intent.getStringExtra("url") ?: return
        if (fetchCookie || intent.getBooleanExtra("fetchCookie", false)) {
            webView.loadWithStartURL(url, true)
        } else {
            webView.loadWithStartURL(url)
        }
    }

    override fun onResume() {
        super.onResume()
        // Cleared while this screen is shown; onPause sets it again.
        MyTownWebView.shouldPushService = false
    }

    override fun onPause() {
        super.onPause()
        // Out of sight, a chat push for the room on screen is shown again.
        MyTownWebView.shouldPushService = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handed on to the web view's chrome client, if it has one.
        webView.chromeClient?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Back goes through the page history first. The screen closes only from its first page.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
