/*
 * Builds the "more" settings screen shown inside MainActivity. It reads the cached signed-in user
 * from AppPref, inflates fragment_more, and wires its buttons to account changes, legal pages,
 * notices, logout and the push switch. Account edits open AlertDialogs whose positive actions call
 * APIManager; each of those callbacks returns early when isNotSafe() is true and sends failures
 * through basicErrorHandling, whose returned status code picks a specific message. onCreate must
 * run before onViewCreated because the cached user decides which buttons stay visible, and
 * onResume reloads the profile every time to sync the push switch.
 */
package co.zaldaza.android.view.more

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.api.mapper
import co.zaldaza.android.lib.AnalyticsManager
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.LoadingView
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.extensions.ViewUtils
import co.zaldaza.android.lib.extensions.addButtonToActionBar
import co.zaldaza.android.lib.extensions.createActionBarBtn
import co.zaldaza.android.lib.extensions.isNotSafe
import co.zaldaza.android.lib.extensions.isValidLength
import co.zaldaza.android.lib.extensions.isValidPhoneNumber
import co.zaldaza.android.lib.extensions.nickNamePatternCheck
import co.zaldaza.android.lib.extensions.setOnThrottleClickListner
import co.zaldaza.android.lib.extensions.setStatusBarColor
import co.zaldaza.android.model.user.User
import co.zaldaza.android.util.WebViewActivity
import co.zaldaza.android.view.MainActivity
import co.zaldaza.android.view.auth.AuthListActivity
import co.zaldaza.android.view.board.common.BoardActivity
import co.zaldaza.android.view.login.LoginActivity
import co.zaldaza.android.view.notification.NotificationActivity

import com.fasterxml.jackson.core.type.TypeReference
import com.google.android.material.button.MaterialButton

import mu.KotlinLogging

import org.json.JSONObject

class MoreFragment : Fragment() {

    /**
     * Created on first use with the current activity; its first use is loadData, called from
     * onResume, so an activity is attached by then.
     */
    private val loadingView by lazy { LoadingView(activity) }

    /**
     * Parsed from the JSON cached under PrefKeys.me; stays null when nothing is cached or parsing
     * fails, and every use goes through ?. so a null user leaves all buttons visible.
     */
    internal var user: User? = null
    /**
     * Both lazies call requireContext, so the first access must happen while the fragment is
     * attached; pref is first touched in onCreate.
     */
    internal val api by lazy { APIManager(requireContext()) }
    internal val pref by lazy { AppPref(requireContext()) }
    val log = KotlinLogging.logger {}
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any parse exception is swallowed and yields null rather than crashing the screen.
        user = pref.getString(PrefKeys.me, null)?.let {
            try {
                mapper.readValue(it, object : TypeReference<User>(){})
            } catch (e : Exception){
                null
            }
        }

        // Registered with this fragment as lifecycle owner, so the dispatcher only routes back
        // presses here while the fragment is at least started and drops the callback when it is
        // destroyed.
        val onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val tempTime = System.currentTimeMillis()
                // Worked case: pastTime starts at 0, so the first press gives an interval equal to
                // the current epoch millis, far above 3000, and only shows the toast; a second
                // press 1200 ms later gives 1200, which is in range and finishes the activity.
                val intervalTime = tempTime - pastTime

