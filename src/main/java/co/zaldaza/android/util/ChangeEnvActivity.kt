/*
 * Lets the user switch the app between server environments. Each button hands a set of API, SSR
 * and patrol base URLs to changeEnv. changeEnv assigns them to the global endpoint variables,
 * persists them through AppPref, re-initializes AnalyticsManager, and finishes with RESULT_OK. The
 * local choice first opens a dialog for editing the API and SSR URLs and derives the patrol URL
 * from the edited SSR value.
 */
package co.zaldaza.android.util

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import co.zaldaza.android.API_ENDPOINT
import co.zaldaza.android.PATROL_ENDPOINT
import co.zaldaza.android.R
import co.zaldaza.android.SSR_ENDPOINT
import co.zaldaza.android.lib.AnalyticsManager
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.extensions.setOnThrottleClickListner
import co.zaldaza.android.lib.extensions.toast

class ChangeEnvActivity : AppCompatActivity() {

    /**
     * Lazy, so the AppPref is built on first access from a click handler rather than during
     * construction.
     */
    val pref by lazy { AppPref(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_env)

        findViewById<Button>(R.id.prodBtn).setOnThrottleClickListner {
            changeEnv("https://api.service.example", "https://webapp.portal.example", "https://security.portal.example")
        }

        findViewById<Button>(R.id.stagingBtn).setOnThrottleClickListner {
            changeEnv("https://api-test.service.example", "https://webapp-test.portal.example", "https://security-test.portal.example")
        }

        findViewById<Button>(R.id.preStagingBtn).setOnThrottleClickListner {
            changeEnv("https://api-pre-test.portal.example", "https://webapp-pre-test.portal.example", "https://security-pre-test.portal.example")
        }

        findViewById<Button>(R.id.localBtn).setOnThrottleClickListner {
            changeEnv("http://10.10.10.2:8080", "http://10.10.10.2:3000", "http://10.10.10.2:3001")
        }
    }

    private fun finishWithResult() {
        // The result is set before finish so the launching screen receives RESULT_OK.
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun changeEnv(endpoint: String, ssrEndpoint: String, patrolEndpoint: String) {
        // The local case is recognized only by an exact match with the API URL the local button
        // passes. Any other URL writes all three given values immediately, with no dialog.
        if (endpoint == "http://10.10.10.2:8080") {

            val dlgView = LayoutInflater.from(this).inflate(R.layout.view_two_edittext, null, false)
            dlgView.findViewById<EditText>(R.id.apiEdit).setText(endpoint)
            dlgView.findViewById<EditText>(R.id.ssrEdit).setText(ssrEndpoint)

            // Nothing is stored until "change" is pressed. Dismissing the dialog leaves the
            // endpoints untouched and the activity open.
            AlertDialog.Builder(this).setTitle(endpoint).setView(dlgView).setPositiveButton("change") { _: DialogInterface, _: Int ->


                dlgView.findViewById<EditText>(R.id.apiEdit).text.toString().let {
                    API_ENDPOINT = it
                    pref.put(PrefKeys.APIEndpoint, it)
                }

                dlgView.findViewById<EditText>(R.id.ssrEdit).text.toString().let {
                    SSR_ENDPOINT = it
                    pref.put(PrefKeys.SSREndpoint, it)

                    if (it.contains(":")) {
                        try {
                            // patrol endpoint uses the same host as SSR, on port 3001
                            val elms = it.split(":")
                            "${elms[0]}:${elms[1]}:3001".let { patrolUrl ->
                                PATROL_ENDPOINT = patrolUrl
                                pref.put(PrefKeys.patrolEndpoint, patrolUrl)
                            }
                        } catch (e: Exception) {
                            toast("로컬 ip 형식을 잘 맞춰주세요")
                        }

                    }
                }

                // Runs only after the edited endpoints have been assigned and saved.
                AnalyticsManager(this).initialize()
                finishWithResult()
            }.show()
        } else {
            API_ENDPOINT = endpoint
            pref.put(PrefKeys.APIEndpoint, endpoint)

            SSR_ENDPOINT = ssrEndpoint
            pref.put(PrefKeys.SSREndpoint, ssrEndpoint)

            PATROL_ENDPOINT = patrolEndpoint
            pref.put(PrefKeys.patrolEndpoint, patrolEndpoint)

            AnalyticsManager(this).initialize()
            finishWithResult()
        }
    }
}
