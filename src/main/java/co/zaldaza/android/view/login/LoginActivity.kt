package co.zaldaza.android.view.login

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.pref
import co.zaldaza.android.model.user.PermissionType
import co.zaldaza.android.model.user.User
import co.zaldaza.android.view.MainActivity
import co.zaldaza.android.view.SplashActivity
import com.google.android.material.button.MaterialButton
import org.json.JSONObject

/**
 * Logs in with phone and password. APIManager keeps the returned token and user; a failed login
 * shows the server's "msg", or the common error toast when the body has none. After a login, a
 * user without authorities or a guard goes through SplashActivity, anyone else to MainActivity.
 * The only way to SignUpActivity and ResetPasswordActivity.
 */
class LoginActivity : AppCompatActivity() {

    private val api by lazy { APIManager(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        findViewById<MaterialButton>(R.id.loginBtn).setOnClickListener { login() }
        findViewById<MaterialButton>(R.id.signUpBtn).setOnClickListener { startActivity(Intent(this, SignUpActivity::class.java)) }
        findViewById<MaterialButton>(R.id.resetPasswordBtn).setOnClickListener { startActivity(Intent(this, ResetPasswordActivity::class.java)) }
    }

    private fun login() {
        val phone = findViewById<EditText>(R.id.phoneField).text.toString()
        val password = findViewById<EditText>(R.id.passwordField).text.toString()
        // Disabled while the request runs so a second tap sends no second login; any response
        // enables it again.
        findViewById<MaterialButton>(R.id.loginBtn).isEnabled = false
        api.login(phone, password) { response ->
            findViewById<MaterialButton>(R.id.loginBtn).isEnabled = true
            // return@login leaves only the callback; a success never reaches the message handling.
            if (response.isSuccess) return@login loggedIn(response.result?.content)
            // An empty, null or non-JSON body gives "" here, as does a body without "msg", and the
            // common toast follows.
            val msg = try { JSONObject(response.rawString ?: "").optString("msg") } catch (e: Exception) { "" }
            if (msg.isNotBlank()) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            else api.basicErrorHandling(this, response, false)
        }
    }

    private fun loggedIn(user: User?) {
        AnalyticsWebInterface(this).logEvent("login")
        // Once logged in, onboarding is not shown again.
        pref.put(PrefKeys.passOnboarding, true)
        val guard = user?.selectedAuth?.permissions?.any { it == PermissionType.Guard || it == PermissionType.GuardTeamManager } == true
        // Only an empty authority list counts; a null user or null list goes to MainActivity
        // unless guard holds.
        val next = if (user?.userAuthorities?.isEmpty() == true || guard) SplashActivity::class.java else MainActivity::class.java
        // CLEAR_TASK with NEW_TASK drops this screen and all below it, so back cannot return to
        // login.
        startActivity(Intent(this, next).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