                // The lower bound rejects a negative interval, which happens if the system clock
                // moved backwards between presses.
                if (0 <= intervalTime && APP_FINISH_INTERVAL_TIME >= intervalTime ) // 3초 안에 백버튼 눌림
                {
                    requireActivity().finish()
                }
                else {
                    // Each press outside the window restarts it, so a third slow press shows the
                    // toast again instead of exiting.
                    pastTime = tempTime
                    Toast.makeText(requireContext(), "한번 더 누르시면, 앱이 종료됩니다.", Toast.LENGTH_SHORT).show();
                }
            }
        }

        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

    }

    fun loadData() {
        // Paired with the stop() in the callback; onDestroy also stops it in case the response
        // never arrives while the fragment lives.
        loadingView.start()

        api.userMe {
            // Stopped before the isNotSafe() check so the overlay is dismissed even when the
            // result is otherwise ignored.
            loadingView.stop()
            if(isNotSafe()) return@userMe

            if(it.isSuccess) {
                it.result?.content?.let { user ->
                    if(user.pushNotification) {
                        requireView().findViewById<SwitchCompat>(R.id.pushCheckBox).isChecked = true
                    }
                }
            } else {
                // context?. is used because the failure branch may run after the fragment has
                // detached.
                context?.let { it1 -> api.basicErrorHandling(it1, it) }
            }
        }
    }
    override fun onResume() {
        super.onResume()
        this.setStatusBarColor(R.color.colorWhite)
        // The hosting activity must be a MainActivity; the cast throws otherwise, even though only
        // the analytics call uses it.
        val mainActivity = activity as MainActivity

        // Runs on every resume, so returning from another screen refetches the profile and shows
        // the spinner again.
        loadData()

        AnalyticsManager(mainActivity).screenView("More", "MoreFragment")
    }

    override fun onDestroy() {
        super.onDestroy()
        loadingView.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.actionBarTitle).text = "더보기"

        // Visibility is decided from the cached user read in onCreate, not from the fresh profile
        // that loadData fetches.
        if (user?.selectedAuth?.isUncertifiedUser == true) {
            requireView().findViewById<MaterialButton>(R.id.nickNameChangeBtn).visibility = View.GONE
        }

        if (user?.hasB2BAuth() == true) {
            requireView().findViewById<MaterialButton>(R.id.resignAcountBtn).visibility = View.GONE
        }

        // The helper may return null, which is why the listener and the action-bar add tolerate
        // it.
        val noticeBtn = createActionBarBtn(requireContext(), R.mipmap.ic_notifications_24_px)
        noticeBtn?.setOnClickListener {
            val context = it.context

            AnalyticsWebInterface(context).logEvent("select_content", mapOf(
                "content_type" to "NotificationLog",
                "item_id" to "All",
                "from" to "More"
            ))

            startActivity(Intent(context, NotificationActivity::class.java))
        }
        addButtonToActionBar(noticeBtn)

        // The divider is fully transparent only at scroll position 0 and fully opaque at any other
        // offset.
        requireView().findViewById<NestedScrollView>(R.id.scrollView).setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            val actionBarDivider = requireView().findViewById<TextView?>(R.id.actionBarDivider)
            actionBarDivider?.alpha = if (scrollY == 0) 0f else 1f
        })

        requireView().findViewById<MaterialButton>(R.id.nickNameChangeBtn).setOnClickListener {
            changeNickname()
        }

        requireView().findViewById<MaterialButton>(R.id.phoneNumberChangeBtn).setOnClickListener {
            changePhoneNumberPhase1()
        }

        requireView().findViewById<MaterialButton>(R.id.passwordChangeBtn).setOnClickListener {
            changePassword()
        }

        // Throttled listeners guard against repeated taps opening several web pages.
        requireView().findViewById<MaterialButton>(R.id.termsBtn).setOnThrottleClickListner {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("title", "잘살아보세 서비스 이용약관")
            intent.putExtra("url", "https://www.app-site.example/terms/service")
            startActivity(intent)
        }

        requireView().findViewById<MaterialButton>(R.id.privacyBtn).setOnThrottleClickListner {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("title", "개인 정보 처리 방침")
            intent.putExtra("url", "https://www.app-site.example/terms/privacy")
            startActivity(intent)
        }

        requireView().findViewById<MaterialButton>(R.id.marketingBtn).setOnThrottleClickListner {
            val i = Intent(activity, MarketingTermsActivity::class.java)
            startActivity(i)
        }

        // Shows a label such as version name followed by the code in parentheses, built by
        // getVersionInfo.
        requireView().findViewById<MaterialButton>(R.id.appVersionBtn).text = "현재 버전 ${getVersionInfo()}"
        requireView().findViewById<MaterialButton>(R.id.appVersionBtn).setOnClickListener {
            // Opens the store listing for this package through the market scheme.
            startActivity(Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=co.zaldaza.android")
            ))
        }

        requireView().findViewById<MaterialButton>(R.id.noticeBtn).setOnClickListener {
            val i = Intent(context, BoardActivity::class.java)
            // The board screen receives boardId 1 through the intent extras.
            i.putExtra("boardId", 1)
            startActivity(i)
        }

        requireView().findViewById<MaterialButton>(R.id.logoutBtn).setOnClickListener {
            // The listener can fire after detach; returning here keeps the later context!! calls
            // from throwing.
            if (context == null) return@setOnClickListener

            // The server logout is fire-and-forget: its callback only logs, and the local cleanup
            // below runs without waiting for it.
            api.logout {
                log.info { it.toString() }
            }
            // Clears the cached profile, the access token and the ignoredPopup record, so the next
            // launch starts signed out.
            AppPref(context!!).remove(PrefKeys.me)
            AppPref(context!!).remove(PrefKeys.accessToken)
            AppPref(context!!).remove(PrefKeys.ignoredPopup)
            Toast.makeText(context!!, "로그아웃되었습니다", Toast.LENGTH_SHORT).show()

            AnalyticsWebInterface(context!!).logEvent("logout")

            AnalyticsManager(context!!).initialize()

            val intent = Intent(context, LoginActivity::class.java)
            // NEW_TASK together with CLEAR_TASK removes the existing back stack, so pressing back
            // on the login screen cannot return here.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            context?.startActivity(intent)
        }

        requireView().findViewById<SwitchCompat>(R.id.pushCheckBox).setOnClickListener {
            // Read after the click has already toggled the switch, so this value is the state the
            // user just chose.
            val checked = requireView().findViewById<SwitchCompat>(R.id.pushCheckBox).isChecked

            api.setPushReceive(checked) {
                if(isNotSafe()) return@setPushReceive
                if (it.isSuccess) {
                    if (checked) {
                        Toast.makeText(context, "알림을 설정하셨습니다.", Toast.LENGTH_SHORT).show()
                        AnalyticsWebInterface(requireContext()).logEvent("profile_change", mapOf(
                            "type" to "Push",
                            "is" to "On"
                        ))
                    } else {
                        Toast.makeText(context, "알림을 제거하셨습니다.", Toast.LENGTH_SHORT).show()
                        AnalyticsWebInterface(requireContext()).logEvent("profile_change", mapOf(
                            "type" to "Push",
                            "is" to "Off"
                        ))

                    }

                    // Re-applies the requested state once the server confirms it.
                    requireView().findViewById<SwitchCompat>(R.id.pushCheckBox).isChecked = checked
                } else {
                    api.basicErrorHandling(requireContext(), it)
                }
            }
        }

        // 인증계정 변경
        requireView().findViewById<MaterialButton>(R.id.closeAcountBtn).setOnClickListener {
            openAuthList()
        }

        requireView().findViewById<MaterialButton>(R.id.viewHouseBtn).setOnClickListener {
            startActivity(Intent(context, ResidentsActivity::class.java))
        }

        requireView().findViewById<MaterialButton>(R.id.resignAcountBtn).setOnThrottleClickListner {
            startActivity(Intent(context, ResignActivity::class.java))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    fun changeNickname() {
        // The hint embeds the current nickname; with no cached user it shows the text null.
        val edit = EditText(requireContext())
        edit.hint = "현재 닉네임은 \"${user?.nickName}\" 입니다"
        edit.inputType = InputType.TYPE_CLASS_TEXT

        // The positive button gets a null listener here and a real one in setOnShowListener,
        // because the default handler would dismiss the dialog even when validation fails.
        val dialog = AlertDialog.Builder(requireContext())
            .setMessage("사용하실 새 닉네임을 입력해주세요")
            .setView(ViewUtils.wrapWithLinearLayout(edit))
            .setTitle("닉네임 변경")
            .setPositiveButton("변경", null)
            .setNegativeButton("취소", { dialogInterface: DialogInterface, i: Int -> })
            .create()

        dialog.setOnShowListener {
            val b: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            b.setOnClickListener {
                val newNickName = edit.text.toString().trim()

                // A true result from nickNamePatternCheck is treated as an invalid nickname.
                if (newNickName.nickNamePatternCheck()) {
                    toastAboveKeyboard("닉네임은 한글/영어/숫자로 조합해주세요.")
                    return@setOnClickListener
                }

                // Trimmed input must be between 2 and 20 characters inclusive, under
                // isValidLength's rules.
                if (!newNickName.isValidLength(2, 20)) {
                    toastAboveKeyboard("닉네임은 2자이상 20자 이내여야해요")
                    return@setOnClickListener
                }

                // Rejects an unchanged nickname locally so no request is made for it.
                if (newNickName == user?.nickName) {
                    toastAboveKeyboard("현재 닉네임과 다른 닉네임을 사용해주세요.")
                    return@setOnClickListener
                }

                api.changeNickName(newNickName) {
                    if(isNotSafe()) return@changeNickName

                    if (it.isSuccess) {
                        Toast.makeText(requireContext(), "성공적으로 변경되었습니다", Toast.LENGTH_SHORT).show()
                        AnalyticsWebInterface(requireContext()).logEvent("profile_change", mapOf(
                            "type" to "Nickname"
                        ))
                        // The user is re-read from the same cache rather than built from the
                        // response, so it reflects whatever PrefKeys.me holds at this point.
                        user = pref.getString(PrefKeys.me, null)?.let {
                            try {
                                mapper.readValue(it, object : TypeReference<User>() {})
                            } catch (e: Exception) {
                                null
                            }
                        }
                        // The dialog is dismissed only on success, leaving it open for another
                        // attempt after any error.
                        dialog.dismiss()
                    } else {
                        // basicErrorHandling runs first; a 409 additionally shows the
                        // duplicate-nickname toast above the keyboard.
                        val statusCode = api.basicErrorHandling(requireContext(), it)
                        if (statusCode == 409) {
                            toastAboveKeyboard("이미 사용중인 닉네임이에요.")
                        }
                    }
                }
            }
        }

        dialog.show()
    }

    private fun changePhoneNumberPhase1() {
        val edit = EditText(requireContext())
        edit.inputType = InputType.TYPE_CLASS_PHONE

        // Unlike the nickname dialog, the standard positive handler is used, so the dialog closes
        // on tap whether or not the number is valid.
        AlertDialog.Builder(requireContext())
            .setTitle("휴대폰번호 변경")
            .setMessage("휴대폰번호를 입력해주세요")
            .setView(ViewUtils.wrapWithLinearLayout(edit))
            .setPositiveButton("인증번호 전송",{ dialogInterface: DialogInterface, i: Int ->
                val phoneNumber = edit.text.toString()
                if (phoneNumber.isValidPhoneNumber()) {
                    api.phoneCodeRequest("ChangePhone", edit.text.toString()){
                        if(isNotSafe()) return@phoneCodeRequest

                        if (it.isSuccess) {
                            // Opens the second dialog with the number that passed validation,
                            // before the analytics event is logged.
                            changePhoneNumberPhase2(phoneNumber)

                            AnalyticsWebInterface(requireContext()).logEvent("profile_change", mapOf(
                                "type" to "PhoneNumber"
                            ))
                        } else {
                            val statusCode = api.basicErrorHandling(requireContext(), it)
                            // A 404 also shows a toast saying the number is not registered.
                            if (statusCode == 404) {
                                Toast.makeText(requireContext(), "등록된 휴대폰번호가 아닙니다", Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }
                    }
                } else {
                    Toast.makeText(requireContext(), "올바른 휴대폰번호가 아닙니다", Toast.LENGTH_SHORT).show()
                }
            })
            .setNegativeButton("취소", { dialogInterface: DialogInterface, i: Int ->})
            .show()
    }

    /**
     * Second step of the phone change: verifies the code sent in step one and, on success, forces
     * a new login.
     */
    internal fun changePhoneNumberPhase2(phone: String) {
        val edit = EditText(requireContext())
        edit.inputType = InputType.TYPE_CLASS_NUMBER

        // Not cancelable, so the user must pick a button; failed codes reopen this dialog via
        // recursion.
        AlertDialog.Builder(requireContext())
            .setTitle("인증번호 입력")
            .setCancelable(false)
            .setMessage("휴대폰으로 전송된 인증번호를 입력해주세요")
            .setView(ViewUtils.wrapWithLinearLayout(edit))
            .setPositiveButton("인증번호 확인", { dialogInterface: DialogInterface, i: Int ->
                api.changePhone(phone, edit.text.toString()){
                    if(isNotSafe()) return@changePhone

                    if (it.isSuccess) {
                        Toast.makeText(
                            requireContext(), "성공적으로 변경되었습니다. 다시 로그인해주세요",
                            Toast.LENGTH_SHORT
                        ).show()

                        AnalyticsWebInterface(requireContext()).logEvent("profile_change", mapOf(
                            "type" to "PhoneNumber"
                        ))

                        // Only the profile and token are cleared here; unlike logout, ignoredPopup
                        // is kept.
                        pref.remove(PrefKeys.me)
                        pref.remove(PrefKeys.accessToken)

                        val i = Intent(context, LoginActivity::class.java)
                        i.flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        requireActivity().startActivity(i)
                    } else {
                        val statusCode = api.basicErrorHandling(requireContext(), it, false)
                        // 401 or 404 means a wrong or expired code: a toast is shown and a fresh
                        // dialog opens for the same phone.
                        if (statusCode == 401 || statusCode == 404) {
                            Toast.makeText(requireContext(), "인증번호가 일치하지 않거나 시간이 흘러 무효화 되었습니다", Toast.LENGTH_SHORT)
                                .show()
                            changePhoneNumberPhase2(phone)
                        } else if (statusCode == 409) {
                            // optString yields an empty string when msg is absent, which selects
                            // the fixed fallback message.
                            val error = JSONObject(it.rawString).optString("msg")
                            Toast.makeText(
                                requireContext(),
                                if (error.isBlank()) "알 수 없는 에러가 발생했습니다. BEF-2134" else error,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            })
            .setNegativeButton("취소", { dialogInterface: DialogInterface, i: Int ->})
            .show()
    }

    fun changePassword() {
        val edit = EditText(requireContext())
        // Combining the password variation with the text class masks the typed characters.
        edit.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT

        AlertDialog.Builder(requireContext())
            .setTitle("비밀번호 변경")
            .setMessage("새 비밀번호를 입력해주세요")
            .setView(ViewUtils.wrapWithLinearLayout(edit))
            .setPositiveButton("변경",{ dialogInterface: DialogInterface, i: Int ->
                val newPassword = edit.text.toString()

                // Accepts 6 to 20 characters; the dialog has already closed, so a rejected entry
                // means reopening it.
                if (!newPassword.isValidLength(6, 20)) {
                    Toast.makeText(
                        requireContext(),
                        "암호는 6자 이상 20자 이하여야합니다",
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setPositiveButton
                }

                api.changePassword(newPassword) {
                    if(isNotSafe()) return@changePassword

                    if (it.isSuccess) {
                        AnalyticsWebInterface(requireContext()).logEvent("profile_change", mapOf(
                            "type" to "Password"
                        ))

                        Toast.makeText(requireContext(), "성공적으로 변경되었습니다.", Toast.LENGTH_SHORT).show()
                    } else {
                        // The third argument differs from the phone flow's false; its effect lies
                        // inside basicErrorHandling.
                        api.basicErrorHandling(requireContext(), it, true)
                    }
                }
            })
            .setNegativeButton("취소", { dialogInterface: DialogInterface, i: Int -> })
            .show()
    }

    /**
     * Logs a select_content event with content type Auth before starting AuthListActivity.
     */
    fun openAuthList(){
        val context = requireContext()
        AnalyticsWebInterface(context).logEvent("select_content", mapOf(
            "content_type" to "Auth",
            "from" to "More"
        ))

        startActivity(Intent(context, AuthListActivity::class.java))
    }

    /**
     * Returns an empty string when detached, otherwise versionName plus the version code, for
     * example 2.1.0 (57).
     */
    private fun getVersionInfo(): String {
        if (context == null) {
            return ""
        }

        val context = requireContext()

        val packageInfo: PackageInfo
        packageInfo = context.applicationContext.packageManager.getPackageInfo(context.applicationContext.packageName, 0)

        val version = packageInfo.versionName
        var versionCode: String = ""

        // longVersionCode exists from API 28 (P); older devices fall back to the int versionCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            versionCode = packageInfo.longVersionCode.toString()
        } else {
            versionCode = packageInfo.versionCode.toString()
        }

        return "$version ($versionCode)"
    }

    /**
     * Needs a created view because it measures rootLayout.
     */
    fun toastAboveKeyboard(toastText: String) {
        Toast.makeText(
            context,
            toastText,
            Toast.LENGTH_SHORT
        ).apply{
            // Anchored at the top with a y offset of the root height minus 35 px; for a 1600 px
            // root that is 1565 px, placing the toast near the root's lower edge.
            setGravity(Gravity.CENTER_HORIZONTAL or Gravity.TOP , 0, requireView().findViewById<ConstraintLayout>(R.id.rootLayout).height - 35)
        }.show()
    }

    /**
     * Timestamp in epoch milliseconds of the last back press that only showed the toast; kept on
     * the fragment instance.
     */
    var pastTime: Long = 0  // 받은 시간
    /**
     * Length of the double-back exit window in milliseconds.
     */
    val APP_FINISH_INTERVAL_TIME: Long = 3000
}
