/*
 * Runs a three-step password reset: request an SMS code for a phone number, confirm that code,
 * then submit a new password. Each step reads the text fields, checks them locally, shows the
 * loading view during the API call and handles the result in the callback. The phone and authCode
 * fields carry state between the steps: phone is set when a code request succeeds, authCode when
 * confirmation succeeds. resetPassword will not call the API until both are set.
 */
package co.zaldaza.android.view.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.lib.AnalyticsManager
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.LoadingView
import co.zaldaza.android.lib.extensions.addBackButton
import co.zaldaza.android.lib.extensions.isValidLength
import co.zaldaza.android.lib.extensions.isValidPhoneNumber
import co.zaldaza.android.lib.extensions.setStatusBarColor
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import mu.KotlinLogging

class ResetPasswordActivity : Activity() {

    private val log = KotlinLogging.logger {}
    private val api by lazy { APIManager(this) }
    private val loadingView by lazy { LoadingView(this) }
    /**
     * Assigned in onCreate. The long-press lambda reads it only later, when a press happens, so it
     * is initialised by then.
     */
    private lateinit var envManager: EnvManager

    /**
     * Set only by a successful code request, so a failed request leaves any earlier value in
     * place.
     */
    var phone: String? = null
    /**
     * Holds the code that the server accepted. resetPassword sends it together with phone.
     */
    var authCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(R.color.colorGray)
        setContentView(R.layout.activity_reset_password)

        findViewById<TextView>(R.id.actionBarTitle).text = "비밀번호 초기화"

        findViewById<MaterialButton>(R.id.codeRequestBtn).setOnClickListener { requestCode() }
        findViewById<MaterialButton>(R.id.confirmBtn).setOnClickListener { confirmCode() }
        findViewById<MaterialButton>(R.id.resetBtn).setOnClickListener { resetPassword() }

        addBackButton { finish() }

