/*
 * Runs a patrol as a foreground service: it records the device's positions and checks the user
 * into checkpoint spots. onStartCommand dispatches on the intent action. Start reads userId,
 * patrolId, a spots list and an optional expiry from the intent, posts the duty notification, arms
 * the timer and requests fused location updates. Each fix is saved through patrolDB; while the app
 * is in the background, a fix inside an unchecked spot triggers a server check. A successful check
 * is followed by a local notification, a local check-in and a Messenger message to the registered
 * client. Stop, timer expiry and task removal all go through stop(), which ends the patrol and
 * stops the service.
 */
package co.zaldaza.android.lib.LocationService

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.widget.Toast

import androidx.core.app.ActivityCompat

import co.zaldaza.android.App
import co.zaldaza.android.AppStatus
import co.zaldaza.android.api.APIManager
import co.zaldaza.android.lib.webview.Spot
import co.zaldaza.android.util.patrol.CheckPointManager
import co.zaldaza.android.util.patrol.CheckPointManagerImpl
import co.zaldaza.android.util.patrol.PatrolNotiManager
import co.zaldaza.android.util.patrol.PatrolNotiManagerImpl
import co.zaldaza.android.util.patrol.TimerManager
import co.zaldaza.android.util.patrol.log.PDB
import co.zaldaza.android.util.patrol.log.PatrolDB
import co.zaldaza.android.util.patrol.log.PatrolLog
import co.zaldaza.android.view.webhome.WebAppActivity

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

import java.util.Date

import mu.KotlinLogging

class LocationService : Service() {

    val log = KotlinLogging.logger {}

    private val api by lazy { APIManager(this) }

    // 핀 확인 매니저
    private val cpManager: CheckPointManagerImpl by lazy {
        // Messages from the checkpoint manager are shown as long toasts on the application
        // context.
        CheckPointManager().apply {
            showToast = {
                Toast.makeText(applicationContext, it, Toast.LENGTH_LONG).show()
            }
        }
    }

    // 기기 알림 매니저
    private val pnManager: PatrolNotiManagerImpl by lazy {
        PatrolNotiManager(this).apply {
            // This delegate is how the service reaches the foreground: startForeground receives
            // whatever id and notification pnManager passes in.
            didCreateDutyNotiDelegate = { id, noti ->
                startForeground(id, noti)
            }
        }
    }

    // 순찰 위치 기록: 기기에 쌓았다가 서버로 올린다
    private val patrolDB: PDB by lazy { PatrolDB(this) }

    // 타이머
    private val timer = TimerManager(this).apply {
        // The client is told that auto-check is off before stop() ends the service.
        onExpireTime = {
            sendMsgToActivityGPSAutoCheck(false)
            stop()
        }
    }

    // MARK: 받아올 데이터
    var patrolId: Int = -1
    var mUserId: Int = -1  // 사용자 아이디
    /**
     * Set only by MSG_REGISTER_CLIENT. Until then, every send is skipped through the null-safe
     * call.
     */
    private var mClient: Messenger? = null // 현재 어플리케이션 messenger
    /**
     * Allows only one spot-check request at a time. It is cleared before the request and set back
     * on both the failure and the success path of the callback.
     */
    var canCallSpotCheck: Boolean = true

    companion object {
        const val MSG_REGISTER_CLIENT = 1
        const val MSG_SEND_TO_ACTIVITY: Int = 4
        const val MSG_SEND_TO_ACTIVITY_AutoGPSCheck: Int = 5
    }

    // MARK: 서비스 바인더
    private val mMessenger = Messenger(Handler { msg ->
        when (msg.what) {
            // A later registration replaces the earlier client.
            MSG_REGISTER_CLIENT -> mClient = msg.replyTo
        }
        // Returning false lets the Handler's own handleMessage run after this callback.
        false
    })

    private fun checkSpot(mSpot: Spot, userLng: Double, userLat: Double) {
        if (canCallSpotCheck && mSpot.id != null) {
            canCallSpotCheck = false
            api.checkPatrolSpot(userLat, userLng, mSpot.id!!) { res ->

                if (!res.isSuccess) {
                    canCallSpotCheck = true
                    return@checkPatrolSpot
                }
                // Runs only after the server accepts the check. It notifies first, then marks the
                // spot checked locally, then informs the client.
                pnManager.pushLocalNotification(mUserId, mSpot)
                cpManager.checkIn(mSpot.id!!)
                sendMsgToActivity(mSpot.id)
                canCallSpotCheck = true
            }
        }
    }

    private fun sendMsgToActivity(spotId: Long?) {

        try {
            // A null id returns before any message is built.
            if (spotId == null) return
            val bundle = Bundle()
            bundle.putLong("spotId", spotId)
            val msg = Message.obtain(null, MSG_SEND_TO_ACTIVITY)
            msg.data = bundle

            // A RemoteException, for example when the client process has died, is swallowed.
            mClient?.send(msg)
        } catch (e: RemoteException){
        }
    }

