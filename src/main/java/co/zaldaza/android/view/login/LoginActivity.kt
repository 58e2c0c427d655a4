package co.zaldaza.android.view.login

import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import com.google.android.material.button.MaterialButton
import org.json.JSONObject

/**
 * Logs in with phone and password. APIManager keeps the returned token and user; a failed login
 * shows the server's "msg", or the common error toast when the body has none.
 */
class LoginActivity : AppCompatActivity() {

    private val api by lazy { APIManager(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        findViewById<MaterialButton>(R.id.loginBtn).setOnClickListener { login() }
    }

    private fun login() {
        val phone = findViewById<EditText>(R.id.phoneField).text.toString()
        val password = findViewById<EditText>(R.id.passwordField).text.toString()
        findViewById<MaterialButton>(R.id.loginBtn).isEnabled = false
        api.login(phone, password) { response ->
            findViewById<MaterialButton>(R.id.loginBtn).isEnabled = true
            if (response.isSuccess) return@login
            val msg = try { JSONObject(response.rawString ?: "").optString("msg") } catch (e: Exception) { "" }
            if (msg.isNotBlank()) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            else api.basicErrorHandling(this, response, false)
        }
    }
}
