/*
 * Shows the first sign-up step, where the user reads and accepts the terms before moving on.
 * Buttons open each terms page in WebViewActivity, and a select-all checkbox stays in sync with
 * the three individual checkboxes. The next button requires the privacy and service terms, then
 * hands the marketing choice to the validation fragment. A gesture detector on a hidden view
 * counts, in gesturePhase, a left fling, a right fling and then five taps. That sequence opens a
 * dialog that switches the server endpoints, saves them in preferences, reinitializes analytics
 * and finishes the activity.
 */
package co.zaldaza.android.view.auth.sign_up

import android.content.Intent
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import co.zaldaza.android.API_ENDPOINT
import co.zaldaza.android.PATROL_ENDPOINT
import co.zaldaza.android.R
import co.zaldaza.android.SSR_ENDPOINT
import co.zaldaza.android.lib.AnalyticsManager
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.util.WebViewActivity
import co.zaldaza.android.view.login.SignUpFragment
import kotlinx.android.synthetic.main.fragment_sign_up_p1_terms.*
import mu.KotlinLogging

class SignUpP1TermsFragment : SignUpFragment() {

    /**
     * Gesture progress: 0 is idle, 1 follows a left fling, 2 follows a right fling, and 3 to 6
     * count the taps after that; reaching 7 opens the endpoint dialog.
     */
    var gesturePhase = 0
    override var title: String = "입주민등록"
    val log = KotlinLogging.logger {  }
    /**
     * Lazy because requireContext only works once the fragment is attached; it is first read in
     * changeEnv.
     */
    val pref by lazy { AppPref(requireContext()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_sign_up_p1_terms, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //개인정보 약관 본문 보기
        privacyBtn.setOnClickListener {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("title", "개인정보 이용약관")
            intent.putExtra("url", "https://www.district-app.example/terms/privacy")
            startActivity(intent)
        }

        //이용약관 본문 뷰어
        termsBtn.setOnClickListener {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("title", "서비스 이용약관")
            intent.putExtra("url", "https://www.district-app.example/terms/service")
            startActivity(intent)
        }

        //마케팅 수신 동의 본문뷰어
        marketingBtn.setOnClickListener {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("title", "마케팅 정보 수신 동의")
            intent.putExtra("url", "https://www.district-app.example/terms/marketing")
            startActivity(intent)
        }

        //회원가입 약관(본인인증 관련) 뷰어
        termsBtn11.setOnClickListener {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("title", "서비스 이용약관")
            intent.putExtra("url", "http://safe.ok-name.co.kr/provisionHs1.jsp")
            startActivity(intent)
        }

        termsBtn12.setOnClickListener {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("title", "고유식별정보 처리 동의")
            intent.putExtra("url", "http://safe.ok-name.co.kr/provisionHs3.jsp")
            startActivity(intent)
        }

        termsBtn13.setOnClickListener {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("title", "통신사 이용약관 동의")
            intent.putExtra("url", "http://safe.ok-name.co.kr/provisionHs5.jsp")
            startActivity(intent)
        }

        termsBtn14.setOnClickListener {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("title", "본인확인 서비스 약관 동의")
            intent.putExtra("url", "http://safe.ok-name.co.kr/provisionHs2.jsp")
            startActivity(intent)
        }

        //전체선택 버튼(1)
        selectBtn.setOnClickListener {
            // The new state is the inverse of checkBox0, so all four boxes flip together; if
            // checkBox0 is unchecked, every box becomes checked.
            val toggle = !checkBox0.isChecked
            checkBox0.isChecked = toggle
            privacyCheckbox.isChecked = toggle
            termsCheckbox.isChecked = toggle
            marketingCheckBox.isChecked = toggle
        }

        //전체선택 체크박스(1)
        checkBox0.setOnClickListener {
            // A click listener runs after the checkbox has toggled itself, so isChecked already
            // holds the new state, which is copied to the three boxes.
            val checked = checkBox0.isChecked
            checkBox0.isChecked = checked
            privacyCheckbox.isChecked = checked
            termsCheckbox.isChecked = checked
            marketingCheckBox.isChecked = checked
        }

        // checkBox0 is checked only while all three boxes are checked, so unchecking any one
        // clears it; setting isChecked in code fires no click listener, so there is no loop.
        val checkboxes = listOf(privacyCheckbox, marketingCheckBox, termsCheckbox)
        checkboxes.forEach {
            it.setOnClickListener {
                checkBox0.isChecked = checkboxes.all { it.isChecked }
            }
        }

        // Only sets checkBox10 to checked and never clears it.
        selectBtn2.setOnClickListener {
            checkBox10.isChecked = true
        }

        nextBtn.setOnClickListener {
            // Marketing consent is optional; only the privacy and service terms block the next
            // step.
            if ((privacyCheckbox.isChecked && termsCheckbox.isChecked).not()) {
                Toast.makeText(context, "약관에 동의하여야 서비스를 이용하실 수 있습니다", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val marketingAgreement = marketingCheckBox.isChecked

            // The marketing choice travels to the next fragment as the boolean argument
            // "marketingAgreement".
            signUpPhaseCallback.nextFragmentCalled( SignUpNP2ValdationFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("marketingAgreement", marketingAgreement)
                }
            })
        }

        // 왼쪽 스와이프, 오른쪽 스와이프 후 다섯 번 탭하면 서버 환경 선택 다이얼로그 표시
        val gestureDetector = GestureDetector(requireContext(), object : GestureDetector.OnGestureListener {
            override fun onShowPress(e: MotionEvent?) { }

            override fun onSingleTapUp(e: MotionEvent?): Boolean {
                // A tap before both flings resets the sequence; from phase 2 each tap adds one, so
                // five taps move it from 2 to 7.
                if (gesturePhase < 2) {
                    gesturePhase = 0
                } else {
                    if (++gesturePhase == 7) {
                        gesturePhase = 0
                        hiddenGesture()
                    }
                }
                return true
            }

            // Returning true for the down event keeps the detector receiving the rest of the
            // gesture, which fling and tap detection need.
            override fun onDown(e: MotionEvent?): Boolean { return true }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
                // Only a leftward fling (negative velocityX) from 0, then a rightward one from 1,
                // advances; any other fling, including one after phase 2, resets to 0.
                gesturePhase = when {
                    gesturePhase == 0 && velocityX < 0 -> 1
                    gesturePhase == 1 && velocityX > 0 -> 2
                    else -> 0
                }
                return true
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean { return true }

            // A long press breaks the sequence.
            override fun onLongPress(e: MotionEvent?) { gesturePhase = 0 }
        })
        // The detector's result is returned so the hidden view consumes the touches it handles.
        view.findViewById<TextView>(R.id.hiddenGestureView).setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
        }
    }

