/*
 * Receives a broadcast whose extras hold ComponentName values and logs a "share" analytics event
 * for each one, with the owning app's label as METHOD.
 */
package co.zaldaza.android.view.home

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import co.zaldaza.android.lib.AnalyticsWebInterface
import com.google.firebase.analytics.FirebaseAnalytics

class ApplicationSelectorReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or null extras throws here. Each key is handled on its own, so a value
        // that is not a ComponentName fails the cast in its own try and the other keys still get
        // logged.
        intent?.extras!!.keySet()!!.forEach {
            try {
                val cn = intent?.extras?.get(it) as ComponentName
                val pm = context!!.packageManager
                // Throws when the package is not installed; the catch below swallows that too.
                val ai = pm.getApplicationInfo(cn.packageName, PackageManager.GET_META_DATA)
                val method = pm.getApplicationLabel(ai)
                AnalyticsWebInterface(context).logEvent("share", mapOf(
                        FirebaseAnalytics.Param.CONTENT_TYPE to "MoveReservation",
                        FirebaseAnalytics.Param.METHOD to method
                ))
            } catch (e: Exception) {
                e.stackTrace
            }
        }
    }
}
