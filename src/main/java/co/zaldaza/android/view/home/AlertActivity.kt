/*
 * Asks the user to confirm calling a market, using a Market passed in the intent under "market" to
 * fill brand, branch and contact fields. Confirm logs an analytics event, opens the dialer with
 * the contact and closes; cancel logs a Cancel event and closes.
 */
package co.zaldaza.android.view.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import co.zaldaza.android.R
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.extensions.setOnThrottleClickListner
import co.zaldaza.android.model.crawling.Market
import kotlinx.android.synthetic.main.activity_alert.*

class AlertActivity: AppCompatActivity() {

	var market: Market? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_alert)

		market = intent?.getSerializableExtra("market") as Market

		brandNameTextView.text = market?.brandName
		branchNameTextView.text = market?.branchName
		midTextView.text = market?.contact

		positiveBtn.setOnThrottleClickListner {
			// With no contact, confirm does nothing: no event, no dialer, and the screen stays
			// open.
			market?.contact?.let {
				// item_name is the contact cut to its first 50 characters.
				AnalyticsWebInterface(this).logEvent(
					"select_content", mapOf(
						"content_type" to "Mart",
						"item_category" to "Call",
						"item_category2" to "Ok",
						"item_name" to it.take(50),
						"item_id" to market?.id
					)
				)
				// ACTION_DIAL only fills the number into the dialer; the user still places the
				// call.
				startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it")))
				finish()
			}
		}

		cancelBtn.setOnThrottleClickListner {
			// Here item_name is brand and branch joined by a space, then cut to 50 characters; a
			// null part shows as "null".
			AnalyticsWebInterface(this).logEvent(
				"select_content", mapOf(
					"content_type" to "Mart",
					"item_category" to "Call",
					"item_category2" to "Cancel",
					"item_name" to "${market?.brandName} ${market?.branchName}".take(50),
					"item_id" to market?.id
				)
			)
			finish()
		}

	}

}
