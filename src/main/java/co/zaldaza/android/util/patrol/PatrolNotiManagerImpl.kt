package co.zaldaza.android.util.patrol

import android.content.Context
import co.zaldaza.android.lib.webview.Spot

/**
 * Notification duties for a patrol: the ongoing duty notice and the per-spot entry alert.
 */
interface PatrolNotiManagerImpl {
    var context: Context

    fun createDutyNotificationChannel()
    fun createDutyNotification(userId: Int?)
    fun pushLocalNotification(userId: Int?, spot: Spot)
}