        // The long-press dialog opens only when the phone field is exactly "07" and the code field
        // is exactly "06"; any other content makes the press do nothing.
        envManager = EnvManager(findViewById(R.id.hiddenGestureTextView), this).also {
            it.setDidOnLongPress {
                if ((findViewById<TextInputEditText>(R.id.phoneField).text.toString() == "07") &&
                    (findViewById<TextInputEditText>(R.id.codeField).text.toString() == "06")
                ) {
                    envManager.showDialog()
                }
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so returning to this screen logs another screen view.
        AnalyticsManager(this).screenView("PasswordReset", "ResetPasswordActivity")
    }


    private fun requestCode() {
        // Moves focus to the dummy layout so that no text field keeps focus while the input is
        // checked.
        findViewById<LinearLayout>(R.id.dummy).requestFocus()

        val phoneNumber = findViewById<TextInputEditText>(R.id.phoneField).text.toString()
        // Empty input is checked before format, so the user gets a separate message for a blank
        // field.
        if (phoneNumber.isEmpty()) {
            Toast.makeText(this, "휴대폰번호를 먼저 입력해주세요", Toast.LENGTH_SHORT).show()
            return
        }
        if (!phoneNumber.isValidPhoneNumber()) {
            Toast.makeText(this, "잘못된 번호입니다", Toast.LENGTH_SHORT)
                .show()
            return
        }

        findViewById<TextInputLayout>(R.id.phoneFieldContainer).error = null

        loadingView.start()
        // The callback stops the loading view first, so it is dismissed on both success and
        // failure.
        api.phoneCodeRequest("Password", phoneNumber) { response ->
            loadingView.stop()

            if (response.isSuccess()) {
                phone = phoneNumber
                findViewById<TextInputEditText>(R.id.codeField).requestFocus()
                Toast.makeText(this, "곧 문자메세지로 인증번호가 도착합니다. 6자리의 숫자를 입력해주세요.", Toast.LENGTH_LONG)
                    .show()
            } else {
                // Only 404 and 409 get a specific toast here; any other status code relies on
                // basicErrorHandling alone.
                val statusCode = api.basicErrorHandling(this, response, false)
                if (statusCode == 404) { //해당 휴대폰번호 정보 없음
                    Toast.makeText(this, "등록되지 않은 번호입니다. 회원가입을 진행해주세요", Toast.LENGTH_LONG).show()
                } else if (statusCode == 409){ //요청 제한 초과
                    Toast.makeText(this, "요청제한 횟수를 초과했습니다. 24시간 후 다시 시도해주세요.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }


    private fun confirmCode() {
        findViewById<LinearLayout>(R.id.dummy).requestFocus()

        val phoneNumber = findViewById<TextInputEditText>(R.id.phoneField).text.toString()
        val code = findViewById<TextInputEditText>(R.id.codeField).text.toString()

        if (phoneNumber.isEmpty()) {
            Toast.makeText(this, "휴대폰번호를 먼저 입력해주세요", Toast.LENGTH_SHORT).show()
            return
        }

        if (!phoneNumber.isValidPhoneNumber()) {
            Toast.makeText(this, "잘못된 번호입니다", Toast.LENGTH_SHORT)
                .show()
            return
        }

        if (code.isEmpty()) {
            Toast.makeText(this, "인증번호를 입력해주세요", Toast.LENGTH_SHORT).show()
            return
        }

        findViewById<TextInputLayout>(R.id.codeFieldContainer).error = null
        // Locks the phone number while the confirmation request is in flight; the failure branch
        // unlocks it again.
        findViewById<TextInputEditText>(R.id.phoneField).isEnabled = false

        loadingView.start()
        api.confirmCodeRequest("Password", phoneNumber, code) { response ->
            loadingView.stop()
            if (response.isSuccess()) {
                // Reads the code from the field again and then disables that field, so the stored
                // code matches what the user sees.
                authCode = findViewById<TextInputEditText>(R.id.codeField).text.toString()
                findViewById<TextInputEditText>(R.id.codeField).isEnabled = false
                Toast.makeText(this, "성공적으로 인증되었습니다", Toast.LENGTH_LONG)
                    .show()
            } else {
                findViewById<TextInputEditText>(R.id.phoneField).isEnabled = true
                val statusCode = api.basicErrorHandling(this, response, false)
                if (statusCode == 404) {
                    Toast.makeText(this, "잘못된 인증번호입니다", Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }

    private fun resetPassword() {
        // Both values come from successful earlier steps. If either is null, the user has not
        // finished phone verification.
        if (phone == null || authCode == null) {
            Toast.makeText(this, "휴대폰번호인증을 먼저 진행해야합니다", Toast.LENGTH_SHORT)
                .show()
            return
        }

        findViewById<LinearLayout>(R.id.dummy).requestFocus()

        val password = findViewById<TextInputEditText>(R.id.passwdField).text.toString()

        // The length bounds must match the toast, which states 6 to 20 characters.
        if (!password.isValidLength(6, 20)) {
            Toast.makeText(
                this,
                "암호는 6자 이상 20자 이하여야합니다",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        findViewById<TextInputLayout>(R.id.passwdFieldContainer).error = null

        loadingView.start()
        // The non-null assertions rely on the guard at the top of this method.
        api.resetPassword(phone!!, password, authCode!!) { response ->
            loadingView.stop()

            if (response.isSuccess()) {
                Toast.makeText(
                    this,
                    "성공적으로 변경되었습니다",
                    Toast.LENGTH_LONG
                ).show()
                // The analytics event is sent before finish(), while this activity is still the
                // context.
                AnalyticsWebInterface(this)
                    .logEvent("account_action", mapOf("type" to "PasswordReset"))
                finish()
            } else {
                val statusCode = api.basicErrorHandling(this, response, false)
                if (statusCode == 401) { //인증번호와 휴대폰번호 불일치
                    Toast.makeText(
                        this,
                        "인증번호와 일치되지 않는 휴대폰번호입니다",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // The activity closes only when a result for REQUESTCODE comes back with RESULT_OK; other
        // results leave it open.
        if (requestCode == REQUESTCODE && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    companion object {
        val REQUESTCODE = 8462
    }

}
