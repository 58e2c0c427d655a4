package co.zaldaza.android.util.patrol

import android.app.Activity
import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException

import co.zaldaza.android.lib.LocationService.LocationService

class ServiceMessengerManager(ac: Activity) {
    var gpsAuthCheck: ((Boolean) -> Unit)? = null
    var didGetSpotId: ((Long) -> Unit)? = null

    private var mServiceMessenger: Messenger? = null
    var mIsBound: Boolean = false

    private val mMessenger: Messenger
    val mConnection: ServiceConnection

    init {
        // 다른 프로세스에서 송출한 Message 수신용 객체
        mMessenger = Messenger(Handler(Looper.getMainLooper()) { msg ->
            when (msg.what) {
                // 위치 권한 확인 결과
                LocationService.MSG_SEND_TO_ACTIVITY_AutoGPSCheck -> {
                    val data = msg.data
                    val isAutoCheck = data.getBoolean("isAutoCheck")

                    gpsAuthCheck?.invoke(isAutoCheck)
                }

                // 스팟 아이디를 수신하면
                LocationService.MSG_SEND_TO_ACTIVITY -> {
                    val data = msg.data
                    val spotId: Long = data.getLong("spotId")

                    didGetSpotId?.invoke(spotId)
                }
            }
            // Returning false lets the Handler's own handleMessage also run.
            false
        })

        // Service와 Activity간 연결
        mConnection = object: ServiceConnection {
            override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
                mServiceMessenger = Messenger(iBinder)
                try {
                    // 연결 성공을 Service에 알림 (클라이언트 등록 메시지)
                    val msg = Message.obtain(null, LocationService.MSG_REGISTER_CLIENT)
                    msg.replyTo = mMessenger
                    mServiceMessenger?.send(msg)
                } catch (e: RemoteException) {
                }
            }

            override fun onServiceDisconnected(componentName: ComponentName) {}
        }
    }
}
