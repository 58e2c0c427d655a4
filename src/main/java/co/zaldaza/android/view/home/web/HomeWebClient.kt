package co.zaldaza.android.view.home.web

import android.app.Activity
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar

import co.zaldaza.android.lib.webview.WebClient

/** The home page's client: WebClient, plus the page-started and page-error hooks of HomeWebView. */
class HomeWebClient(progressBar: ProgressBar, activity: Activity) : WebClient(progressBar, activity) {

    /**
     * Null means no hook; the page events still reach WebClient.
     */
    var additionalPageStartedCallback: (() -> Unit)? = null
    var additionalPageReceivedErrorCallback: (() -> Unit)? = null

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // WebClient's own handling runs before the hook.
        super.onPageStarted(view, url, favicon)
        additionalPageStartedCallback?.invoke()
    }

    /**
     * A null request counts as the main frame (the check is != false), so the error views still
     * show.
     */
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Only the page itself failing shows the error views; a failed image or script leaves the page up.
        if (request?.isForMainFrame != false) additionalPageReceivedErrorCallback?.invoke()
    }
}
