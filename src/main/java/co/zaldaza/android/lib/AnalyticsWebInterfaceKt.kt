@file:JvmName("AnalyticsWebInterfaceKt")

package co.zaldaza.android.lib

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

/**
 * Works on a null receiver and returns an empty Bundle.
 */
fun Map<String, Any?>?.toBundle(): Bundle {
    val bundle = Bundle()
    if (this == null) return bundle
    for ((key, value) in this) {
        when (value) {
            // Null values become an empty string so the key is still present.
            null -> bundle.putString(key, "")
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)
            is Float -> bundle.putFloat(key, value)
            else -> bundle.putString(key, value.toString())
        }
    }
    return bundle
}

fun jsonArrayToBundleArray(jsonArray: JSONArray): Array<Bundle> {
    val bundles = mutableListOf<Bundle>()
    for (i in 0 until jsonArray.length()) {
        val bundle = jsonObjectToBundle(jsonArray.getJSONObject(i))
        bundles.add(bundle)
    }
    return bundles.toTypedArray()
}

/**
 * Unlike bundleFromJson, nested objects and arrays are kept as their JSON text rather than
 * dropped.
 */
fun jsonObjectToBundle(jsonObject: JSONObject): Bundle {
    val bundle = Bundle()
    for (key in jsonObject.keys()) {
        when (val value = jsonObject.get(key)) {
            // JSONObject.get never returns Kotlin null; JSON null arrives as JSONObject.NULL and
            // becomes the string "null".
            null -> bundle.putString(key, "")
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)
            is Float -> bundle.putFloat(key, value)
            else -> bundle.putString(key, value.toString())
        }
    }
    return bundle
}
