/*
 * Sets up a WebView that loads the app's web pages and lets them talk to the native side. setup()
 * wires the page and chrome clients, JavaScript and cookie settings, and two JavaScript
 * interfaces; the initialized flag makes any later call return at once. loadWithStartURL()
 * rewrites api hosts to www and can attach the stored access token as headers for service hosts.
 * Page events write the companion's currentChatRoomId, which every instance shares.
 */
package co.zaldaza.android.lib.webview

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import co.zaldaza.android.API_ENDPOINT
import co.zaldaza.android.api.mapper
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.model.msg.WebViewData
import co.zaldaza.android.view.home.web.HomeWebView
import co.zaldaza.android.view.webhome.AbstractWebAppActivity

import com.fasterxml.jackson.core.type.TypeReference

import mu.KotlinLogging

class MyTownWebView : WebView {

    companion object {
        /**
         * Held in the companion, so one value is shared across all instances; it is set from
         * OnDataChanged events for ChatPage and becomes null when the id is missing or not an
         * integer.
         */
        var currentChatRoomId: Int? = null // 조심해서 쓰세요.
        var shouldPushService: Boolean = false

        fun isServiceUrl(url: String): Boolean {
            val uri = Uri.parse(url)
            // The pages of the API server in use get the session too, whatever its host and scheme.
            if (uri.host != null && uri.host == Uri.parse(API_ENDPOINT).host) return true
            if (uri.scheme?.toLowerCase() != "https") return false
            val host = uri.host?.toLowerCase() ?: return false
            return listOf("my-town.co", "jalsalda.com").any { host == it || host.endsWith(".$it") }
        }
    }

    val log = KotlinLogging.logger {}
    /**
     * One-shot flag: the page-finished callback clears the back history once and then resets the
     * flag.
     */
    var clearHistoryWhenPageFinished: Boolean = false

    var chromeClient: ChromeClient? = null

    /**
     * Lazy, so AppPref is created only on the first token lookup in loadWithStartURL.
     */
    private val pref by lazy {
        AppPref(context)
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    private var initialized = false

    fun setup(
            progressBar: ProgressBar,
            titleTextView: TextView?,
            activity: Activity
    ) {
        // Guards against a second call adding the clients and JavaScript interfaces again.
        if (initialized)
            return
        else
            initialized = true

        val client = WebClient(progressBar, activity).apply {
            // Clearing happens after the new page has finished, so the back stack then starts at
            // that page; a null page title is shown as an empty string.
            additionalPageFinishedCallback = {
                if (clearHistoryWhenPageFinished) {
                    clearHistoryWhenPageFinished = false
                    clearHistory()
                }

                titleTextView?.text = title ?: ""
            }
        }

        webViewClient = client

        // 인스펙션이 가능하도록 수정한다. (디버그 빌드에서만)
        WebView.setWebContentsDebuggingEnabled(context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

        // 웹뷰 속성을 수정한다.
        chromeClient = ChromeClient(progressBar, activity)
        webChromeClient = chromeClient
        this.settings.let {
            it.javaScriptEnabled = true             // JAVASCRIPT를 사용할 수 있도록 한다.
            it.domStorageEnabled = true             // Local Storage 를 사용할 수 있도록 한다.
            it.javaScriptCanOpenWindowsAutomatically = true  // window.open 을 사용할 수 있도록 한다.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                // On API 21 and later, http resources inside https pages are blocked.
                it.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        // 쿠키를 설정한다.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Third-party cookies can only be switched on per WebView from API 21.
                setAcceptThirdPartyCookies(this@MyTownWebView, true)
            }
        }


        // 웹 브릿지를 등록한다.
        if (activity is AbstractWebAppActivity) {
            // Only AbstractWebAppActivity hosts get a bridge manager; for other hosts it stays
            // null and postMessage below does nothing.
            webBridgeManager = WebBridgeManager(activity, this, null)
        }

        addJavascriptInterface(AnalyticsWebInterface(context), AnalyticsWebInterface.TAG)

        // The same name registers the interface and is written into the injected script, so the
        // page calls back into this object.
        val bridgeName = "webViewBridge"

        // 자바스크립트 인터페이스를 추가한다.
        addJavascriptInterface(object : WebViewBridge {
            @JavascriptInterface
            override fun tooLowVersion() {
                Toast.makeText(activity, "스마트폰의 버전이 낮습니다. 일부 동작이 정상 작동 안할 수 있습니다.", Toast.LENGTH_SHORT).show()
            }

            // WebView calls JavaScript interface methods on a background thread, which is why
            // WebView and state work below is posted with runOnUiThread.
            @JavascriptInterface
            override fun onEvent(eventType: String, data: String) {
                try {

                    // Event types other than OnLoad and OnDataChanged are ignored.
                    if (eventType == "OnLoad") {
                        // onLoad를 받게 되면, input[type=file]인 것들을 찾아서(없으면 걍 패스됨) 클릭 시 tooLowVersion을 호출하게 한다.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            activity.runOnUiThread {
                                try {
                                    // Every file input on the page gets a click listener that
                                    // calls tooLowVersion on this bridge; this runs only below API
                                    // 21.
                                    this@MyTownWebView.evaluateJavascript("var _files = document.querySelectorAll('input[type=file]'); for (var i in _files){ if(_files.hasOwnProperty(i)){ _files[i].addEventListener('click', function(e){" +
                                            "${bridgeName}.tooLowVersion();" +
                                            "})}" +
                                            "}") { }
                                } catch (e: Exception) {
                                    log.error(e.message, e)
                                }

                            }
                        }
                    } else if (eventType == "OnDataChanged"){
                        // Read here, inside the try: data the page sends malformed is answered with the toast below.
                        val obj = mapper.readValue(data, object : TypeReference<WebViewData>() {})
                        activity.runOnUiThread {

                            if (obj.view == "ChatPage") {
                                // A missing data map or id turns into the string "null", so
                                // toIntOrNull gives null; an id of 42 gives 42, and "abc" gives
                                // null.
                                val chatRoomId = obj.data?.get("id").toString().toIntOrNull()
                                currentChatRoomId = chatRoomId
                            }
                        }
                    }
                } catch (e: Exception) {
                    Toast.makeText(activity, "이벤트 에러가 발생했습니다.\n" + e.message, Toast.LENGTH_SHORT).show()
                }
            }
        }, bridgeName)

