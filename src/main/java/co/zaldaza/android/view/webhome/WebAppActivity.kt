/*
 * Hosts a WebAppWebView and connects its page to native features: login, image picking and camera
 * capture, location patrol tracking, and back-button handling. onCreate reads the start URL from
 * the launch intent through InitIntentManager, and startLoad then loads it, first getting an OTP
 * when the intent asks for one. The page's bridge calls overrides such as handlePatrol,
 * startImgPicker and SignUpCompleted. Picked or captured files always return to the page through
 * the chrome client's fileSelectorCallback. Patrol updates come back from LocationService through
 * the lazily built ServiceMessengerManager and are passed to the bridge.
 */
package co.zaldaza.android.view.webhome

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import co.zaldaza.android.R
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.lib.AnalyticsWebInterface
import co.zaldaza.android.lib.LocationService.LocationService
import co.zaldaza.android.lib.LocationService.PatrolActions
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.lib.pref
import co.zaldaza.android.lib.extensions.getAppVersion
import co.zaldaza.android.lib.extensions.isRunningOf
import co.zaldaza.android.lib.extensions.setOnThrottleClickListner
import co.zaldaza.android.lib.extensions.setOverlapStatusBar
import co.zaldaza.android.lib.webview.PatrolStartDTO
import co.zaldaza.android.lib.webview.Spot
import co.zaldaza.android.model.etc.ImgPickerOpenType
import co.zaldaza.android.model.user.PermissionType
import co.zaldaza.android.util.INNERCAMERA_OPEN
import co.zaldaza.android.util.InnerCameraManager
import co.zaldaza.android.util.patrol.ServiceMessengerManager
import co.zaldaza.android.view.MainActivity
import co.zaldaza.android.view.SplashActivity
import co.zaldaza.android.view.login.LoginActivity
import co.zaldaza.android.view.more.BottomSheetType

import com.esafirm.imagepicker.features.ImagePickerConfig
import com.esafirm.imagepicker.features.ReturnMode
import com.esafirm.imagepicker.features.registerImagePicker
import com.esafirm.imagepicker.model.Image
import com.google.android.material.button.MaterialButton
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.DexterError
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import java.io.File
import java.io.Serializable

/**
 * Most overrides are entry points for the web bridge; several of them (moveScene,
 * controlBottomSheet, setVisibleBottomNavigation) have empty bodies here.
 */
class WebAppActivity : AbstractWebAppActivity() {
    companion object {
        /**
         * Kept in the companion object, so one value is shared by every instance in the process.
         */
        var recentlyCheckedSpotId: Long? = null
    }

    //back button
    var pastTime: Long = 0

    //activity result
    private val imagePickerLauncher =
        registerImagePicker { imgs: List<Image> ->
            val uris = imgs.map { it.uri }.toTypedArray()

            // Receives the picker's images as an array of uris, so the page's pending file chooser
            // gets every picked image at once.
            findViewById<WebAppWebView>(R.id.webAppWebView)
                .chromeClient
                ?.fileSelectorCallback(uris)
        }

    /**
     * Created on first use: startImgPicker(OnlyCamera) or a camera result in onActivityResult.
     */
    private val innerCamera: InnerCameraManager by lazy {
        val cam = InnerCameraManager(this)
        // A null uri goes to the chooser as null and a saved uri as a one-element array, so the
        // page gets either one file or none.
        cam.didCompleteSaveing = { uri ->
            val uris =
                when (uri) {
                    null -> {
                        null
                    }
                    else -> {
                        arrayOf(uri)
                    }
                }

            findViewById<WebAppWebView>(R.id.webAppWebView)
                .chromeClient
                ?.fileSelectorCallback(uris)
        }
        cam
    }

    //api
    val api: APIManager by lazy {
        // Lazy, so the APIManager is only created once startLoad needs an OTP or doLogin logs in.
        APIManager(this)
    }

    //url 관련
    var startURL: String = ""

    /**
     * Reads the launch intent; its withOtp flag decides which branch startLoad takes.
     */
    private val initIntentManager = InitIntentManager()

    //foreground service
    private val messenger: ServiceMessengerManager by lazy {
        // Lazy: the first access to messenger or to one of its fields builds it and attaches both
        // callbacks below.
        val sm = ServiceMessengerManager(this)

        // Passes the spot id reported by the location service to the page through the bridge.
        sm.didGetSpotId = { spotId ->
            val webview = findViewById<WebAppWebView>(R.id.webAppWebView)
            webview?.webBridgeManager?.onSpotChecked(spotId)
        }

        // Passes the service's GPS auto-check state to the page through the bridge.
        sm.gpsAuthCheck = { enable ->
            val webview = findViewById<WebAppWebView>(R.id.webAppWebView)
            webview?.webBridgeManager?.onGPSAutoCheckChanged(enable)
        }

        sm
    }

