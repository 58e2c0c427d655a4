/*
 * Opens the vote web page with cookies fetched, and sets HomeFragement.shouldReload so the home
 * screen reloads.
 */
package co.zaldaza.android.view.home

import android.os.Bundle

import co.zaldaza.android.API_ENDPOINT
import co.zaldaza.android.util.WebViewActivity

class VoteActivity : WebViewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        startUrl = "$API_ENDPOINT/web/votes/app"
        setTitle("투표")
        fetchCookie = true
        super.onCreate(savedInstanceState)
        HomeFragement.shouldReload = true
    }
}