    override fun onResume() {
        super.onResume()
        // Logs a screen view on every resume, not just on creation.
        context?.run { AnalyticsManager(this).screenView("SignUp1", "SignUpP1TermsFragment") }
    }

    fun hiddenGesture() {
        // The message shows the current API endpoint, and the dialog cannot be dismissed without
        // choosing one of the three buttons.
        AlertDialog.Builder(requireContext())
            .setMessage(API_ENDPOINT)
            .setNeutralButton("PROD") { _, _ -> changeEnv("https://api.district-app.example", "https://webapp.resident-portal.example", "https://security.resident-portal.example") }
            .setNegativeButton("STAGING") { _, _ -> changeEnv("https://api-test.district-app.example", "https://webapp-test.resident-portal.example", "https://security-test.resident-portal.example") }
            .setPositiveButton("DEV") { _, _ -> changeEnv("http://10.10.10.2:8080", "http://10.10.10.2:3000","http://10.10.10.2:3001") }
            .setCancelable(false)
            .show()
    }

    private fun changeEnv(endpoint: String, ssrEndpoint: String, patrolEndpoint: String) {
        // Only the DEV choice passes this value, so PROD and STAGING apply all three endpoints at
        // once, while DEV opens an editable dialog.
        if (endpoint != "http://10.10.10.2:8080") {
            API_ENDPOINT = endpoint
            pref.put(PrefKeys.APIEndpoint, endpoint)
            SSR_ENDPOINT = ssrEndpoint
            pref.put(PrefKeys.SSREndpoint, ssrEndpoint)
            PATROL_ENDPOINT = patrolEndpoint
            pref.put(PrefKeys.patrolEndpoint, patrolEndpoint)
            // Analytics is reinitialized only after the globals and preferences hold the new
            // endpoints, and then the hosting activity is finished.
            AnalyticsManager(requireContext()).initialize()
            activity?.finish()
        } else {
            // If the fragment is already detached, nothing is changed.
            val context = this.context ?: return
            // The two fields start with the DEV defaults; the patrol endpoint is not edited but
            // derived from the SSR address.
            val layout = LayoutInflater.from(context).inflate(R.layout.view_two_edittext, null, false)
            layout.findViewById<EditText>(R.id.apiEdit).setText(endpoint)
            layout.findViewById<EditText>(R.id.ssrEdit).setText(ssrEndpoint)
            AlertDialog.Builder(context)
                .setTitle(endpoint)
                .setView(layout)
                .setPositiveButton("change") { _, _ ->
                    val apiEndpoint = layout.findViewById<EditText>(R.id.apiEdit).text.toString()
                    API_ENDPOINT = apiEndpoint
                    pref.put(PrefKeys.APIEndpoint, apiEndpoint)
                    val newSsrEndpoint = layout.findViewById<EditText>(R.id.ssrEdit).text.toString()
                    SSR_ENDPOINT = newSsrEndpoint
                    pref.put(PrefKeys.SSREndpoint, newSsrEndpoint)
                    // SSR 주소의 포트만 3001로 바꿔 patrol 주소로 사용
                    if(newSsrEndpoint.contains(":")) PATROL_ENDPOINT = "${newSsrEndpoint.substringBeforeLast(":")}:3001"
                    pref.put(PrefKeys.patrolEndpoint, PATROL_ENDPOINT)
                    AnalyticsManager(context).initialize()
                    activity?.finish()
                }
                .show()
        }
    }
}