    //for finish app
    val APP_FINISH_INTERVAL_TIME: Long = 3000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before any findViewById below, and startURL must be read before
        // startLoad uses it.
        setContentView(R.layout.activity_web_app)
        setOverlapStatusBar()

        startURL = initIntentManager.getInitURL(intent)

        // The reload button runs the same startLoad with the same startURL, so after an error it
        // retries the OTP request as well.
        findViewById<MaterialButton>(R.id.newReloadBtn).setOnThrottleClickListner {
            startLoad()
        }

        // Sets up the web view before the first load so the bridge and chrome client exist when
        // the page starts calling them.
        findViewById<WebAppWebView>(R.id.webAppWebView).setup(null, this)

        startLoad()
    }

    override fun startLoad() {
        // With OTP the page loads only after the OTP request comes back; without it startURL loads
        // as is and the error views are left alone.
        if (initIntentManager.withOtp) {
            api.otp { result ->
                hideErrorViews()

                // The error views are hidden first, so a retry that works clears the error screen,
                // and a failure shows it again.
                when (result.isSuccess) {
                    false -> {
                        showErrorViews()
                    }
                    true -> {
                        val uri = Uri.parse(startURL) ?: return@otp
                        val uriBuilder =
                            uri
                                .buildUpon()
                                .apply {
                                    // For a startURL with no query, the loaded address ends in
                                    // ?device-type=Android&p=android_google&v=<app
                                    // version>&otp=<rawString>; any existing query parameters are
                                    // kept and these four are added after them.
                                    appendQueryParameter("device-type", "Android")
                                    appendQueryParameter("p", "android_google")
                                    appendQueryParameter("v", getAppVersion())
                                    appendQueryParameter("otp", result.rawString)
                                }

                        val url = uriBuilder.build()

                        findViewById<WebAppWebView>(R.id.webAppWebView)
                            .loadUrl(url.toString())
                    }
                }
            }
        } else {
            findViewById<WebAppWebView>(R.id.webAppWebView)
                .loadUrl(startURL)
        }
    }

    override fun onResume() {
        super.onResume()
        // Forwards the activity lifecycle to the page; if the bridge is null, nothing is sent.
        findViewById<WebAppWebView>(R.id.webAppWebView).webBridgeManager?.onViewWillAppear()
    }

    override fun onPause() {
        super.onPause()
        findViewById<WebAppWebView>(R.id.webAppWebView).webBridgeManager?.onViewWillDisappear()
    }

    override fun onBackPressed() {
        // Back handling goes to the bridge first; the block below runs only when the bridge calls
        // it.
        findViewById<WebAppWebView>(R.id.webAppWebView).webBridgeManager?.onHardwareBackPressed {
            // As task root, back would leave the app, so a second press within the window is
            // required; otherwise the default back behaviour runs.
            when (isTaskRoot) {
                true -> {
                    val cur = System.currentTimeMillis()
                    val intervalPastTime = cur - pastTime
                    // Example: pastTime starts at 0, so the first press gives a huge interval and
                    // only stores the time and shows the toast; a press 1500 ms later falls inside
                    // 0..3000 and finishes the activity. A negative interval, from the clock
                    // moving back, counts as a first press.
                    if (intervalPastTime in 0..APP_FINISH_INTERVAL_TIME) {
                        finish()
                    } else {
                        pastTime = cur
                        Toast
                            .makeText(
                                applicationContext,
                                "한번 더 누르시면, 앱이 종료됩니다.",
                                Toast.LENGTH_SHORT,
                            ).show()
                    }
                }

                false -> {
                    super.onBackPressed()
                }
            }
        }
    }

    override fun showErrorViews() {
        // INVISIBLE keeps the container's layout space; if the view is missing, the safe call does
        // nothing.
        findViewById<ConstraintLayout>(R.id.errorContainer)?.visibility =
            android.view.View.VISIBLE
    }

    override fun hideErrorViews() {
        findViewById<ConstraintLayout>(R.id.errorContainer)?.visibility =
            android.view.View.INVISIBLE
    }

    override fun SignUpCompleted(
        id: String,
        pw: String,
    ) {
        // Right after sign-up the new credentials are used to log in, which then routes through
        // doLogin's screen choice.
        doLogin(id, pw)
    }

    override fun moveScene(args: String) {
    }

    override fun handlePatrol(
        patrol: PatrolStartDTO?,
        type: PatrolActions,
        spotId: Long?,
    ) {
        when (type) {
            PatrolActions.Start -> {
                // Start needs the patrol data for its extras; without it no permission is
                // requested.
                if (patrol == null) return

                Dexter
                    .withActivity(this)
                    .withPermissions(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ).withListener(
                        object : MultiplePermissionsListener {
                            override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                                // Goes on only when both location permissions are granted in the
                                // report.
                                if (report?.areAllPermissionsGranted() == true) {
                                    // Returns only when both fine and coarse location are denied;
                                    // either one granted lets the service start.
                                    when (
                                        ActivityCompat.checkSelfPermission(
                                            this@WebAppActivity,
                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                        )
                                    ) {
                                        PackageManager.PERMISSION_GRANTED -> {
                                        }

                                        else -> {
                                            when (
                                                ActivityCompat.checkSelfPermission(
                                                    this@WebAppActivity,
                                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                                )
                                            ) {
                                                PackageManager.PERMISSION_GRANTED -> {
                                                }

                                                else -> {
                                                    return
                                                }
                                            }
                                        }
                                    }

                                    val intent =
                                        Intent(this@WebAppActivity, LocationService::class.java)
                                            .apply {
                                                action = PatrolActions.Start.name
                                                putExtra("patrolId", patrol.patrolId)
                                                putExtra("userId", patrol.userId)
                                                putExtra("expireMinute", patrol.expireMinute)

                                                // Copies the spot list into a new mutable list so it
                                                // can travel as a Serializable extra; a null
                                                // spotList is sent as an empty list.
                                                val spots = mutableListOf<Spot>().apply {
                                                    addAll(patrol.spotList ?: mutableListOf())
                                                }
                                                putExtra("spots", spots as Serializable)
                                            }

                                    // Started as a foreground service, so the service keeps
                                    // running when this activity is in the background.
                                    ContextCompat.startForegroundService(
                                        this@WebAppActivity,
                                        intent,
                                    )

                                    // Binding with BIND_AUTO_CREATE links the messenger to the
                                    // service so spot and GPS updates reach the page.
                                    bindService(
                                        Intent(this@WebAppActivity, LocationService::class.java),
                                        messenger.mConnection,
                                        BIND_AUTO_CREATE,
                                    )

                                    // Records the binding so Stop unbinds only a connection that
                                    // exists.
                                    messenger.mIsBound = true
                                }
                            }

                            override fun onPermissionRationaleShouldBeShown(
                                permissions: MutableList<PermissionRequest>?,
                                token: PermissionToken?,
                            ) {
                                // Continues the system permission dialog without showing a custom
                                // rationale.
                                token?.continuePermissionRequest()
                            }
                        },
                    ).withErrorListener { error -> showPermissionDeniedToast(this, error) }
                    .check()
            }
            PatrolActions.Stop -> {
                // Stop is acted on only while LocationService is running; otherwise the request is
                // ignored and mIsBound stays as it was.
                when (isRunningOf(LocationService::class.qualifiedName) == true) {
                    true -> {
                        if (messenger.mIsBound) {
                            // Unbinds before sending Stop so the activity holds no connection to
                            // the stopping service.
                            unbindService(messenger.mConnection)
                            messenger.mIsBound = false
                        }

                        val intent =
                            Intent(this, LocationService::class.java).apply {
                                action = PatrolActions.Stop.name
                            }
                        // Stop is sent as a start command with the Stop action, which the service
                        // handles itself.
                        startService(intent)
                    }

                    false -> {
                    }
                }
            }
            PatrolActions.Checkin -> {
                // Check-in is sent only to a running service and only with a spot id; otherwise
                // nothing happens.
                when (isRunningOf(LocationService::class.qualifiedName) == true) {
                    true -> {
                        if (spotId == null) return

                        val intent =
                            Intent(this, LocationService::class.java).apply {
                                action = PatrolActions.Checkin.name
                                putExtra("spotId", spotId)
                            }
                        startService(intent)
                    }

                    false -> {
                    }
                }
            }
        }
    }

    private fun showPermissionDeniedToast(
        activity: WebAppActivity,
        error: DexterError?,
    ) {
        // The DexterError is not used; any permission error shows the same toast asking the user
        // to allow location permission.
        Toast
            .makeText(
                activity,
                "위치 권한을 허용해주세요. 설정 > 애플리케이션 > 잘살아보세 > 권한",
                Toast.LENGTH_SHORT,
            ).show()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        // Every result first goes to the chrome client's own handler, and then the request codes
        // below are checked too.
        super.onActivityResult(requestCode, resultCode, data)
        // Files picked in the page's chooser (ChromeClient) go back to the page.
        findViewById<WebAppWebView>(R.id.webAppWebView).chromeClient?.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Request code 3939 hands back a File under the "imageFile" extra.
            3939 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // A missing extra or a value that is not a File gives null, which clears
                        // the page's chooser the same way a cancel does.
                        val fileUri = (data?.getSerializableExtra("imageFile") as? File)?.let { Uri.fromFile(it) }
                        when (fileUri) {
                            null -> {
                                findViewById<WebAppWebView>(R.id.webAppWebView)
                                    .chromeClient
                                    ?.fileSelectorCallback(null)
                            }
                            else -> {
                                findViewById<WebAppWebView>(R.id.webAppWebView)
                                    .chromeClient
                                    ?.fileSelectorCallback(arrayOf(fileUri))
                            }
                        }
                    }
                    else -> {
                        // Any result other than RESULT_OK still answers the chooser with null, so
                        // the page does not wait for a file.
                        findViewById<WebAppWebView>(R.id.webAppWebView)
                            .chromeClient
                            ?.fileSelectorCallback(null)
                    }
                }
            }
            // The in-app camera's capture result is handed to innerCamera, which reports the
            // saved uri through didCompleteSaveing.
            INNERCAMERA_OPEN -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        innerCamera.didCapture()
                    }
                    else -> {
                        innerCamera.didCancel()
                    }
                }
            }
        }
    }

    override fun startImgPicker(type: ImgPickerOpenType) {
        when (type) {
            ImgPickerOpenType.OnlyCamera -> {
                // Opens the in-app camera; its saved uri returns through didCompleteSaveing after
                // onActivityResult calls didCapture.
                innerCamera.startInnerCamera()
            }

            // Both limits use the same picker; the chosen images return through
            // imagePickerLauncher's callback.
            ImgPickerOpenType.MaxOne, ImgPickerOpenType.MaxTen -> {
                val config =
                    ImagePickerConfig {
                        doneButtonText = "첨부"
                        returnMode = ReturnMode.CAMERA_ONLY //카메라 설정
                        limit =
                            when (type) {
                                // MaxOne allows 1 image; MaxTen, the only other type in this
                                // branch, allows 10.
                                ImgPickerOpenType.MaxOne -> 1
                                else -> 10
                            }
                    }
                imagePickerLauncher.launch(config)
            }
        }
    }

    private fun doLogin(
        id: String,
        pw: String,
    ) {
        // Every result ends on a fresh task: the FLAG_ACTIVITY_CLEAR_TASK and
        // FLAG_ACTIVITY_NEW_TASK flags remove this activity and any others below it.
        api.login(id, pw) { response ->
            when (response.isSuccess) {
                // A failed login sends the user to the LoginActivity screen.
                false -> {
                    val intent = Intent(this, LoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }

                true -> {
                    AnalyticsWebInterface(this).logEvent("login")

                    // Sets passOnboarding, as a successful login does.
                    pref.put(PrefKeys.passOnboarding, true)

                    // Chooses SplashActivity when the user has an empty authority list or the
                    // selected auth includes Guard or GuardTeamManager; a null authority list does
                    // not count as empty, so then only the permission checks decide. Example:
                    // selected auth with Guard goes to SplashActivity, and one with neither
                    // permission goes to MainActivity.
                    when (
                        response.result?.content?.userAuthorities?.isEmpty() == true ||
                                response.result
                                    ?.content
                                    ?.selectedAuth
                                    ?.permissions
                                    ?.contains(PermissionType.Guard) == true ||
                                response.result
                                    ?.content
                                    ?.selectedAuth
                                    ?.permissions
                                    ?.contains(
                                        PermissionType.GuardTeamManager,
                                    ) == true
                    ) {
                        true -> {
                            val intent = Intent(this, SplashActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                        }

                        false -> {
                            val intent = Intent(this, MainActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                        }
                    }
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun controlBottomSheet(
        type: BottomSheetType,
        title: String,
        des: String,
    ) {
    }

    /**
     * Accepts the bridge's request to show or hide bottom navigation; this activity does not act
     * on it.
     */
    override fun setVisibleBottomNavigation(visibility: Boolean) {
    }
}
