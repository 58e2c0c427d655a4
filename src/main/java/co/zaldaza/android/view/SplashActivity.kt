/*
 * Splash screen that registers notification channels, stores the push token and then decides which
 * screen comes next. Control runs onCreate → fcm → (token callback) next → optional changeAuth
 * call → checkAccessToken → userMe → launchActivity → startNextActivity. launchActivity picks an
 * Intent from the push type or deep-link extras and the cached user, and stores it in nextIntent.
 * startNextActivity then posts a delayed start so the splash stays up about one second from
 * onCreate. stopStartActivity blocks that start while the patrol-availability check is pending,
 * and onDestroy cancels the posted runnable.
 */
package co.zaldaza.android.view

import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import co.zaldaza.android.R
import co.zaldaza.android.__temp.activities.MessageActivity
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.api.APIObject
import co.zaldaza.android.api.APIResponse
import co.zaldaza.android.api.mapper
import co.zaldaza.android.lib.AnalyticsManager
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.ChannelType
import co.zaldaza.android.lib.LoadingView
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.pref
import co.zaldaza.android.lib.extensions.setStatusBarColor
import co.zaldaza.android.lib.extensions.toast
import co.zaldaza.android.model.board.BoardType
import co.zaldaza.android.model.patrol.PatrolServiceAvailable
import co.zaldaza.android.model.user.AuthorityType
import co.zaldaza.android.model.user.PermissionType
import co.zaldaza.android.model.user.User
import co.zaldaza.android.util.DeepLinkUtil
import co.zaldaza.android.util.NfcLinkUtil
import co.zaldaza.android.util.WebViewActivity
import co.zaldaza.android.view.bill.BillActivity
import co.zaldaza.android.view.board.common.BoardDetailActivity
import co.zaldaza.android.view.home.MoveActivity
import co.zaldaza.android.view.home.VoteActivity
import co.zaldaza.android.view.login.LoginActivity
import co.zaldaza.android.view.login.NoAuthActivity
import co.zaldaza.android.view.notification.NotificationActivity
import co.zaldaza.android.view.webhome.WebAppActivity
import co.zaldaza.android.view.webhome.WebAppURLType

import com.fasterxml.jackson.core.type.TypeReference
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId

import mu.KotlinLogging

import kotlin.math.max

class SplashActivity : AppCompatActivity() {

    private val log = KotlinLogging.logger {}

    /**
     * Created on first use with this activity as its context.
     */
    private val api by lazy { APIManager(this) }

    /**
     * Shown only while changeAuth or userMe is in flight.
     */
    private val loadingView by lazy { LoadingView(this, true, true) }

    /**
     * Set at the end of onCreate and read by startNextActivity to work out how much of the
     * one-second splash time remains.
     */
    private var activityStartTime = 0L

    /**
     * Kept so onDestroy can remove the pending launch runnable posted by startNextActivity.
     */
    var handler: Handler? = null
    var runnable: Runnable? = null

    /**
     * Filled by the branches of launchActivity and started by the runnable in startNextActivity or
     * by the patrol-check callback.
     */
    var nextIntent: Intent? = null
    var dataAptId: Int? = null
    /**
     * Authority to switch to, taken from the "authId" extra or found from the "aptId" extra in
     * next().
     */
    var changedAuthId: Int? = null

    /**
     * True only while checkPatrolServiceAvailable is pending; makes startNextActivity return
     * without posting, because the callback starts the screen itself.
     */
    var stopStartActivity = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        setStatusBarColor(R.color.colorPrimary)

        fcm()

