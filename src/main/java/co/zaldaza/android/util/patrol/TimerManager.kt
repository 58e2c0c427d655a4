package co.zaldaza.android.util.patrol

import android.content.Context
import java.util.Timer
import java.util.TimerTask

/**
 * Repeating timer that reports expiry once, after the given minutes.
 */
class TimerManager(private val ctxt: Context) {
    private var timerTask: Timer? = null
    var onExpireTime: (() -> Unit)? = null

    fun start(expireMinute: Int) {
        if (expireMinute <= 0) {
            return
        }

        // Int math first: 30 minutes gives 1,800,000 ms, but very large minute values overflow
        // before the conversion.
        val period: Long = (expireMinute * 60 * 1000).toLong()

        // Daemon timer, so it never keeps the process alive.
        timerTask = Timer(true).apply {
            schedule(object: TimerTask() {
                override fun run() {
                    // The first run cancels the timer, so the repeat never fires and expiry is
                    // reported once.
                    reset()
                }
            }, period, period)
        }
    }

    // 타이머를 멈추고 만료를 알림
    private fun reset() {
        timerTask?.cancel()
        onExpireTime?.invoke()
    }
}
