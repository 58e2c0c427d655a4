/*
 * Keeps a per-install identifier in its own Tray preferences, creating and storing a random UUID
 * on first request.
 */
package co.zaldaza.android.lib

import android.content.Context
import java.util.UUID
import net.grandcentrix.tray.TrayPreferences

class StandAloneAppPref(context: Context) : TrayPreferences(context, "MYTOWN_SA", 1) {
	fun uuid() = getString("MYTOWN_UUID", null) ?: UUID.randomUUID().toString().also { put("MYTOWN_UUID", it) }
}
