/*
 * Collects a resident's real name, nickname and password, validates them and registers the account
 * through api.signUp. onCreate reads the apartment, unit and consent values from the fragment
 * arguments, and onViewCreated wires the sign-up button and a live real-name error. When both
 * blockName and houseName are set, validated input first goes to SignUpNp5AlertActivity.
 * onActivityResult then either refocuses the name field, hands the values to SignUpActivity, or
 * calls signUp; without both values, signUp runs directly. Each onResume refills the fields from
 * the activity's sharedVM and then clears those values.
 */
package co.zaldaza.android.view.auth.sign_up

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import co.zaldaza.android.R
import co.zaldaza.android.lib.AnalyticsManager
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.extensions.checkRealName
import co.zaldaza.android.lib.extensions.isNotSafe
import co.zaldaza.android.lib.extensions.isValidLength
import co.zaldaza.android.lib.extensions.nickNamePatternCheck
import co.zaldaza.android.lib.extensions.setOnThrottleClickListner
import co.zaldaza.android.lib.extensions.withOnlyKoreanName
import co.zaldaza.android.view.login.SignUpActivity
import co.zaldaza.android.view.login.SignUpFragment

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding4.widget.textChanges

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import org.json.JSONObject

class SignUpNP4InfoFragment : SignUpFragment() {

    /**
     * Sent to api.signUp as the unit id; Bundle.getInt gives 0 when the argument key is absent.
     */
    var houseId: Int = 0
    var marketingAgreement: Boolean = false
    var aptName: String? = null
    var blockName: String? = null
    var houseName: String? = null
    /**
     * Stays true without arguments, and onCreate also passes true as the default when the key is
     * missing.
     */
    var authorized : Boolean = true
    override var title: String = "입주민등록"
    /**
     * houseHolder and owner stay null only when there is no arguments bundle, because
     * Bundle.getBoolean returns false for a missing key.
     */
    var houseHolder : Boolean?=null
    var owner: Boolean?=null

    companion object {
        /**
         * onActivityResult matches this request code to pick out results from
         * SignUpNp5AlertActivity.
         */
        const val SignUpNP4REQUESTER = 7777
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            aptName = it.getString("aptName")
            houseId = it.getInt("houseId")
            blockName = it.getString("blockName")
            houseName = it.getString("houseName")
            marketingAgreement = it.getBoolean("marketingAgreement")
            authorized = it.getBoolean("authorized", true)
            houseHolder = it.getBoolean("houseHolder")
            owner = it.getBoolean("owner")
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sign_up_np4_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<MaterialButton>(R.id.signUpBtn).setOnThrottleClickListner {
            // Validation runs on both paths, but only the path with both block and house names
            // goes through the confirmation activity first.
            if(blockName != null && houseName != null) {
                if (checkAllvalidation()){
                    val intent = Intent(context,SignUpNp5AlertActivity::class.java )
                    intent.putExtra("aptName",aptName)
                    intent.putExtra("realName", view.findViewById<TextInputEditText>(R.id.realNameField).text.toString().trim() )
                    intent.putExtra("houseName",houseName)
                    intent.putExtra("blockName", blockName)
                    // Sign-up does not happen here; it waits for RESULT_OK in onActivityResult.
                    startActivityForResult(intent, SignUpNP4REQUESTER)
                }
            } else if (checkAllvalidation()) {
                signUp()
            }
        }

        // Every text change reruns checkRealName, and a non-empty result is shown as the error
        // text; null or empty hides it.
        view.findViewById<TextInputEditText>(R.id.realNameField).textChanges().map {str ->
            str.toString().checkRealName();
        }
            .compose(bindToLifecycle())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { resultStr: String? ->
                if (resultStr != null && resultStr.isNotEmpty()) {
                    view.findViewById<TextView>(R.id.realNameError).apply {
                        text = resultStr
                        visibility = View.VISIBLE
                    }
                } else {
                    // INVISIBLE rather than GONE keeps the error view's space, so the form does
                    // not shift as the message toggles.
                    view.findViewById<TextView>(R.id.realNameError).visibility = View.INVISIBLE
                }
            }
    }

