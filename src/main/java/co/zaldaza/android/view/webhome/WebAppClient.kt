/*
 * WebAppClient passes WebView page events to optional callbacks that the owner sets. It also
 * decides which URLs the WebView may load itself. Phone links, KakaoLink intent URLs and two share
 * URLs are handed to other apps. Returning true from the URL check keeps the WebView on its
 * current page, and every other URL loads normally.
 */
package co.zaldaza.android.view.webhome

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import mu.KotlinLogging

/**
 * The activity starts external intents and is the context for toasts, so it must outlive this
 * client.
 */
class WebAppClient(val activity: Activity) : WebViewClient() {

    val log = KotlinLogging.logger {}

    /**
     * All three callbacks start as null. Each hook calls super and logs first, then calls its
     * callback only if one has been set.
     */
    var pageStartedCallback: (() -> Unit)? = null
    var pageFinishedCallback: (() -> Unit)? = null
    var pageReceivedErrorCallback: (() -> Unit)? = null

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        log.info { "WebAppClient: onPageStarted" }
        pageStartedCallback?.invoke()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        log.info { "WebAppClient: onPageFinished" }
        pageFinishedCallback?.invoke()
    }

    /**
     * A null request counts as the main frame, because null != false, so the error callback still
     * fires.
     */
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)

        log.info { "WebAppClient: onReceivedError" }
        // Only the page itself failing shows the error views; a failed image or script leaves the page up.
        if (request?.isForMainFrame != false) pageReceivedErrorCallback?.invoke()
    }
    /**
     * Both overloads go through handleUrl. This covers WebView versions that call either
     * signature.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
        return handleUrl(request.url.toString())
    }


    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return handleUrl(url)
    }

    /**
     * Returns true when the URL was handed elsewhere or dropped, and false to let the WebView load
     * it. A null URL is left to the WebView.
     */
    private fun handleUrl(url: String?): Boolean{
        if (url == null){
            return false
        }


        // For example, "tel:021234" has scheme "tel". ACTION_DIAL only fills in the dialer and
        // does not place the call. If no dialer exists, a toast is shown, and true is still
        // returned either way.
        when(Uri.parse(url).scheme){
            "tel" -> {
                try {
                    activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, "해당 앱을 설치해주세요", Toast.LENGTH_SHORT).show()
                }
                return true
            }
        }
        // The URL is parsed as an intent: URI, so its action, data and package come from the page
        // itself.
        if (url.startsWith("intent:kakaolink://")){
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            // The page names only an app that a link may open, never one of its parts.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            // If no app takes the intent, the Play Store listing opens instead. If that also
            // fails, the outer catch swallows the error. The result is true in every case, so the
            // WebView never tries to load the intent: URL.
            try {
                try {
                    activity.startActivity(intent)
                    return true
                } catch (e: ActivityNotFoundException) {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.kakao.talk")))
                    return true
                }
            } catch (te: Throwable) {
            }
            return true
        }
        // These https share pages are sent to ACTION_VIEW so that an installed app or the browser
        // handles them. If nothing can, a toast is shown, and the WebView still does not load
        // them.
        if (url.startsWith("https://band.us/plugin/share") || url.startsWith("https://share.naver.com/web/shareView")) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                try {
                    activity.startActivity(intent)
                    return true
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, "해당 앱을 설치해주세요", Toast.LENGTH_SHORT).show()
                    return true
                }
            } catch (te: Throwable) { }
            return true
        }
        // Any other URL, including plain http(s), stays in this WebView.
        return false
    }
}
