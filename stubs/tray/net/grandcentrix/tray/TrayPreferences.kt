/*
 * Stand-in for net.grandcentrix.tray (Tray), which the registry does not serve: only the members the app calls.
 * A named, versioned key-value store kept for real in the app's SharedPreferences; every value is kept as a string.
 */
package net.grandcentrix.tray

import android.content.Context

open class TrayPreferences(context: Context, module: String, version: Int) {

    private val prefs = context.applicationContext.getSharedPreferences("tray_${module}_$version", Context.MODE_PRIVATE)

    fun getString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    /**
     * A missing key gives null here, unlike Tray, which throws ItemNotFoundException.
     */
    fun getString(key: String): String? = prefs.getString(key, null)

    fun put(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    fun put(key: String, value: Boolean): Boolean = put(key, value.toString())

    fun remove(key: String): Boolean = prefs.edit().remove(key).commit()

    fun contains(key: String): Boolean = prefs.contains(key)
}
