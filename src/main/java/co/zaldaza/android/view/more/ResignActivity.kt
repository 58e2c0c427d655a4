/*
 * Runs account withdrawal. Ticking the checkbox enables the button, which opens a password dialog,
 * and a password of valid length is sent to the close-account API. The reply picks one of three
 * dialogs: completion, which clears the onboarding flag and restarts on the onboarding web screen
 * in a fresh task; a permanent refusal; or a retry that resends the same password. A 403 reopens
 * the password prompt instead.
 */
package co.zaldaza.android.view.more

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.lib.AnalyticsManager
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.LoadingView
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.pref
import co.zaldaza.android.lib.extensions.addBackButton
import co.zaldaza.android.lib.extensions.isValidLength
import co.zaldaza.android.lib.extensions.setOnThrottleClickListner
import co.zaldaza.android.lib.extensions.ViewUtils
import co.zaldaza.android.view.webhome.WebAppActivity
import co.zaldaza.android.view.webhome.WebAppURLType

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_resign.*

import org.json.JSONObject

class ResignActivity : AppCompatActivity() {

    private val loadingView: LoadingView by lazy { LoadingView(this) }
    private val api: APIManager by lazy { APIManager(this) }

    override fun onResume() {
        super.onResume()

        AnalyticsManager(this).screenView("Withdraw", "ResignActivity")

        // Logged on every resume, next to the standard screen view above.
        AnalyticsWebInterface(this@ResignActivity).logEvent("screen_view_custom",
            mapOf<String, Any?>("content_type" to "Withdraw"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resign)

        setViews()
    }

    private fun setViews() {
        addBackButton { finish() }
        actionBarTitle.text = "잘살아보세 탈퇴"

        // The checkbox alone gates the button: checked gives an enabled button with the primary
        // tint and white text, unchecked a disabled one in grey.
        checkboxView.setOnCheckedChangeListener { _, isChecked ->
            resignBtn.apply {
                val buttonColor = resources.getColorStateList(if (isChecked) R.color.colorPrimary else R.color.colorGray_divider_section)
                val textColor = if (isChecked) R.color.colorWhite else R.color.color_bdbdbd

                isEnabled = isChecked
                backgroundTintList = buttonColor
                setTextColor(ContextCompat.getColor(this@ResignActivity, textColor))
            }
        }

        resignBtn.setOnThrottleClickListner {
            closeAccount("비밀번호를 입력해주세요.", "회원탈퇴", "정말로 탈퇴하시겠습니끼?")
        }
    }

    // 비밀번호 체크를 위해, 계정삭제 전에 계정의 비밀번호를 요청한다.
    fun closeAccount(hint:String, title:String, message:String) {
        val pwView = EditText(this).apply {
            // The password variation masks what is typed.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            this.hint = hint
        }

        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setView(ViewUtils.wrapWithLinearLayout(pwView))
            .setPositiveButton("확인") { dialog, _ ->
                val password = pwView.text.toString()

                // A password outside 6 to 20 characters only shows a toast and sends nothing; the
                // dialog still closes, as AlertDialog buttons dismiss by default, so the user must
                // tap the button again.
                if (password.isValidLength(6, 20).not()) {
                    Toast.makeText(this, "암호는 6자 이상 20자 이하여야합니다", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                callCloseAccount(password)
            }
            .setNegativeButton("취소") { dialog, _ -> }
            .show()
    }

    fun onCompletedResign() {
        // The onboarding flag is reset before the dialog, so it is already false even if the user
        // leaves without tapping confirm.
        // 탈퇴가 완료되면, 온보딩 통과 여부를 초기화한다.
        pref.put(PrefKeys.passOnboarding, false)

        AlertDialog.Builder(this@ResignActivity)
            .setTitle("그동안 잘살아보세를 \n이용해 주셔서 감사합니다.")
            .setMessage(SimpleDateFormat("yyyy년 MM월 dd일 HH시 mm분").format(Date()) + " \n탈퇴가 완료되었습니다. ")
            .setPositiveButton("확인") { dialog, _ ->
                startActivity(Intent(this@ResignActivity, WebAppActivity::class.java).apply {
                    putExtra("webAppURLType", WebAppURLType.Onboarding)
                    // CLEAR_TASK with NEW_TASK removes every activity in the task, so Back cannot
                    // return to screens of the closed account.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                })
            }
            .show()
    }

    fun onNormalFailedResign(pw:String) {
        AlertDialog.Builder(this@ResignActivity)
            .setTitle("안내")
            .setMessage("탈퇴가 정상적으로 처리되지 않았습니다.\n문제가 반복된다면 고객센터(1234-5678)로 연락 주시기 바랍니다.")
            .setPositiveButton("다시 시도하기") { dialog, _ -> callCloseAccount(pw) }
            .setNegativeButton("닫기") { dialog, _ -> }
            .show()
    }

    fun onFailedResign() {
        AlertDialog.Builder(this@ResignActivity)
            .setTitle("안내")
            .setMessage("해당 계정은 탈퇴 처리가 불가능합니다. \n문제를 해결하고 싶으시면 고객센터(1234-5678)로 연락 주시기 바랍니다.")
            .setPositiveButton("닫기") { _, _ -> }
            .show()
    }

    // 계정 탈퇴를 요청한다.
    private fun callCloseAccount(pw:String) {
        // The overlay stays up until the API callback runs, whether the call succeeds or fails.
        loadingView.start()
        api.closeAccount(pw) {
            loadingView.stop()

            if (it.isSuccess) {

                //unsubscribe by App
                AnalyticsWebInterface(this@ResignActivity).logEvent("withdraw", mapOf("method" to "App"))

                onCompletedResign()
            } else {
                // 더이상 프로세스 진행이 불가능합니다.
                if (it.apiException.statusCode == 400
                    && it.rawString != null
                    && JSONObject(it.rawString!!).getString("msg").contains("탈퇴를")) {
                    onFailedResign()
                    return@closeAccount
                }

                // The shared handler deals with the error and returns the status code that picks
                // the next dialog.
                val errorCode = api.basicErrorHandling(this@ResignActivity, it, true)

                when {
                    // 403 is read as a wrong password and reopens the prompt with new text; any
                    // other code, such as 500, offers a retry with the same password.
                    errorCode == 403 -> {
                        closeAccount("비밀번호를 다시 입력해주세요.", "안내", "비밀번호가 일치하지 않습니다.")
                    }
                    else -> onNormalFailedResign(pw)
                }
            }


        }
    }

}
