/*
 * Stores preferences through TrayPreferences under module "MYTOWN", version 1. It adds helpers
 * that save any object as JSON with the shared mapper and read it back.
 */
package co.zaldaza.android.lib

import android.content.Context
import co.zaldaza.android.api.mapper
import com.fasterxml.jackson.core.type.TypeReference
import net.grandcentrix.tray.TrayPreferences

class AppPref(context: Context) : TrayPreferences(context, "MYTOWN", 1) {

    /**
     * Returns null when the key is missing or the stored JSON does not fit type T.
     */
    inline fun <reified T> getObj(key: String): T? {
        return try {
            this.getString(key, null)?.run {
                mapper.readValue(this, object : TypeReference<T>() {})
            }
        } catch (e: Exception) {
            null
        }
    }

    fun putObj(key: String, obj: Any) {
        this.put(key, mapper.writeValueAsString(obj))
    }

}

/**
 * Each access builds a new AppPref instance.
 */
val Context.pref: AppPref
    get() = AppPref(this)
