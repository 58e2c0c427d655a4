/*
 * A WebView subclass that installs its page clients, exposes native bridge objects to page
 * JavaScript, and loads a start URL with optional auth headers. setup installs a HomeWebClient
 * whose callbacks toggle the fragment's error views, refresh the title view and clear history once
 * after a load finishes. Page scripts reach native code through the bridge object, whose
 * postMessage forwards to the WebBridgeManager created in setup. loadWithStartURL rewrites
 * matching api hosts to www and, when cookie fetching is requested, sends the stored access token
 * as headers.
 */
package co.zaldaza.android.view.home.web

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.webview.ChromeClient
import co.zaldaza.android.lib.webview.WebBridgeManager
import co.zaldaza.android.view.webhome.AbstractWebAppActivity

import mu.KotlinLogging

class HomeWebView : WebView {

    /**
     * Guards setup so clients and JavaScript interfaces are installed at most once per view.
     */
    private var initialized = false
    val log = KotlinLogging.logger {}
    /**
     * One-shot flag, reset by the next page-finished callback, which then clears the back/forward
     * history.
     */
    var clearHistoryWhenPageFinished = false
    var webBridgeManager: WebBridgeManager? = null
    /**
     * Holds the URL actually loaded, after any api-to-www rewrite in loadWithStartURL.
     */
    private var startUrl = ""
    /**
     * Lazy, so preferences are built only when a fetch-cookie load first reads the access token.
     */
    private val pref: AppPref by lazy { AppPref(context) }
    var chromeClient: ChromeClient? = null
    var shouldClearHistory = false


    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    fun setup(
        progressBar: ProgressBar,
        titleTextView: TextView?,
        activity: AbstractWebAppActivity,
        fragment: HomeWebFragment
    ) {

        // A repeated call returns here, so the view keeps the clients and bridges from the first
        // call.
        if (initialized) {
            return
        }

        overScrollMode = WebView.OVER_SCROLL_NEVER

        initialized = true

        webViewClient = HomeWebClient(progressBar, activity).apply {
            additionalPageFinishedCallback = {

                if (clearHistoryWhenPageFinished) {
                    // Reset before clearing so history is cleared only for the first finished page
                    // after the flag is set.
                    clearHistoryWhenPageFinished = false
                    clearHistory()
                }
                titleTextView?.run {
                    // Falls back to empty text when the page has no title.
                    text = this@HomeWebView.title ?: ""
                }
            }
            additionalPageStartedCallback = {
                fragment.hideErrorViews()
            }
            additionalPageReceivedErrorCallback = {
                fragment.showErrorViews()
            }
        }

        // Web contents debugging follows the app's debuggable flag, so it is on only for
        // debuggable builds.
        setWebContentsDebuggingEnabled(context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

        chromeClient = ChromeClient(progressBar, activity)
        webChromeClient = chromeClient
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true

        // Built before the bridge is exposed; postMessage reads this field with a safe call, so
        // while it is null, messages are dropped.
        webBridgeManager = WebBridgeManager(activity = activity, webView = this, homeWebFragment = fragment)
        addJavascriptInterface(AnalyticsWebInterface(context), AnalyticsWebInterface.TAG)

        // The injected script below calls back through this same name, so both must stay in sync.
        val bridgeName = "jalsaldaInterface"
        addJavascriptInterface(object : HomeWebViewBridge {
            @JavascriptInterface
            override fun onEvent(eventType: String, data: String) {
                try {
                    // Only an "OnLoad" event on devices below Lollipop does anything; all other
                    // events are ignored.
                    if (eventType == "OnLoad" && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        // JavaScript interface methods run off the UI thread, while
                        // evaluateJavascript must run on it.
                        activity.runOnUiThread {
                            try {
                                // On old devices, warn when a file input is clicked
                                evaluateJavascript(
                                    "var _files = document.querySelectorAll('input[type=file]');" +
                                            " for (var i in _files){ if(_files.hasOwnProperty(i)){ _files[i].addEventListener('click', function(e){" +
                                            "${bridgeName}.${HomeWebViewBridge::tooLowVersion.name}();" +
                                            "})}}"
                                ) {}
                            } catch (e: Exception) {
                                log.error(e.message, e)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any failure is shown as a short toast carrying the exception message.
                    Toast.makeText(activity, "이벤트 에러가 발생했습니다.\n${e.message}", Toast.LENGTH_SHORT).show()
                }

            }

            @JavascriptInterface
            override fun postMessage(callbackId: String, category: String, action: String, argsStringfy: String) {
                // Passes all four strings to callNativeApp unchanged; nothing is parsed here.
                webBridgeManager?.callNativeApp(callbackId, category, action, argsStringfy)
            }

            @JavascriptInterface
            override fun tooLowVersion() {
                Toast.makeText(activity, "스마트폰의 버전이 낮습니다. 일부 동작이 정상 작동 안할 수 있습니다.", Toast.LENGTH_SHORT).show()
            }

        }, bridgeName)

    }

    fun loadWithStartURL(startUrl: String) {
        // "?fetchCookie=1" or "?fetchCookie=true" gives true; "yes" or a missing parameter (null)
        // gives false.
        val isFetchCookie = Uri.parse(startUrl).getQueryParameter("fetchCookie").let {
            it == "1" || it == "true"
        }
        loadWithStartURL(startUrl, isFetchCookie)
    }

    fun loadWithStartURL(startUrl: String, fetchCookie: Boolean) {
        this.startUrl = startUrl

        // API hosts are served to the web view through their www counterparts
        if (startUrl.matches("""https://api.*\.sample-one\.example.*""".toRegex()) ||
            startUrl.matches("""https://api.*\.sample-two\.example.*""".toRegex())
        ) {
            this.startUrl = startUrl.replace("https://api", "https://www")
        }
        // Stays empty when fetchCookie is false or no token is stored, so loadUrl then sends no
        // extra headers.
        val extraHeaders = mutableMapOf<String, String>().apply {
            if (fetchCookie) {
                pref.getString(PrefKeys.accessToken, null)?.let {
                    put("x-auth-token", it)
                    put("fetch-cookie", "1")
                }
            }
        }
        loadUrl(this.startUrl, extraHeaders)
    }

    interface HomeWebViewBridge {
        fun onEvent(eventType: String, data: String)
        fun postMessage(callbackId: String, category: String, action: String, argsStringfy: String)
        fun tooLowVersion()
    }


}