    private fun sendMsgToActivityGPSAutoCheck(isAutoCheck: Boolean) {
        try {
            val bundle = Bundle()
            bundle.putBoolean("isAutoCheck", isAutoCheck)
            val msg = Message.obtain(null, MSG_SEND_TO_ACTIVITY_AutoGPSCheck)
            msg.data = bundle

            mClient?.send(msg)
        } catch (e: RemoteException){
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        when(intent?.action) {
            PatrolActions.Start.name -> start(intent)
            PatrolActions.Stop.name -> stop()
            PatrolActions.Checkin.name -> {
                // A missing extra reaches checkIn as -1.
                val spotId = intent.getLongExtra("spotId", -1L)
                cpManager.checkIn(spotId)
            }
        }

        // If the process is killed, the system does not restart the service.
        return START_NOT_STICKY
    }

    /**
     * patrolId is still -1 if Start never assigned it.
     */
    private fun stop() {
        // 남은 위치 기록을 올린다
        patrolDB.endPatrol(patrolId, null)

        // getSystemService(Class) needs API 23. Below that, notifications are not cancelled here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val notificationManager: NotificationManager = getSystemService(NotificationManager::class.java)
                notificationManager.cancelAll()
            } catch (e:Exception) {
                stopService()
            }

        }

        stopService()
    }

    private fun stopService() {
        // 저장 된 최근 체크 포인트 초기화
        WebAppActivity.recentlyCheckedSpotId = null
        // true also removes the duty notification.
        stopForeground(true)
        stopSelf()
    }

    private fun start(intent: Intent?) {

        // Start is ignored when the intent is null; without a spots list the service stops right
        // after going to the foreground, as a started foreground service must. A missing userId
        // still becomes -1.
        val userId = intent?.getIntExtra("userId", -1) ?: return

        // The default of -1 leaves the timer off. A value of 30, for example, arms a 30-minute
        // timer.
        val expireTimeMinute = intent.getIntExtra("expireMinute", -1)

        // 사용자 아이디 할당
        mUserId = userId

        // The channel is created before the notification, which needs it on Android 8 and later.
        pnManager.let { pnMgr ->
            pnMgr.createDutyNotificationChannel()
            pnMgr.createDutyNotification(userId)
        }
        patrolId = intent.getIntExtra("patrolId", -1)

        // 체크 포인트 스팟
        val spots = intent.getSerializableExtra("spots") as? ArrayList<Spot> ?: return stop()
        cpManager.start(spots)

        if (expireTimeMinute > 0) {
            timer.start(expireTimeMinute)
        }

        runBackground()
    }

    private fun runBackground() {
        // If neither location permission is granted, no updates are requested, and the service
        // stays in the foreground without recording.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {

        } else {
            val locationRequest =
                LocationRequest.create().apply {
                    // Asks for a fix every 10 s, accepting one as often as every 5 s.
                    priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                    interval = 10000
                    fastestInterval = 5000
                }

            // onStartCommand runs on the main thread, so callbacks are delivered on the main
            // looper.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper())
        }
    }

    private val fusedLocationClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(this)
    }

    private val locationCallback = object: LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {

            if (locationResult == null) {
                return
            }

            locationResult?.lastLocation?.let {
                log.info { "위치얻음 : ${it.latitude},${it.longitude}" }
                // Each fix is saved with the current time under the current patrolId.
                patrolDB.insertLogAndthrowLogsToServer(PatrolLog(null, patrolId, it.latitude, it.longitude, Date()), patrolId)

                // 현재 백그라운드 상태에서 시작
                if ((application as App).appStatus == AppStatus.BACKGROUND) {

                    // The spot id last checked from WebAppActivity, which stopService clears, is
                    // handed to the lookup.
                    val mSpot = cpManager.getSpotInUncheckedPointFromUser(it, WebAppActivity.recentlyCheckedSpotId)
                    mSpot?.let { spot ->
                        log.info { "백그라운드 상태에서, 활성화된 체크포인트 안에 진입" }
                        // Arguments are passed in longitude, latitude order to match checkSpot's
                        // parameters.
                        checkSpot(spot, it.longitude, it.latitude)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Without this call, the callback would keep receiving fixes after the service is
        // destroyed.
        fusedLocationClient.removeLocationUpdates(locationCallback)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder {
        // Bound clients talk to the service through this messenger and must send
        // MSG_REGISTER_CLIENT to receive replies.
        return mMessenger.binder
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)

        // Swiping the app's task away ends the patrol like a Stop action.
        stop()
    }
}
