/*
 * Shows a terms page in a web view with a checkbox that sends the user's consent to the server.
 * When the launching intent carries an Agreement, the page, title and checkbox follow that
 * agreement, and a change calls setAgreement with its id. Otherwise the fixed marketing terms page
 * is loaded, the checkbox starts from the cached user's marketingAgreement, and a change calls
 * setMarketingAgreement. In both modes the checkbox is set to the requested value only after the
 * server reports success, and failures go to basicErrorHandling.
 */
package co.zaldaza.android.view.more

import android.os.Bundle
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.api.mapper
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.extensions.addBackButton
import co.zaldaza.android.lib.webview.MyTownWebView
import co.zaldaza.android.model.etc.Agreement
import co.zaldaza.android.model.user.User

import com.fasterxml.jackson.core.type.TypeReference

class MarketingTermsActivity : AppCompatActivity() {

    /**
     * Set once in onCreate from the intent extra; null selects the marketing mode.
     */
    var agreement: Agreement? = null
    private val pref: AppPref by lazy {
        AppPref(this)
    }
    internal val api: APIManager by lazy { APIManager(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_marketing_terms)
        this.addBackButton {
            finish()
        }
        this.findViewById<MyTownWebView>(R.id.webView).setup(
            findViewById(R.id.progressBar), null, this
        )

        // The safe cast turns a missing extra, or one of another type, into null.
        agreement = intent?.getSerializableExtra("agreement") as? Agreement
        agreement?.let {
            setViewsWithAgreement()
            // Returns from onCreate, so the run block below runs only when agreement is null.
            return
        } ?: run {
            this.findViewById<TextView>(R.id.actionBarTitle).text = "마케팅 수신 정보 약관"
            this.findViewById<MyTownWebView>(R.id.webView).loadWithStartURL("https://www.village-app.example/terms/marketing", false)
            // A missing or unparsable cached user leaves me null, so the box starts unchecked.
            val me = pref.getString(PrefKeys.me, null)?.let {
                try {
                    mapper.readValue(it, object : TypeReference<User>() {})
                } catch (e: Exception) {
                    null
                }
            }
            this.findViewById<CheckBox>(R.id.marketingCheckBox).isChecked = me?.marketingAgreement ?: false
            this.findViewById<CheckBox>(R.id.marketingCheckBox).setOnClickListener {
                // Read inside the click handler, after the box has already toggled, so this is the
                // value the user now wants.
                val shouldChange = this.findViewById<CheckBox>(R.id.marketingCheckBox).isChecked
                api.setMarketingAgreement(shouldChange) { r ->
                    if (r.isSuccess) {
                        Toast.makeText(this, "마케팅 수신 정보 동의가 변경되었습니다", Toast.LENGTH_SHORT).show()

                        if (shouldChange) {
                            AnalyticsWebInterface(this).logEvent("profile_change", mapOf("type" to "Marketing", "is" to "On"))
                        } else {
                            AnalyticsWebInterface(this).logEvent("profile_change", mapOf("type" to "Marketing", "is" to "Off"))
                        }
                        // Only the local parsed user changes here; nothing in this activity writes
                        // it back to preferences.
                        me?.marketingAgreement = shouldChange
                        this.findViewById<CheckBox>(R.id.marketingCheckBox).isChecked = shouldChange
                    } else {
                        api.basicErrorHandling(this, r)
                    }
                }
            }
        }
    }

    private fun setViewsWithAgreement() {
        this.findViewById<TextView>(R.id.actionBarTitle).text = agreement?.displayName
        this.findViewById<TextView>(R.id.CheckBoxDesTxtView).text = agreement?.displayName
        agreement?.link?.let {
            this.findViewById<MyTownWebView>(R.id.webView).loadWithStartURL(it, false)
        }
        this.findViewById<CheckBox>(R.id.marketingCheckBox).isChecked = agreement?.agreed ?: false
        this.findViewById<CheckBox>(R.id.marketingCheckBox).setOnClickListener {
            val shouldChange = this.findViewById<CheckBox>(R.id.marketingCheckBox).isChecked
            // Without an agreementId the click sends no request.
            agreement?.agreementId?.let { aid ->
                api.setAgreement(shouldChange, aid.toInt()) { r ->
                    if (r.isSuccess) {
                        Toast.makeText(this, "변경되었습니다", Toast.LENGTH_SHORT).show()
                        this.findViewById<CheckBox>(R.id.marketingCheckBox).isChecked = shouldChange
                    } else {
                        api.basicErrorHandling(this, r)
                    }
                }
            }
        }
    }

}
