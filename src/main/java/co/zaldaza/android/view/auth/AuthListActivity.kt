/*
 * Shows the signed-in user's current complex authority and lists the other authorities they hold,
 * with rows that open the screens for adding a complex and for managing authorities. onCreate
 * wires the action bar and the two navigation rows once. onResume logs a screen view and reloads
 * the user, so coming back from the register or manage screens refreshes the list. The fetched
 * user fills the header views and also feeds an AuthListAdapter built from its unselected
 * authorities, while a shared LoadingView covers the request.
 */
package co.zaldaza.android.view.auth

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.lib.AnalyticsManager
import co.zaldaza.android.lib.LoadingView
import co.zaldaza.android.lib.extensions.addButtonToActionBar
import co.zaldaza.android.lib.extensions.createActionBarBtn
import co.zaldaza.android.lib.extensions.default
import co.zaldaza.android.model.user.AuthorityType

import com.bumptech.glide.Glide

class AuthListActivity : AppCompatActivity() {

    private val loadingView by lazy { LoadingView(this) }
    private val api: APIManager by lazy { APIManager(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth_list)

        findViewById<TextView>(R.id.actionBarTitle).text = "단지 전환"
        // The close button is created, given a back-press listener only when a button came back,
        // and then placed on the left side of the action bar.
        createActionBarBtn(this, R.mipmap.ic_close_24_px).apply {
            this?.setOnClickListener {
                onBackPressed()
            }
        }.run {
            addButtonToActionBar(this, toLeft = true)
        }

        findViewById<LinearLayout>(R.id.addAuthLayout).setOnClickListener { // 단지추가
            startActivity(Intent(this, AuthRegisterActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.settingAuthLayout).setOnClickListener { // 인증설정
            startActivity(Intent(this, AuthManageActivity::class.java))
        }

    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager(this).screenView("AuthList", "AuthListActivity")
        loadData()
    }

    private fun loadData() {
        loadingView.start()
        // The loading view is stopped first thing in the callback so it closes on both success and
        // error.
        api.userMe {
            loadingView.stop()
            when {
                it.isSuccess -> {
                    // content is forced non-null, so a successful response without content throws
                    // here.
                    val user = it.result?.content!!
                    Glide.with(applicationContext).load(user.profileImageURL)
                        .default()
                        .into(findViewById<ImageView>(R.id.loginImage)) // 프로필

                    val selectedAuth = user.selectedAuth

                    findViewById<TextView>(R.id.loginName).text = user.realName
                    findViewById<TextView>(R.id.loginAuth).text = selectedAuth?.homeName() ?: ""
                    // The admin badge is hidden only for a Resident authority; any other type, or
                    // no selected authority at all, shows it.
                    findViewById<TextView>(R.id.loginAdmin).visibility = if (user.selectedAuth?.type == AuthorityType.Resident) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }

                    // unSelectedAuth is forced non-null; an empty list leaves the list view with
                    // no rows.
                    findViewById<ListView>(R.id.noLoginAuthList).adapter = AuthListAdapter(this, user.unSelectedAuth!!, user)
                }
                else -> api.basicErrorHandling(this, it)
            }
        }
    }
}
