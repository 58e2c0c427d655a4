/*
 * Shows the commerce web page from the API endpoint inside a fragment, with a progress bar and a
 * fixed action bar title. onViewCreated inflates nothing itself but finds the web view and
 * progress bar in the layout from onCreateView, sets the web view up, installs its own client, and
 * only then loads the start URL. The client sends http and https links off to a separate
 * WebViewActivity, so this fragment keeps showing the start page. onResume sets the status bar to
 * white each time the fragment returns to the foreground.
 */
package co.zaldaza.android.view.commerce

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.zaldaza.android.API_ENDPOINT
import co.zaldaza.android.R
import co.zaldaza.android.lib.extensions.setStatusBarColor
import co.zaldaza.android.lib.webview.MyTownWebView
import co.zaldaza.android.lib.webview.WebClient
import co.zaldaza.android.util.WebViewActivity
import co.zaldaza.android.view.MainActivity

class CommerceWebFragment: Fragment() {

    override fun onResume() {
        super.onResume()

        setStatusBarColor(R.color.colorWhite)
        val mainActivity = activity as MainActivity
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_web_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.actionBarTitle).text = "공동구매"

        val webView = requireView().findViewById<MyTownWebView>(R.id.webView)
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)

        webView.setup(progressBar, null, activity!!)

        // Assigning the client after setup replaces any client set earlier, so this override is
        // the one in effect when the page loads.
        webView.webViewClient = object: WebClient(progressBar, activity!!) {
            override fun checkUrl(url: String?): Boolean {
                // Any URL that starts with "http", https included, is opened in WebViewActivity
                // with the same title, the URL and fetchCookie true, and true reports it as
                // handled; null or other schemes fall through to WebClient's own check.
                return if(url != null && url.startsWith("http")) {
                    Intent(activity, WebViewActivity::class.java).apply {
                        putExtra("title", "공동구매")
                        putExtra("url", url)
                        putExtra("fetchCookie", true)
                    }.let {
                        startActivity(it)
                    }
                    true
                } else {
                    super.checkUrl(url)
                }
            }
        }

        // The start page is loaded only after the client is in place, so links on it already go
        // through checkUrl.
        val startUrl = "$API_ENDPOINT/web/commerce"
        webView.loadWithStartURL(
                startUrl,
                true
        )
    }

}