        this.activityStartTime = System.currentTimeMillis()
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager(this).screenView("Splash", "SplashActivity")
    }

    override fun onDestroy() {
        // Without this, a posted start could open the next screen after the splash has already
        // been destroyed.
        runnable?.let { handler?.removeCallbacks(it) }
        super.onDestroy()
    }

    private fun fcm() {

        // Notification Channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26; one channel is created per ChannelType value.
            val manager = getSystemService(NotificationManager::class.java)

            ChannelType.values().forEach {
                manager?.createNotificationChannel(it.toChannel())
            }
        }

        // Logs every extra, including push payload keys, for debugging.
        intent.extras?.let {
            for (key in it.keySet()) {
                val value = it.get(key)
                log.info { "Key: $key Value: $value" }
            }
        }

        // Get token
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                // A failed token fetch still calls next(), so startup is not blocked. The stored
                // token is left unchanged.
                log.warn("getInstanceId failed", task.exception)
                next()
                return@OnCompleteListener
            }

            // Get new Instance ID token
            val token = task.result?.token

            // Log and store
            log.info { "NEW TOKEN : $token" }
            // The token may be null here, and it is stored as is.
            pref.put(PrefKeys.deviceToken, token)
            next()
        })
    }

    /**
     * Lays out the apartment name word by word, after a 432 ms delay. Words are taken from last to
     * first and each one is prepended with a space. If the unwrapped line then measures wider than
     * dummyTextView, a newline is used instead. Example: "A B C" gives "C", then "B C"; if "A B C"
     * is too wide, the text becomes "A\nB C". A null name clears the text at once.
     */
    private fun beautyAptNameTextView(apt: String?) {
        if (apt == null) {
            this.findViewById<TextView>(R.id.aptNameTextView).text = ""
            return
        }

        Handler().postDelayed({
            val aptInitArray = apt.split(" ")
            val mAptNameTextView = this.findViewById<TextView>(R.id.aptNameTextView)

            mAptNameTextView.text = ""
            for (i in aptInitArray.reversed()) {
                val tempText = mAptNameTextView.text
                mAptNameTextView.text = if (tempText.isBlank()) i else "$i ${mAptNameTextView.text}"

                // measure(0, 0) uses UNSPECIFIED specs, so measuredWidth is the natural width of
                // the text on one line.
                mAptNameTextView.measure(0, 0)
                if (mAptNameTextView.measuredWidth > this.findViewById<TextView>(R.id.dummyTextView).width) {
                    mAptNameTextView.text = if (tempText.isBlank()) i else "$i\n$tempText"
                }
            }
        }, 432)
    }

    /**
     * Cached user JSON that fails to parse is treated the same as having no user.
     */
    private fun next() {

        // 로컬에 유저가 있는지
        val user: User? = pref.getString(PrefKeys.me, null)?.let {
            try {
                mapper.readValue(it, object : TypeReference<User>() {})
            } catch (e: Exception) {
                null
            }
        }

        // 유저가 알림/딥링크로 들어왔는지
        this.changedAuthId = (this.intent.extras?.get("authId") as? String)?.let { it.toInt() }
        val aptId = (this.intent.extras?.get("aptId") as? String)?.let { it.toInt() }
        this.dataAptId = aptId
        // Runs only when no authId was sent and the aptId differs from the selected apartment. It
        // then uses the user's authority for that apartment, if one exists. Example: selectedAptId
        // 3, aptId "7", authority id 12 with apt 7 → changedAuthId 12. If no authority matches, it
        // stays null and no switch happens.
        if (this.changedAuthId == null && aptId != null && aptId != user?.selectedAptId) {
            this.changedAuthId = user?.userAuthorities
                ?.find { it.apt?.id == this.dataAptId }
                ?.id
        }

        // 이동해야 하는 authId와 현재 로컬스토리지의 authId 를 비교
        if (this.changedAuthId != null && this.changedAuthId != user?.selectedAuthId) {
            this.loadingView.start()

            // 일치하지 않으면 changeAuth 호출
            this.api.changeAuth(this.changedAuthId!!) { data: APIResponse<APIObject<User>> ->

                this.loadingView.stop()
                if (data.isSuccess) {
                    AnalyticsManager(this).initialize()

                    // Uses the apartment name from the changeAuth response rather than the cached
                    // user.
                    val apt = data.result?.content?.selectedAuth?.apt?.name
                    beautyAptNameTextView(apt)
                    checkAccessToken()

                } else {
                    // A failed switch takes the logged-out path, which clears the stored user and
                    // token.
                    launchActivity(true)
                }
            }
        } else {
            val apt = user?.selectedAuth?.apt?.name
            beautyAptNameTextView(apt)
            checkAccessToken()
        }

    }

    /**
     * With no stored token, it goes straight to the logged-out path. Otherwise userMe validates
     * the token. Success with a user id continues as logged in. Status 0 or 5xx offers a retry
     * dialog. 401 logs out. Other failures go to basicErrorHandling.
     */
    private fun checkAccessToken() {
        // 로컬에 accessToken 이 있는지
        val accessToken = pref.getString(PrefKeys.accessToken, null)
        if (accessToken != null) {
            this.loadingView.start()
            this.api.userMe { data: APIResponse<APIObject<User>> ->
                this.loadingView.stop()
                if (data.isSuccess) {
                    data.result?.content?.id?.let { launchActivity(false) }
                }

                if (!data.isSuccess) {
                    when (data.statusCode) {
                        0, 500, 501, 502, 503, 504 -> {
                            showNetworkErrorDialog()
                        }

                        401 -> {
                            launchActivity(true)
                        }

                        else -> {
                            this.api.basicErrorHandling(this, data)
                        }
                    }
                }
            }
        } else {
            launchActivity(true)
        }
    }

    /**
     * isLogin true means the user must sign in again. Stored credentials are then cleared, and the
     * next screen is onboarding or login. When isLogin is false, a deep link, NFC link or openUrl
     * extra is checked first, and any of these returns early. After that, the push "type" extra
     * chooses the target screen.
     */
    private fun launchActivity(isLogin: Boolean) {

        // 유저 데이터
        val user: User? = pref.getString(PrefKeys.me, null)?.let {
            try {
                mapper.readValue(it, object : TypeReference<User>() {})
            } catch (e: Exception) {
                null
            }
        }

        @Suppress("NAME_SHADOWING")
        val intent = this.intent

        // 푸쉬 타입
        val notificationType = intent.extras?.get("type")

        if (!isLogin) {
            // 딥 링크
            val deepLink = intent.data
            val openUrl = intent.extras?.get("openUrl") as? String?

            val selectedAuth = user?.userAuthorities?.find { it.id == user.selectedAuthId }
            val isCommerce = selectedAuth?.apt?.type == "Commerce"

            // Deep links and NFC links are ignored when the selected apartment's type is
            // "Commerce".
            if (DeepLinkUtil.canHandle(deepLink) && !isCommerce) {
                DeepLinkUtil.openDeepLink(deepLink, this)
                finish()
                return
            }

            if (NfcLinkUtil.canHandle(deepLink) && !isCommerce) {
                // Only a Manager authority opens NFC links. Other users fall through to the
                // openUrl and push-type handling.
                val canHandle = user?.selectedAuth?.type == AuthorityType.Manager

                if (canHandle) {
                    // finish() runs in the completion callback, so the splash stays alive until
                    // the NFC link is handled.
                    NfcLinkUtil.openNfcLink(deepLink, this, api) { finish() }
                    return
                }
            }

            // 오픈 URL
            if (openUrl != null) {
                // Cookies are fetched for the web view only when the push type is "Chat".
                val fetchCookie = notificationType == "Chat"
                val headerTitle = intent.extras?.get("headerTitle") as? String?
                WebViewActivity.outsideIntent(openUrl)?.let { startActivity(it) } ?: WebViewActivity.pushWebView(openUrl, headerTitle, this, fetchCookie)
                finish()
                return
            }
        }

        if (isLogin) {

            // 맨처음 화면으로 이동한다 혹은 아직 가입하지 않았다.
            AppPref(this).remove(PrefKeys.me)
            AppPref(this).remove(PrefKeys.accessToken)
            AppPref(this).remove(PrefKeys.ignoredPopup)

            // Stored as JSON. A missing or unparsable value counts as not passed, so onboarding is
            // shown.
            val passOnboarding = pref.getString(PrefKeys.passOnboarding, null)?.let {
                try {
                    mapper.readValue(it, object : TypeReference<Boolean>() {})
                } catch (e: Exception) {
                    null
                }
            }

            if (passOnboarding == true) {
                this.nextIntent = Intent(this, LoginActivity::class.java)
            } else {
                this.nextIntent = Intent(this, WebAppActivity::class.java).apply {
                    putExtra("webAppURLType", WebAppURLType.Onboarding)
                }
            }
            this.startNextActivity()
            return
        }

        // Only an empty authority list leads to NoAuthActivity. A null user or list falls through
        // to the push-type checks.
        if (user?.userAuthorities?.isEmpty() == true) {
            // 아파트에 소속이 없다.
            this.nextIntent = Intent(this, NoAuthActivity::class.java)
        } else if (notificationType == "MoveReservation") {
            // 이사 예약 타입이라 네비게이션 출력
            this.nextIntent = Intent(this, MoveActivity::class.java).apply {
                putExtra("isPush", true)
            }
        } else if (notificationType in listOf("NewPost", "NewRequestPost", "NewComment", "RequestStatusUpdated")) {
            // 게시판 푸쉬 핸들링을 위해
            val postId = (this.intent.extras?.get("postId") as? String)?.let { it.toInt() }
            val boardId: Int? = (this.intent.extras?.get("boardId") as? String)?.let { it.toInt() }

            // Both ids must parse, but only postId is passed on. If either is missing, the main
            // screen opens.
            if (postId != null && boardId != null) {
                this.nextIntent = Intent(this, BoardDetailActivity::class.java).apply {
                    putExtra("id", postId)
                }
            } else {
                // 실패할 경우 메인으로 이동한다.
                this.nextIntent = Intent(this, MainActivity::class.java)
            }
        } else if (notificationType == "HappyCall") {
            // 해피 콜
            this.nextIntent = (WebViewActivity.outsideIntent(intent.extras?.getString("url")) ?: Intent(this, WebViewActivity::class.java)).apply {
                this.putExtra("fetchCookie", true)
                this.putExtra("url", this@SplashActivity.intent.extras?.getString("url"))
                this.putExtra("title", "민원 만족도 평가")
            }
        } else if (notificationType == "Broadcast") {
            // 입주민 방송
            this.nextIntent = (WebViewActivity.outsideIntent(intent.extras?.getString("url")) ?: Intent(this, WebViewActivity::class.java)).apply {
                this.putExtra("fetchCookie", true)
                this.putExtra("url", this@SplashActivity.intent.extras?.getString("url"))
                this.putExtra("title", "지난방송")
            }
        } else if (notificationType == "HotBoard") {
            this.nextIntent = Intent(this, MainActivity::class.java).apply {
                putExtra("moveTab", "1")
            }
            // Shared state read elsewhere, set so the main screen's tab "1" shows the popular
            // board.
            DeepLinkUtil.boardType = BoardType.Popular
        } else if (notificationType == "NewNotification") {
            this.nextIntent = Intent(this, NotificationActivity::class.java)
        } else if (notificationType == "NewMessage") {
            this.nextIntent = Intent(this, MessageActivity::class.java)
        } else if (notificationType == "Bill") {
            this.nextIntent = Intent(this, BillActivity::class.java)
        } else if (notificationType == "Vote") {
            this.nextIntent = Intent(this, VoteActivity::class.java)
        } else {
            // 로컬에 유저가 있는지
            val user: User? = pref.getString(PrefKeys.me, null)?.let {
                try {
                    mapper.readValue(it, object : TypeReference<User>() {})
                } catch (e: Exception) {
                    null
                }
            }

            // Guard and guard-team-manager permissions need a server check before choosing the
            // start screen.
            val permissions = user?.selectedAuth?.permissions
            val isGuard = permissions?.contains(PermissionType.Guard) == true
            val isGuardTeamManager = permissions?.contains(PermissionType.GuardTeamManager) == true

            if (isGuard || isGuardTeamManager) {
                this.stopStartActivity = true
                this.api.checkPatrolServiceAvailable { data: APIResponse<APIObject<PatrolServiceAvailable>> ->
                    this.stopStartActivity = false

                    when {
                        // The screen is started at once, without the one-second minimum. NEW_TASK
                        // | CLEAR_TASK replaces the back stack.
                        data.isSuccess -> {
                            val isPatrolAvailable = data.result?.content?.available ?: false

                            this.nextIntent = if (isPatrolAvailable) {
                                Intent(this, WebAppActivity::class.java).apply {
                                    (this@SplashActivity.intent.extras?.get("ignoreAuthList") as? Boolean)
                                        ?.let { this.putExtra("ignoreAuthList", it) }

                                    this.putExtra("webAppURLType", WebAppURLType.PatrolIdle)
                                    this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                }
                            } else {
                                Intent(this, MainActivity::class.java).apply {
                                    this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                }
                            }
                            startActivity(nextIntent)
                            finish()
                        }

                        else -> {
                            this.toast("네트워크 에러입니다. 네트워크 상태를 확인해주세요.")
                            // A failed check shows a toast and reruns the whole flow from next().
                            next()
                        }
                    }
                }
            } else {
                this.nextIntent = Intent(this, MainActivity::class.java).apply {
                    this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
            }
        }

        // Returns immediately when the patrol check is pending, because stopStartActivity is true.
        this.startNextActivity()
    }

    /**
     * Delays the start so the splash shows about 1000 ms from onCreate, with a minimum of 1 ms.
     * Example: 300 ms elapsed → 700 ms delay; 1500 ms elapsed → -500, raised to 1. The handler and
     * runnable are saved so onDestroy can cancel them.
     */
    private fun startNextActivity() {
        if (stopStartActivity) {
            return
        }

        val r = Runnable {
            startActivity(this.nextIntent)
            finish()
        }

        val endTime = System.currentTimeMillis()
        val diff = endTime - this.activityStartTime
        val delay = 1000 - diff

        this.handler = Handler()
        this.handler?.postDelayed(r, max(delay, 1L))
        this.runnable = r
    }

    private fun showNetworkErrorDialog() {
        // Skipped while the activity is finishing. Retry reruns the token check, and cancel takes
        // the logged-out path, which clears stored credentials.
        if (!isFinishing) {
            AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("알림")
                .setMessage("네트워크 에러가 발생했습니다. \n상태를 확인해 주세요. \n취소를 누르시면 로그인 화면으로 이동합니다.")
                .setPositiveButton("재시도") { _: DialogInterface, _: Int ->
                    checkAccessToken()
                }.setNegativeButton("취소") { _: DialogInterface, _: Int ->
                    launchActivity(true)
                }
                .show()
        }
    }
}
