/*
 * Runs the phone-verification step of resident sign-up: a birthday picker capped at 14 years
 * before today, a button that asks the server to text a code to the entered phone, and a button
 * that confirms that code. The marketing-agreement flag is read from the fragment arguments in
 * onCreate and passed on to whichever fragment comes next. requestCode and confirmCode each
 * validate their field locally, start loadingView, call api, and turn failure codes from
 * api.basicErrorHandling into toasts. A successful confirmation hands the next fragment to
 * signUpPhaseCallback: house selection when the returned household list is non-empty, apartment
 * search otherwise.
 */
package co.zaldaza.android.view.auth.sign_up

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import co.zaldaza.android.R
import co.zaldaza.android.lib.AnalyticsManager
import co.zaldaza.android.lib.extensions.hideKeyboard
import co.zaldaza.android.lib.extensions.isNotSafe
import co.zaldaza.android.lib.extensions.isValidPhoneNumber
import co.zaldaza.android.view.auth.alt_sign_up.AltSignUpP11AptSearchFragment
import co.zaldaza.android.view.login.SignUpFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.io.Serializable
import java.util.Calendar
import java.util.Date

class SignUpNP2ValdationFragment: SignUpFragment() {

    override var title: String = "입주민등록"

    /**
     * Defaults to false and stays false when there are no arguments, because onCreate only
     * overwrites it inside arguments?.apply.
     */
    var marketingAgreement: Boolean = false
    /**
     * Set only by the picker's positive button, so it stays null until the user picks a date.
     */
    var birthday: Date? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // getBoolean returns false for a missing key, so a bundle without "marketingAgreement"
        // gives the same result as having no bundle.
        this.arguments?.apply {
            this@SignUpNP2ValdationFragment.marketingAgreement =
                this.getBoolean("marketingAgreement")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_sign_up_np2_validation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<EditText>(R.id.birthdayField).setOnClickListener {
            val sysCal = Calendar.getInstance()
            sysCal.set(Calendar.YEAR, sysCal.get(Calendar.YEAR) - 14)

            // The date-set listener does nothing because the positive button below is replaced and
            // reads the picker directly; the picker starts at month index 5, which Calendar counts
            // from 0.
            val dialog = DatePickerDialog(
                requireContext(),
                { _, _, _, _ -> },
                1990,
                5,
                30
            )

            dialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "선택") { _, _ ->
                val c = Calendar.getInstance()
                // Only year, month and day are set, so the Date keeps the time of day from
                // Calendar.getInstance().
                c.set(dialog.datePicker.year, dialog.datePicker.month, dialog.datePicker.dayOfMonth)

                requireView().findViewById<EditText>(R.id.birthdayField).apply {
                    // DatePicker months run from 0, hence the + 1; parts are not zero-padded, so
                    // month index 5, day 3 of year 1990 shows as "1990-6-3".
                    this.setText("${dialog.datePicker.year}-${dialog.datePicker.month + 1}-${dialog.datePicker.dayOfMonth}")
                }
                this.birthday = c.time
            }
            dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "취소") { _, _ -> }
            dialog.datePicker.maxDate = sysCal.timeInMillis
            dialog.show()
        }

        requireView().findViewById<MaterialButton>(R.id.codeRequestBtn).setOnClickListener {
            requestCode()
        }

        requireView().findViewById<MaterialButton>(R.id.confirmBtn).setOnClickListener {
            confirmCode()
        }

    }

    override fun onResume() {
        super.onResume()

        context?.let { AnalyticsManager(it).screenView("SignUp2","SignUpNP2ValdationFragment") }
    }

    fun requestCode() {
        // Moving focus to the dummy layout takes focus away from the text fields before they are
        // read.
        requireView().findViewById<LinearLayout>(R.id.dummy).requestFocus()

        val phone = requireView().findViewById<TextInputEditText>(R.id.phoneField)
            .text.toString().trim()

        // The empty check runs before the format check, so a blank field gets its own message; the
        // value is trimmed first, so spaces alone count as empty.
        if (phone.isEmpty()) {
            Toast.makeText(
                context,
                "휴대폰번호를 먼저 입력해주세요",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        if (!phone.isValidPhoneNumber()) {
            Toast.makeText(context, "잘못된 번호입니다", Toast.LENGTH_SHORT).show()
            return
        }

        // The container error is cleared only after both local checks pass, so a rejected number
        // leaves any earlier error visible.
        requireView().findViewById<TextInputLayout>(R.id.phoneFieldContainer).error = null

        loadingView.start()
        api.phoneValidationCheckForSignUp(
            phone, ""
        ) {
            // When isNotSafe() is true the callback returns before loadingView.stop() and before
            // any view lookup, so nothing touches a detached view.
            if (isNotSafe()) return@phoneValidationCheckForSignUp

            loadingView.stop()

            if (it.isSuccess()) {
                requireView().findViewById<TextInputEditText>(R.id.codeField).requestFocus()
                Toast.makeText(requireContext(), "곧 문자메세지로 인증번호가 도착합니다. 6자리의 숫자를 입력해주세요.", Toast.LENGTH_LONG)
                    .show()

            } else {
                context?.let { ctx ->
                    when (api.basicErrorHandling(ctx, it, false)) {
                        404 -> {
                            Toast.makeText(
                                ctx,
                                "관리사무소에 등록되지 않은 정보입니다. 아파트 관리사무소에서 먼저 등록을 진행해주세요.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        409 -> {
                            Toast.makeText(
                                ctx,
                                "요청제한 횟수를 초과했습니다. 24시간 후 다시 시도해주세요.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        450 -> {
                            Toast.makeText(
                                ctx,
                                "14세미만은 이용하실 수 없습니다.",
                                Toast.LENGTH_LONG
                            ).show()
                            // Only the 450 branch ends the flow, closing the whole host activity
                            // after the toast.
                            activity?.finish()
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    fun confirmCode() {
        requireView().findViewById<LinearLayout>(R.id.dummy).requestFocus()

        // Unlike the phone number, the code is not trimmed, so only a truly empty field is caught
        // locally.
        val code = requireView().findViewById<TextInputEditText>(R.id.codeField)
            .text.toString()

        if (code.isEmpty()) {
            Toast.makeText(context, "인증번호를 입력해주세요", Toast.LENGTH_SHORT).show()
            return
        }

        requireView().findViewById<TextInputLayout>(R.id.codeFieldContainer).error = null

        loadingView.start()
        api.confirmAuthCodeForSignUp(
            code
        ) {
            // As in requestCode, an unsafe fragment skips stopping the loading view and every
            // later step.
            if (isNotSafe()) return@confirmAuthCodeForSignUp

            loadingView.stop()

            if (it.isSuccess()) {
                activity?.hideKeyboard()
                Toast.makeText(requireContext(), "성공적으로 인증되었습니다", Toast.LENGTH_SHORT).show()

                // noHouseFound is true only when the lookup returned a non-null, empty content list; a
                // null content counts as false and falls through to the house screen, which then
                // gets an empty list.
                val noHouseFound = it.result?.content.let { content ->
                    if (content != null && content.isEmpty()) return@let true
                    return@let false
                }
                // 조회된 세대가 없으면 단지 검색 화면으로 안내
                if (noHouseFound) {
                    AlertDialog.Builder(requireContext())
                        .setTitle("인증이 완료되었습니다.")
                        .setMessage("거주하는 단지를 검색하여 회원가입을 완료해 주세요")
                        .setPositiveButton("검색") { _, _ ->
                            signUpPhaseCallback.nextFragmentCalled(
                                AltSignUpP11AptSearchFragment().apply {
                                    this.arguments = Bundle().apply {
                                        // Only the marketing flag is passed to the apartment
                                        // search screen; the household list goes nowhere on this
                                        // path.
                                        this.putBoolean("marketingAgreement", this@SignUpNP2ValdationFragment.marketingAgreement)
                                    }
                                }
                            )
                        }
                        .setNegativeButton("취소") { _, _ -> }
                        .show()
                } else {
                    // Reached whenever content is null or non-empty; the next screen gets the list
                    // and the same marketing flag.
                    signUpPhaseCallback.nextFragmentCalled(
                        SignUpNP3HouseFragment().apply {
                            this.arguments = Bundle().apply {
                                // orEmpty turns a null content into an empty list, so "items" is
                                // always present in the bundle.
                                this.putSerializable("items", it.result?.content.orEmpty() as Serializable)
                                this.putBoolean("marketingAgreement", this@SignUpNP2ValdationFragment.marketingAgreement)
                            }
                        }
                    )
                }

            } else {
                context?.let { ctx ->
                    when (api.basicErrorHandling(ctx, it, false)) {
                        // This when has no else branch, so codes other than 405, 404, 409 and 401
                        // produce no extra toast here.
                        405 -> {
                            Toast.makeText(
                                ctx,
                                "인증요청을 먼저 진행해주세요", Toast.LENGTH_LONG
                            ).show()
                        }
                        404 -> {
                            Toast.makeText(
                                ctx,
                                "인증번호가 일치하지 않습니다.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        409 -> {
                            Toast.makeText(
                                ctx,
                                "이미 등록된 계정입니다. 로그인을 하거나, 관리사무소에 연락하여 등록을 진행해주세요",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        401 -> {
                            Toast.makeText(
                                ctx,
                                "인증번호와 일치되지 않는 휴대폰번호입니다",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }

            }
        }
    }

}
