/*
 * Hosts the home web page and passes tab and activity events on to it. onViewCreated wires the
 * reload button, sets up the HomeWebView with the progress bar, the hosting activity and this
 * fragment, then loads the page. The hosting activity must be an AbstractWebAppActivity, or the
 * cast in setup throws. Showing and hiding reach the page as onViewWillAppear and
 * onViewWillDisappear through the view's webBridgeManager. Activity results go on to its
 * chromeClient. Every lookup goes through view, so calls made while the fragment has no view do
 * nothing.
 */
package co.zaldaza.android.view.home.web

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.fragment.app.Fragment

import co.zaldaza.android.API_ENDPOINT
import co.zaldaza.android.R
import co.zaldaza.android.lib.extensions.setOnThrottleClickListner
import co.zaldaza.android.view.MainActivity
import co.zaldaza.android.view.webhome.AbstractWebAppActivity

/**
 * The home tab: the home web page in a HomeWebView, with its progress bar and the error view
 * whose button loads it again. The page's lifecycle events follow the tab being shown or hidden.
 */
class HomeWebFragment : Fragment() {

    /**
     * Looked up on each access, not cached, so it is null whenever the fragment has no view, and
     * each caller's ?. then skips its call.
     */
    private val homeWebView get() = view?.findViewById<HomeWebView>(R.id.homeWebView)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_home_web, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.newReloadBtn).setOnThrottleClickListner { startLoad() }
        homeWebView?.setup(view.findViewById(R.id.progressBar), null, activity as AbstractWebAppActivity, this)
        startLoad()
    }

    fun startLoad() {
        // Both the first load in onViewCreated and the error view's reload button come here, so a
        // reload always goes back to the same start address.
        homeWebView?.loadWithStartURL("$API_ENDPOINT/web/home", true)
    }

    fun showErrorViews() {
        view?.findViewById<View>(R.id.errorContainer)?.visibility = View.VISIBLE
    }

    fun hideErrorViews() {
        view?.findViewById<View>(R.id.errorContainer)?.visibility = View.GONE
    }

    /** The page handles back first; otherwise MainActivity's press-twice exit. */
    fun onBackPressed() {
        homeWebView?.webBridgeManager?.onHardwareBackPressed { (activity as? MainActivity)?.finishAPP() }
    }

    override fun onResume() {
        super.onResume()
        // A hidden tab is skipped here because onHiddenChanged already reports its appear and
        // disappear, so the page gets each change once.
        if (!isHidden) homeWebView?.webBridgeManager?.onViewWillAppear()
    }

    override fun onPause() {
        super.onPause()
        if (!isHidden) homeWebView?.webBridgeManager?.onViewWillDisappear()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The counterpart of the isHidden checks in onResume and onPause: switching tabs while the
        // activity is resumed is reported only from here.
        homeWebView?.webBridgeManager?.run { if (hidden) onViewWillDisappear() else onViewWillAppear() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded, whatever its request code, to the web view's chrome client.
        homeWebView?.chromeClient?.onActivityResult(requestCode, resultCode, data)
    }
}
