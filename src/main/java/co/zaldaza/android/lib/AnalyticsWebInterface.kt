/*
 * Bridges analytics calls from JavaScript running in a WebView to Firebase Analytics, with extra
 * Kotlin overloads for native callers. Methods marked @JavascriptInterface take event parameters
 * as a JSON string. bundleFromJson turns that string into a Bundle, using jsonArrayToBundleArray
 * and jsonObjectToBundle for arrays, while the Map overload uses the toBundle extension. The
 * screenView methods cast the context to Activity and log on its UI thread, so the interface must
 * be built with an Activity.
 */
package co.zaldaza.android.lib

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.webkit.JavascriptInterface
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Defines available JavaScript methods which are then injected into Javascript embedded in a WebView.
 *
 */
class AnalyticsWebInterface(val context: Context) {

    /**
     * Assigned once in the init block below.
     */
    private val mAnalytics: FirebaseAnalytics

    /** Return a Bundle based on a JSON string  */
    private fun bundleFromJson(json: String): Bundle {
        // An empty string gives an empty Bundle, so the event is still logged with no parameters.
        if (TextUtils.isEmpty(json)) {
            return Bundle()
        }
        val bundle = Bundle()
        try {
            val jsonObject = JSONObject(json)
            val i = jsonObject.keys()
            while (i.hasNext()) {
                val key = i.next()
                val value = jsonObject.get(key)
                // Only String, Int, Double and array values are copied. Other types, such as
                // booleans or nested objects, are skipped with a warning, and the remaining keys
                // are still copied.
                when (value) {
                    is String -> bundle.putString(key, value)
                    is Int -> bundle.putInt(key, value)
                    is Double -> bundle.putDouble(key, value)
                    is JSONArray -> {
                        // Each array element must be a JSON object; otherwise getJSONObject throws
                        // JSONException, which is caught below.
                        val items = jsonArrayToBundleArray(value)
                        bundle.putParcelableArray(key, items)
                    }
                    else -> Log.w(TAG, "Value for key $key not one of [String, Integer, Double]")
                }
            }
        } catch (e: JSONException) {
            // Any parse error discards the keys already copied and sends no parameters at all.
            Log.w(TAG, "Failed to parse JSON, returning empty Bundle.", e)
            return Bundle()
        }

        return bundle
    }

    /** Debug logging hook; does nothing.  */
    private fun LOGD(msg: String) {}

    init {
        this.mAnalytics = FirebaseAnalytics.getInstance(context)
    }

    @JavascriptInterface
    fun logEvent(name: String, jsonParams: String) {
        LOGD("logEvent:$name")
        mAnalytics.logEvent(name, bundleFromJson(jsonParams))
    }

    /**
     * Not exposed to JavaScript. A null map is passed to Firebase as null parameters rather than
     * as an empty Bundle.
     */
    fun logEvent(name: String, params: Map<String, Any?>?) {
        LOGD("logEvent:$name")
        mAnalytics.logEvent(name, if (params == null) null else params.toBundle())
    }

    fun logEvent(name: String) {
        LOGD("logEvent:$name")
        mAnalytics.logEvent(name, null)
    }

    /**
     * Throws ClassCastException if the context is not an Activity. The event is posted to the UI
     * thread, so it is logged after this call returns.
     */
    @JavascriptInterface
    fun screenView(name: String, className: String) {
        (context as Activity).runOnUiThread {
            val bundle = ParametersBuilder().apply {
                param(
                    FirebaseAnalytics.Param.SCREEN_NAME, name
                )
                param(
                    FirebaseAnalytics.Param.SCREEN_CLASS, className
                )
            }
            mAnalytics.logEvent(
                FirebaseAnalytics.Event.SCREEN_VIEW, bundle.bundle
            )
        }
    }

    /**
     * Same as the two-argument version, but the screen class is fixed to "WebViewActivity".
     */
    @JavascriptInterface
    fun screenView(name: String) {
        (context as Activity).runOnUiThread {
            val bundle = ParametersBuilder().apply {
                param(
                    FirebaseAnalytics.Param.SCREEN_NAME, name
                )
                param(
                    FirebaseAnalytics.Param.SCREEN_CLASS, "WebViewActivity"
                )
            }
            mAnalytics.logEvent(
                FirebaseAnalytics.Event.SCREEN_VIEW, bundle.bundle
            )
        }
    }

    /** Sets a user property to a given value.  */
    @JavascriptInterface
    fun setUserProperty(name: String, value: String) {
        // LOGD does nothing, so only the Firebase call takes effect.
        LOGD("setUserProperty:$name")
        mAnalytics.setUserProperty(name, value)
    }

    companion object {

        val TAG = "AnalyticsWebInterface"
    }
}

/**
 * A null map gives an empty Bundle. Null values become empty strings, numbers keep their type, and
 * anything else is stored as text, e.g. true becomes "true".
 */
fun Map<String, Any?>?.toBundle(): Bundle {
    val bundle = Bundle()
    if (this == null) return bundle
    for ((key, value) in this) {
        when (value) {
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

/**
 * Keeps array order: element i becomes bundle i.
 */
fun jsonArrayToBundleArray(jsonArray: JSONArray): Array<Bundle> {
    val bundles = mutableListOf<Bundle>()
    for (i in 0 until jsonArray.length()) {
        val bundle = jsonObjectToBundle(jsonArray.getJSONObject(i))
        bundles.add(bundle)
    }
    return bundles.toTypedArray()
}

/**
 * Only numeric values keep their type. Nested arrays or objects are stored as their JSON text,
 * e.g. [1,2] becomes "[1,2]".
 */
fun jsonObjectToBundle(jsonObject: JSONObject): Bundle {
    val bundle = Bundle()
    for (key in jsonObject.keys()) {
        when (val value = jsonObject.get(key)) {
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
