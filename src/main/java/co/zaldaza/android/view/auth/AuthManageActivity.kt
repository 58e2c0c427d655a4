/*
 * Shows the signed-in user's house authorities in a list, with a back button and a row that opens
 * AuthRegisterActivity. onCreate reads the stored user JSON from AppPref and parses it with the
 * shared Jackson mapper. It then passes that user's userAuthorities, and the user itself, to
 * AuthTableAdapter. The list is built only in onCreate, so it reflects the stored user as it was
 * when the activity was created. onResume logs a screen view and resets the status bar colour each
 * time the screen comes to the front.
 */
package co.zaldaza.android.view.auth

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.zaldaza.android.R
import co.zaldaza.android.api.mapper
import co.zaldaza.android.lib.AnalyticsManager
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.LoadingView
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.extensions.addButtonToActionBar
import co.zaldaza.android.lib.extensions.createActionBarBtn
import co.zaldaza.android.lib.extensions.setStatusBarColor
import co.zaldaza.android.model.user.User
import co.zaldaza.android.model.user.UserAuthorities
import com.fasterxml.jackson.core.type.TypeReference

class AuthManageActivity : AppCompatActivity() {

    private val loadingView by lazy { LoadingView(this@AuthManageActivity) }
    private val pref by lazy { AppPref(this@AuthManageActivity) }

    private lateinit var adapter: AuthTableAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth_manage)

        findViewById<TextView>(R.id.actionBarTitle).text = "단지 관리"

        // createActionBarBtn returns a nullable button, so the listener is attached through a safe
        // call, and addButtonToActionBar receives the possibly null value unchanged.
        val backButton = createActionBarBtn(this, R.mipmap.ic_backward_arrow_24_px)
        backButton?.setOnClickListener {
            onBackPressed()
        }
        addButtonToActionBar(backButton, true)

        findViewById<LinearLayout>(R.id.addAuthLayout).setOnClickListener {
            val intent = Intent(this, AuthRegisterActivity::class.java)
            startActivity(intent)
        }

        val table = findViewById<ListView>(R.id.authTableList)

        // The signed-in user is stored as JSON in the preferences
        val me = pref.getString(PrefKeys.me, null)
        // Any exception thrown while parsing is caught and turned into null, so malformed JSON in
        // the preferences behaves exactly like having no stored user.
        val meObj: User? = if (me != null) try {
            mapper.readValue(me, object : TypeReference<User>() { })
        } catch (e: Exception) {
            null
        } else null

        val houseList: List<UserAuthorities> = meObj?.userAuthorities ?: emptyList()

        // Without a stored user that parses the list is empty, and the adapter gets an empty user.
        this@AuthManageActivity.adapter = AuthTableAdapter(this, houseList, meObj ?: User())
        // The ListView is populated only here; the adapter is not rebuilt in onResume.
        table.adapter = adapter

    }

    override fun onResume() {
        super.onResume()
        // Placed in onResume rather than onCreate, so a screen view is logged again every time the
        // user returns to this screen.
        AnalyticsManager(this@AuthManageActivity).screenView("AuthManagement", "AuthManageActivity")
        setStatusBarColor(R.color.colorWhite)
    }

    override fun onDestroy() {
        super.onDestroy()
        loadingView.stop()
    }

}
