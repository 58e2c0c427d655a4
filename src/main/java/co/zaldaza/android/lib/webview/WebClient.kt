/*
 * Drives a WebView's progress bar through page start, finish and error, and decides which
 * navigations are taken out of the WebView. Both shouldOverrideUrlLoading overloads call checkUrl,
 * which tests the URL in a fixed order: ispmobile links, Play Store links, the tel, jalsalda and
 * mytown schemes, then any other non-web scheme, which is launched as an intent. A true result
 * means the app handled the link and the WebView must not load it; false lets the WebView load it
 * itself. onPageFinished also clears history once when a MyTownWebView asks for it, then runs an
 * optional extra callback.
 */
package co.zaldaza.android.lib.webview

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat.startActivity

import co.zaldaza.android.R
import co.zaldaza.android.util.WebViewActivity
import co.zaldaza.android.view.MainActivity

import java.net.URISyntaxException

open class WebClient(var progressBar: ProgressBar, val activity: Activity): WebViewClient() {

    /**
     * Optional hook run after each finished page, once the progress bar is hidden; when null,
     * nothing extra runs.
     */
    var additionalPageFinishedCallback: (() -> Unit)? = null

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Reset to 0 so a bar left at 100 by the previous page starts over on each new load.
        progressBar.progress = 0
        progressBar.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        if(view is MyTownWebView) {
            // The flag is cleared before clearHistory, so history is wiped only once per request,
            // on the first page that finishes after it was set.
            if (view.shouldClearHistory) {
                view.shouldClearHistory = false
                view.clearHistory()
            }
        }
        super.onPageFinished(view, url)
        progressBar.progress = 100
        progressBar.visibility = View.GONE

        additionalPageFinishedCallback?.invoke()
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Errors hide the bar the same way a finished load does, so a failed load also ends with
        // the bar hidden.
        progressBar.progress = 100
        progressBar.visibility = View.GONE
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
        // Newer overload; passes the full request URL as a string into the same checkUrl logic as
        // the String overload.
        return checkUrl(request.url.toString())
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return checkUrl(url)
    }

    open fun checkUrl(url: String?): Boolean {
        // Stays false unless a branch handles the URL; false lets the WebView load the URL itself.
        var call = false
        val uri = Uri.parse(url)

        /**
         * Test for ISP
         */
        if(url != null && url.startsWith("ispmobile://")) {
            // Counted as handled either way: if no app can take the link, the install dialog is
            // shown instead of the WebView loading it.
            val intent = Intent(Intent.ACTION_VIEW, uri)
            try {
                activity.startActivity(intent)
                call = true
            } catch (e: ActivityNotFoundException) {
                showDialog()
                call = true
            }

            return call
        }

        /**
         * Google Play Store
         */
        if((url != null && url.startsWith("https://play.google.com/store/apps/details?id=")) || (url != null && url.startsWith("market://details?id="))) {
            val id = uri.getQueryParameter("id")
            if(id != null && id != "") {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+id))
                activity.startActivity(intent)
            }

            return true
        }

        /**
         * Custom Protocol
         */
        when(uri.scheme) {
            "tel" -> {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call; if no dialer exists, only a toast is shown and the link still counts as
                // handled.
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, "해당 앱을 설치해주세요", Toast.LENGTH_SHORT).show()
                }
                return true
            }

            "jalsalda", "mytown" -> {
                // Only the commands host with the paths /back, /open and /close acts; any other
                // host or path is still swallowed because true is returned regardless.
                when (uri.host) {
                    "commands" -> {
                        when (uri.path) {
                            "/back" -> {
                                if (activity is WebViewActivity) {
                                    activity.onBackPressed()
                                }
                            }

                            "/open" -> {
                                // Hands the url query value to whatever app handles ACTION_VIEW
                                // for it.
                                val openUrl = uri.getQueryParameter("url")
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse(openUrl)
                                activity.startActivity(intent)
                            }

                            "/close" -> {
                                // If this activity is the task root, finishing it would leave no
                                // screen, so MainActivity is started first.
                                if(activity.isTaskRoot) {
                                    activity.startActivity(Intent(activity, MainActivity::class.java))
                                }
                                activity.finish()
                            }
                        }
                    }
                }

                return true
            }
        }


        /**
         * Other schemes are launched as intents
         */
        if (
            url != null
            && !url.startsWith("http://")
            && !url.startsWith("https://")
            && !url.startsWith("javascript:")
        ) {
            // Reached only by schemes not matched above; http, https and javascript URLs skip this
            // block and return false, so the WebView loads them.
            var intent: Intent?

            try {
                // Parses intent: URIs and other schemes into an Intent; a malformed URI returns
                // false and the WebView is left to load it.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            } catch (ex: URISyntaxException) {
                return false
            }

            // Adding BROWSABLE and removing component and selector means only activities that
            // accept browsable links can be resolved.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null

            try {
                startActivity(
                    activity,
                    intent,
                    null
                )
            } catch (e: ActivityNotFoundException) {
                if (url.startsWith("ispmobile://")) {
                    return false
                }
                // For intent: URIs with no matching app, the launch is retried using only the
                // parsed intent's data as a plain ACTION_VIEW.
                if (url.startsWith("intent")) {
                    try {
                        // 인텐트를 분석함.
                        val parsedIntent: Intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(parsedIntent.dataString)

                        startActivity(
                            activity,
                            intent,
                            null
                        )
                        return true
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()

                        try {
                            // If that retry also fails, the user is sent to the market page for
                            // the intent's package.
                            val parsedIntent: Intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                            val marketIntent = Intent(Intent.ACTION_VIEW)
                            marketIntent.setData(Uri.parse("market://details?id=" + parsedIntent.getPackage()))

                            startActivity(
                                activity,
                                marketIntent,
                                null
                            )
                        } catch (ne: java.lang.Exception) {
                            ne.printStackTrace()
                        }
                    }
                }
            }

            // Any non-web scheme counts as handled, even when every launch attempt failed, so the
            // WebView never loads it.
            call = true
        }

        return call
    }

    /***
     * 모바일 ISP 미설치시 Dialog에서 이동
     */
    private fun showDialog() {
        // Shown when no app takes an ispmobile link. Install loads an install page into the
        // activity's webView and then finishes; both buttons end the activity.
        AlertDialog.Builder(activity)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("알림")
            .setMessage("모바일 ISP 어플리케이션이 설치되어 있지 않습니다. \n 설치를 눌러 진행 해 주십시오. \n 취소를 누르면 결제가 취소 됩니다.")
            .setPositiveButton(
                "설치"
            ) { dialog: DialogInterface?, which: Int ->
                if (activity is WebViewActivity) {
                    activity.findViewById<MyTownWebView>(R.id.webView)
                        .loadUrl("http://mobile.vpay.co.kr/jsp/MISP/andowb.jsp")
                }
                activity.finish()
            }
            .setNegativeButton(
                "취소"
            ) { dialog: DialogInterface?, which: Int ->
                Toast.makeText(activity, "(-1)결제를 취소 하셨습니다.", Toast.LENGTH_SHORT)
                    .show()
                activity.finish()
            }.show()
    }
}
