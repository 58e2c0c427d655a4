/*
 * A web view screen for the surveys page that also marks the home screen to reload.
 */
package co.zaldaza.android.view.home

import android.os.Bundle

import co.zaldaza.android.API_ENDPOINT
import co.zaldaza.android.util.WebViewActivity

class SurveyActivity: WebViewActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        // These are set before super.onCreate, so they are already in place when the base onCreate
        // runs.
        startUrl = API_ENDPOINT + "/web/surveys"
        title = "설문"
        fetchCookie = true
        super.onCreate(savedInstanceState)
        // Set every time the survey screen is created.
        HomeFragement.shouldReload = true
    }
}