    override fun onResume() {
        super.onResume()
        context?.let {
            AnalyticsManager(it).screenView("SignUp4","SignUpNP4InfoFragment")
        }
        // Also runs when returning from the confirmation activity, so any values left in sharedVM
        // are applied then.
        setViewsDataFromSharedVM()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == SignUpNP4REQUESTER){
            when(resultCode){
                705 ->{ // focus the real name field and show the keyboard
                    // Runs the focus and keyboard request 300 ms later on the main thread, not at
                    // once inside onActivityResult.
                    Handler().postDelayed({
                        requireView().findViewById<TextInputEditText>(R.id.realNameField).requestFocus()
                        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm?.showSoftInput(requireView().findViewById<TextInputEditText>(R.id.realNameField), 0)
                    },300)
                }
                706 ->{ // hand the entered data over to the activity
                    (activity as? SignUpActivity)?.goToP12FromNp4(aptName,requireView().findViewById<TextInputEditText>(R.id.realNameField).text.toString().trim(), requireView().findViewById<TextInputEditText>(R.id.nickNameField).text.toString().trim(),requireView().findViewById<TextInputEditText>(R.id.passwdField).text.toString(), marketingAgreement,houseHolder,owner)

                }
                RESULT_OK ->{ // continue the sign-up
                    signUp()
                }
            }
        }

    }

    /**
     * Each value is written into its field once and then set to null, so a later resume does not
     * overwrite what the user has since typed. The password fills both the password and
     * confirmation fields, so the match check in checkAllvalidation passes for a restored value.
     */
    private fun setViewsDataFromSharedVM() {
        (activity as? SignUpActivity)?.sharedVM?.apply {
            realName?.let {
                view?.findViewById<TextInputEditText>(R.id.realNameField)?.setText(it)
                this.realName = null
            }

            nickName?.let {
                view?.findViewById<TextInputEditText>(R.id.nickNameField)?.setText(it)
                this.nickName = null
            }

            passwd?.let {
                view?.findViewById<TextInputEditText>(R.id.passwdField)?.apply {
                    setText(it)
                }
                view?.findViewById<TextInputEditText>(R.id.passwdConfirmField)?.apply {
                    setText(it)
                }
                this.passwd = null
            }

        }
    }

    fun checkAllvalidation(): Boolean {

        view?.findViewById<LinearLayout>(R.id.dummy)?.requestFocus() //move focus off the input fields

        val realName = view?.findViewById<TextInputEditText>(R.id.realNameField)?.text.toString().trim()
        val passwd = view?.findViewById<TextInputEditText>(R.id.passwdField)?.text.toString()
        val passwdConfirm = view?.findViewById<TextInputEditText>(R.id.passwdConfirmField)?.text.toString()
        val nickName = view?.findViewById<TextInputEditText>(R.id.nickNameField)?.text.toString().trim()

        // checkRealName returns an empty string for an acceptable name, and any other result
        // rejects it.
        if (realName.checkRealName() != ""){
            Toast.makeText(context, "성함을 형식에 맞게 수정해주세요.", Toast.LENGTH_SHORT).show()
            return false
        }

        // Checks run in a fixed order: name, nickname pattern, password length 6 to 20, password
        // match, then nickname length 2 to 20. The first failure shows one toast and returns
        // false. For example, a 5-character password fails the length check even when the
        // confirmation matches.
        if (nickName.nickNamePatternCheck() ){
            Toast.makeText(context, "별명(닉네임)을 형식에 맞게 수정해주세요.", Toast.LENGTH_SHORT).show()
            return false
        } else if(!passwd.isValidLength(6, 20)) {
            Toast.makeText(context, "암호는 6자 이상 20자 이하여야합니다", Toast.LENGTH_SHORT).show()
            return false
        } else if(passwd != passwdConfirm) {
            Toast.makeText(context, "비밀번호가 일치하지 않습니다", Toast.LENGTH_SHORT).show()
            return false
        } else {
            // The error on the password container is cleared only after all earlier checks pass.
            view?.findViewById<TextInputLayout>(R.id.passwdFieldContainer)?.error = null
        }

        if(!nickName.isValidLength(2,20)){
            Toast.makeText(context, "별명(닉네임)은 2자 이상 20자 이하여야합니다", Toast.LENGTH_SHORT).show()
            return false
        } else {
            view?.findViewById<TextInputLayout>(R.id.nickNameFieldContainer)?.error = null
        }

        return true
    }

    fun signUp() {

        // Reads the fields again rather than taking values from checkAllvalidation, with the same
        // trimming, so both callers send what is on screen.
        val realName = view?.findViewById<TextInputEditText>(R.id.realNameField)?.text.toString().trim()
        val passwd = view?.findViewById<TextInputEditText>(R.id.passwdField)?.text.toString()
        val nickName = view?.findViewById<TextInputEditText>(R.id.nickNameField)?.text.toString().trim()

        //remove spaces
        val formattedRealName = if (realName.withOnlyKoreanName()) {
            // Applies only when withOnlyKoreanName accepts the name. Such a name typed with a
            // space between its parts is sent joined, while other names are sent unchanged.
            realName.replace(" ","")
        } else {
            realName
        }

        // The loading view is stopped only in the callback, after the isNotSafe check.
        loadingView.start()
        api.signUp(formattedRealName, nickName, passwd, houseId, marketingAgreement ,authorized, houseHolder, owner) {
            // When isNotSafe is true, the callback returns before touching the loading view or any
            // toast.
            if (isNotSafe()) return@signUp
            loadingView.stop()
            if (it.isSuccess()) {
                Toast.makeText(requireContext(), "성공적으로 가입되었습니다🎉", Toast.LENGTH_LONG).show()
                AnalyticsWebInterface(requireContext()).logEvent("sign_up")
                // A successful sign-up closes the whole activity, not only this fragment.
                activity?.finish()
            } else {
                context?.let { context ->
                    when (api.basicErrorHandling(context, it, false)) {
                        404 -> {
                            Toast.makeText(context, "관리사무소에 등록되지 않은 전화번호입니다. 관리사무소에 연락하여 등록을 진행해주세요", Toast.LENGTH_LONG).show()
                        }
                        401 -> {
                            Toast.makeText(context, "인증되지 않았습니다. 처음부터 다시 진행해주세요.", Toast.LENGTH_LONG).show()
                        }
                        405 ->{
                            Toast.makeText(context, "처음부터 다시 진행해주세요", Toast.LENGTH_LONG).show()
                            // This code restarts the flow by finishing the activity, the same way
                            // success does.
                            activity?.finish()
                        }
                        409->{
                            // Reads the "hint" field from the raw response body. The value
                            // "nickName" gives the nickname-taken message, and any other value
                            // gives the account-exists message. JSONObject.getString throws a
                            // JSONException if the field is missing.
                            val responseStr = JSONObject(it.rawString).getString("hint")
                            if (responseStr == "nickName") {
                                Toast.makeText(context, "이미 사용중인 별명입니다.", Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(context, "이미 등록된 계정입니다. 로그인을 하거나, 관리사무소에 연락하여 등록을 진행해주세요", Toast.LENGTH_LONG).show()
                            }
                        }
                        else -> {}
                    }

                }
            }
        }
    }

}