        // This interface only forwards postMessage to the bridge manager; its tooLowVersion and
        // onEvent do nothing.
        addJavascriptInterface(object: HomeWebView.HomeWebViewBridge {
            @JavascriptInterface
            override fun tooLowVersion() {
            }

            @JavascriptInterface
            override fun onEvent(eventType: String, data: String) {
            }

            @JavascriptInterface
            override fun postMessage(callbackId: String, category: String, action: String, argsStringfy: String) {
                webBridgeManager?.callNativeApp(callbackId, category, action, argsStringfy)
            }
        }, "jalsaldaInterface")
    }


    /**
     * Holds the URL that is actually loaded, after any api-to-www rewrite.
     */
    private var startUrl: String = ""

    fun loadWithStartURL(startUrl: String){

        // Only the query values "1" or "true" turn fetchCookie on: "...?fetchCookie=true" gives
        // true, while "yes" or a missing parameter gives false.
        val fetchCookie = Uri.parse(startUrl).getQueryParameter("fetchCookie") == "1" || Uri.parse(startUrl).getQueryParameter("fetchCookie") == "true"
        loadWithStartURL(startUrl, fetchCookie)
    }

    fun loadWithStartURL(
            startUrl: String,
            fetchCookie: Boolean
    ) {

        this.startUrl = startUrl
        if (Regex("https://api.*\\.my-town\\.co.*").matches(startUrl) || Regex("https://api.*\\.jalsalda\\.com.*").matches(startUrl)) {
            this.startUrl = startUrl.replace("https://api", "https://www")
        }

        val headers = mutableMapOf<String, String>()
        // The token headers are added only when fetchCookie is set, the rewritten URL is a service
        // URL and a token is stored; otherwise the page loads with no extra headers.
        if (fetchCookie && isServiceUrl(this.startUrl)) {
            val token = pref.getString(PrefKeys.accessToken, null)
            if (token != null) {
                headers["x-auth-token"] = token
                headers["fetch-cookie"] = "1"
            }
        }
        this.loadUrl(this.startUrl, headers)
    }

    /**
     * 자바스크립트 브릿지 호출을 처리한다.
     */
    var webBridgeManager: WebBridgeManager? = null

    var shouldClearHistory = false

    /**
     * 웹 뷰 인터페이스
     */
    interface WebViewBridge {

        /**
         * 스마트폰 버전이 너무 낮을때 호출된다.
         */
        fun tooLowVersion()

        /**
         * 이벤트 핸들러
         */
        fun onEvent(eventType: String, data: String)

    }
}
