/*
 * Hosts a WebView for the move-reservation web flow. onCreate wires the progress and URL handling
 * clients, enables JavaScript and builds the entry URL, moving it from the api host to the www
 * host. It sends auth headers when a token is stored and exposes the analytics bridge to page
 * scripts. Back presses return to the splash screen for push launches; otherwise they step back
 * through web history, except on the entry, result and history pages. On history pages WebClient
 * adds a share button that hides part of the page, waits and hands a screenshot to
 * screenshotSharing, which saves a PNG and opens a share chooser.
 */
package co.zaldaza.android.view.home

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import co.zaldaza.android.API_ENDPOINT
import co.zaldaza.android.R
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.extensions.addBackButton
import co.zaldaza.android.lib.extensions.addButtonToActionBar
import co.zaldaza.android.lib.extensions.createActionBarBtn
import co.zaldaza.android.lib.extensions.deleteButtonToActionBar
import co.zaldaza.android.lib.webview.ChromeClient
import co.zaldaza.android.view.SplashActivity
import co.zaldaza.android.view.board.common.toSimpleString
import com.google.android.material.button.MaterialButton
import java.io.File
import java.io.FileOutputStream

class MoveActivity : AppCompatActivity() {
    /**
     * Lazy, so AppPref is built on first use, once the activity can serve as its context.
     */
    private val pref by lazy { AppPref(this) }
    /**
     * Holds the share button currently in the action bar, so the next history page can remove it
     * and checkUrl can hide it.
     */
    private var shareBtn: MaterialButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_move)


        findViewById<MoveWebView>(R.id.webView).webViewClient = WebClient(findViewById<ProgressBar>(R.id.progressBar), this)
        findViewById<MoveWebView>(R.id.webView).webChromeClient = ChromeClient(findViewById<ProgressBar>(R.id.progressBar), null)
        findViewById<MoveWebView>(R.id.webView).apply {
            settings.javaScriptEnabled = true

        }

        addBackButton {
            onBackPressed()
        }
        var moveUrl = "$API_ENDPOINT/web/move_reservation/entry"
        // The web pages are served from the www host rather than the api host
        if (Regex("https://api.*\\.my-town\\.co.*").matches(moveUrl)) {
            // Only the scheme and host prefix change; the path stays the same.
            moveUrl = moveUrl.replace("https://api", "https://www")
        }
        findViewById<TextView>(R.id.actionBarTitle).text = "입주예약"

        // Left empty when no token is stored, so the page then loads without extra headers.
        var additionalHttpHeaders = mutableMapOf<String, String>()
        var accessToken = this.pref.getString(PrefKeys.accessToken, null)
        if (accessToken != null) {
            additionalHttpHeaders.put("x-auth-token",accessToken)
            additionalHttpHeaders.put("fetch-cookie","1")
        }

        // WebView only injects interfaces on the next page load, so this has to happen before
        // loadUrl for the entry page to see it.
        findViewById<MoveWebView>(R.id.webView).addJavascriptInterface(
                AnalyticsWebInterface(this),
                AnalyticsWebInterface.TAG
            )

        findViewById<MoveWebView>(R.id.webView).loadUrl(moveUrl, additionalHttpHeaders)
    }

    override fun onBackPressed() {
        // Defaults to false, so a normal launch takes the web-history path.
        val isPush = intent.getBooleanExtra("isPush", false)
        if (isPush) {
            var intent = Intent(this, SplashActivity::class.java)
            startActivity(intent)
            finish()
        } else {
            if (findViewById<MoveWebView>(R.id.webView).canGoBack()) {
                // On the entry, result and history pages back closes the activity even when web
                // history exists. A null URL counts as none of them and goes back in history.
                if ((findViewById<MoveWebView>(R.id.webView).url?.contains("/web/move_reservation/entry") != true)
                    && (findViewById<MoveWebView>(R.id.webView).url?.contains("/web/move_reservation/result") != true)
                    && (findViewById<MoveWebView>(R.id.webView).url?.contains("/web/move_reservation/history") != true)
                ) {
                    findViewById<MoveWebView>(R.id.webView).goBack()
                    return
                }
            }
            finish()
        }
    }


    inner class WebClient(var progressBar: ProgressBar, val activity: MoveActivity) : WebViewClient(){
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            // A new share button is created on every page start whose URL contains "/history", in
            // place of the one before.
            if(url?.contains("/history") == true){

                // The result may be null, hence the safe call when attaching the click listener.
                var sharedbutton = createActionBarBtn(activity, null, "공유하기",
                    ContextCompat.getColor(activity, R.color.colorPrimary))
                sharedbutton?.setOnClickListener {
                    // Scroll to the top and hide the prev button before taking the screenshot
                    findViewById<MoveWebView>(R.id.webView)?.loadUrl("javascript:var sc = scroll(0,0);")
                    findViewById<MoveWebView>(R.id.webView)?.loadUrl("javascript:var x = document.querySelector('.move-reservation-prev-button-section').style.visibility = 'hidden';")
                    // The one-second delay gives the page time to apply the scroll and the hiding
                    // before the capture.
                    Handler().postDelayed({
                        screenshotSharing(activity, view, findViewById<LinearLayout>(R.id.webViewContainer))
                    },1000)

                }
                // The history page's earlier button goes, so only the one tracked here is shown.
                activity.deleteButtonToActionBar(shareBtn)
                // Once added, this one is tracked as shareBtn so the next history page start can
                // remove it.
                activity.addButtonToActionBar(sharedbutton)

                shareBtn = sharedbutton
            }

            // Reset on every page start, so the bar reflects only the current load until
            // onPageFinished or onReceivedError hides it.
            progressBar.progress = 0
            progressBar.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            progressBar.progress = 100
            progressBar.visibility = View.GONE
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            // A failed load hides the bar the same way a finished load does, so it never stays on
            // screen after an error.
            super.onReceivedError(view, request, error)
            progressBar.progress = 100
            progressBar.visibility = View.GONE
        }

        /**
         * Both overloads route to checkUrl, so older and newer WebView callbacks treat URLs alike.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            return checkUrl(url)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return checkUrl(url)
        }

        /**
         * Returns true when the URL is handled natively, by dialing or by closing the activity.
         * Returns false to let the WebView load it.
         */
        fun checkUrl(url: String?): Boolean {

            if(url?.startsWith("tel:") == true){
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // With no dialer app a toast is shown, but true is still returned so the
                    // WebView does not try to load the tel: URL.
                    Toast.makeText(activity, "해당 앱을 설치해주세요", Toast.LENGTH_SHORT).show()
                }
                return true
            }
            if(url?.startsWith("mytown://commands/close") == true){
                activity.finish()
                return true
            }


            // Any non-history URL hides the share button. A null URL makes the check false, so the
            // button is left as it is.
            if(shareBtn != null && url?.contains("/history") == false) {
                shareBtn?.visibility = View.GONE
            }


            return false
        }
    }

}

