/*
 * Shows the household's residents in a two-column grid. onCreate sets up the layout, back button
 * and title, then requests the residents once. The adapter and grid layout manager are attached
 * only when that request succeeds, so on failure the list stays empty. A loading overlay covers
 * the request, and each resume logs a screen view.
 */
package co.zaldaza.android.view.more

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager

import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.lib.AnalyticsManager
import co.zaldaza.android.lib.LoadingView
import co.zaldaza.android.lib.extensions.addBackButton

import kotlinx.android.synthetic.main.activity_resident.*

class ResidentsActivity : AppCompatActivity() {

    // Assigned only in the success branch of loadData; reading it earlier throws.
    private lateinit var adapter: ResidentItemAdapter

    private val loadingView: LoadingView by lazy { LoadingView(this) }
    private val api: APIManager by lazy { APIManager(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resident)
        addBackButton { finish() }
        actionBarTitle.text = "세대정보"

        loadData()
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager(this).screenView("Family", "ResidentsActivity")
    }

    private fun loadData() {
        loadingView.start()
        api.getResidents {
            loadingView.stop()

            if (it.isSuccess) {
                // A success is taken to carry a result; a null result here throws.
                adapter = ResidentItemAdapter(this, it.result!!.content)
                residentLayout.adapter = adapter
                residentLayout.layoutManager = GridLayoutManager(applicationContext, 2)
            } else {
                api.basicErrorHandling(this, it)
            }
        }
    }

}
