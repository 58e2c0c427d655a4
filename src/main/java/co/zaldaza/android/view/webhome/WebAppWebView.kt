/*
 * WebAppWebView is a WebView set up once by setup, which must run before loadWithStartURL so that
 * clients and bridges exist for the first page. Setup ties page start and page error to the
 * activity's error views. It also turns on JavaScript, multiple windows and DOM storage, and
 * exposes two JavaScript objects. One is an analytics interface and the other is a bridge whose
 * postMessage is forwarded to WebBridgeManager. Loading rewrites api hosts to www and can attach
 * the stored access token as headers.
 */
package co.zaldaza.android.view.webhome

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast

import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.webview.ChromeClient
import co.zaldaza.android.lib.webview.WebBridgeManager

import mu.KotlinLogging

class WebAppWebView : WebView {

    /**
     * Stays null until setup runs.
     */
    var chromeClient: ChromeClient? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    val log = KotlinLogging.logger { }
    private val pref by lazy { AppPref(context) }

    /**
     * Makes setup run only once. A later call returns at once, even with a different activity, so
     * the first activity's callbacks and bridge stay in place.
     */
    private var initialized = false
    var webBridgeManager: WebBridgeManager? = null

    /**
     * Holds the URL after any api-to-www rewrite, not the value passed in.
     */
    private var startUrl: String = ""

    var clearHistoryWhenPageFinished = false
    var shouldClearHistory = false
    @SuppressLint("SetJavaScriptEnabled")
    fun setup(titleTextView: TextView?, activity: AbstractWebAppActivity) {

        if (initialized)
            return

        overScrollMode = View.OVER_SCROLL_NEVER
        initialized = true
        // Only the start and error callbacks are set. Starting any load hides the error views, so
        // a retry clears an earlier error screen.
        webViewClient = WebAppClient(activity).apply {
            pageStartedCallback = {
                activity.hideErrorViews()
            }
            pageReceivedErrorCallback = {
                activity.showErrorViews()
            }
        }

        // The setting is static and applies to every WebView in the process. It is on only in
        // debuggable builds.
        WebView.setWebContentsDebuggingEnabled(context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        chromeClient = ChromeClient(null, activity)
        webChromeClient = chromeClient

        settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            domStorageEnabled = true
            // Page text stays at 100% whatever the system font scale is.
            textZoom = 100
        }


        webBridgeManager = WebBridgeManager(activity, this, null)

        addJavascriptInterface(AnalyticsWebInterface(context), AnalyticsWebInterface.TAG)

        //To call Native App from JS
        val interfaceName = "jalsaldaInterface"
        // Page scripts reach this object as jalsaldaInterface. Only the @JavascriptInterface
        // methods are callable. They run off the UI thread, which is why evaluateJavascript is
        // posted with runOnUiThread.
        addJavascriptInterface(object : HomeWebViewBridge {

            @JavascriptInterface
            override fun tooLowVersion() {
                Toast.makeText(activity, "스마트폰의 버전이 낮습니다. " +
                        "일부 동작이 정상 작동 안할 수 있습니다.", Toast.LENGTH_SHORT)
                        .show()
            }

            @JavascriptInterface
            override fun onEvent(eventType: String, data: String) {
                try {
                    // Only "OnLoad" is acted on. Other event types, and data for every event, are
                    // ignored.
                    when (eventType) {
                        "OnLoad" -> {
                            // Below API 21, a click listener is attached to each file input so
                            // that clicking it shows the low-version toast. hasOwnProperty keeps
                            // the loop to the list's own indices.
                            if (Build.VERSION.SDK_INT < 21){
                                // Warn on file inputs when the OS version is too low
                                activity.runOnUiThread {
                                    try {
                                        evaluateJavascript(
                                            "var _files = document.querySelectorAll('input[type=file]'); for (var i in _files){ if(_files.hasOwnProperty(i)){ _files[i].addEventListener('click', function(e){" +
                                                    interfaceName +
                                                    ".tooLowVersion();})}}"
                                        ) { }
                                    } catch (e: Exception) {
                                        log.error(e.message, e)
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Toast.makeText(activity, "이벤트 에러가 발생했습니다.\n${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

            @JavascriptInterface
            override fun postMessage(callbackId: String, category: String, action: String, argsStringfy: String) {
                // The bridge manager is read at call time, so if it is null the call is dropped.
                webBridgeManager?.callNativeApp(callbackId, category, action, argsStringfy)
            }

        }, interfaceName)
    }


    fun loadWithStartURL(startUrl: String){
        // Only "1" or "true" turns this on, and the match is case-sensitive. For example,
        // "?fetchCookie=TRUE" or a missing parameter gives false.
        val fc = Uri.parse(startUrl).getQueryParameter("fetchCookie")
        loadWithStartURL(startUrl, fetchCookie = fc == "1" || fc == "true")
    }

    fun loadWithStartURL(startUrl: String, fetchCookie: Boolean) {

        this.startUrl = startUrl
        if (startUrl.matches(Regex("https://api.*\\.my-town\\.co.*"))
            || startUrl.matches(Regex("https://api.*\\.jalsalda\\.com.*"))){
            this.startUrl = startUrl.replace("https://api", "https://www")
        }

        val extraHeader = mutableMapOf<String, String>()
        // Headers are added only when a token is stored. Without one, the map stays empty and the
        // page loads with no auth headers.
        if (fetchCookie){
            pref.getString(PrefKeys.accessToken, null)?.let {
                extraHeader["x-auth-token"] = it
                extraHeader["fetch-cookie"] = "1"
            }
        }

        // The extra headers go only with this load request.
        loadUrl(this.startUrl, extraHeader)
    }

    interface HomeWebViewBridge {
        fun tooLowVersion()
        fun onEvent(eventType: String, data: String)
        fun postMessage(callbackId: String, category: String, action: String, argsStringfy: String)
    }

}