//잘 살아보세 입주예약증 메시지 공유 기능 처리
fun screenshotSharing(context: Context, webView: WebView?, container: ViewGroup) {

    // Runs once WebViewScreenShot delivers the captured bitmap. It writes the bitmap as a PNG in
    // the external cache, turns it into a content URI and sends it through a share chooser.
    val onScreenShotGenCompleted: (bitmap: Bitmap) -> Unit = { bitmap: Bitmap ->

        var fileName = "myTown_Photo_" + toSimpleString() + ".png"
        try {
            val file = File(context.externalCacheDir, fileName)
            // createNewFile returns false for an existing file, and the stream below then
            // overwrites it.
            file.createNewFile()
            val fos = FileOutputStream(file)
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.close()

            // The authority has to match a FileProvider declared for the app; a mismatch throws
            // and ends in the catch below.
            val uri = FileProvider.getUriForFile(context, "co.zaldaza.android.fileprovider", file)

            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_TITLE, "잘살아보세 입주예약증")
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.putExtra(Intent.EXTRA_TEXT, "공유")
            // The createChooser overload with an IntentSender exists from API 22 on, so older
            // devices get the plain chooser. The broadcast to ApplicationSelectorReceiver fires
            // when the user picks a target. Request code 0 with FLAG_UPDATE_CURRENT reuses the
            // same PendingIntent on each share.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                val receiver = Intent(context, ApplicationSelectorReceiver::class.java)
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    receiver,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
                context.startActivity(
                    Intent.createChooser(
                        intent, "잘살아보세 입주예약증",
                        pendingIntent.intentSender
                    )
                )

            } else {
                context.startActivity(
                    Intent.createChooser(
                        intent,
                        "잘살아보세 입주예약증"
                    )
                )
            }

            //다시 띄워야함.
            if(webView != null) {
                // Restores the section hidden before the capture. This runs only when every
                // earlier step in the try succeeds.
                webView!!.loadUrl("javascript:var y = document.querySelector('.move-reservation-prev-button-section').style.visibility = 'unset';")
            }

        } catch (e: Exception) {
            println(e)
            // Any failure while writing the file or starting the chooser ends here with a toast.
            Toast.makeText(context, "공유에 실패하였습니다.", Toast.LENGTH_SHORT).show()
        }
    }

    // Starts the capture; the callback above runs when the bitmap is ready.
    WebViewScreenShot(onScreenShotGenCompleted, webView!!).startScreenshot()
}
