package co.zaldaza.android.api

import android.os.Handler
import android.os.Looper
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.model.Commerce
import co.zaldaza.android.model.group.Bill
import co.zaldaza.android.model.user.Resident
import co.zaldaza.android.model.user.User
import co.zaldaza.android.model.weather.Weather
import com.fasterxml.jackson.core.type.TypeReference
import mu.KLogger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Wraps the app's HTTP endpoints. Each call hands back an APIResponse whose code is the HTTP
 * status on a completed exchange, -1 when a 1..399 body could not be parsed, or 0 when the
 * transport failed.
 */
class APIManager(
    internal val log: KLogger,
    internal val pref: AppPref
) {
    /**
     * Handler bound to the main looper. Every result callback is posted through it, so callers may
     * touch views directly even though OkHttp delivers responses on a background thread.
     */
    companion object {
        internal val uiThreadHandler = Handler(Looper.getMainLooper())
    }

    // 天気

    fun getWeather(
        lat: Double?,
        lng: Double?,
        callback: (APIResponse<APIObject<Weather>>) -> Unit
    ) {
        val endpoint = "/data/weather"

        // lat and lng are nullable and are passed in the parameter map unchanged.
        request(
            endpoint,
            Method.GET,
            mapOf("lat" to lat, "lng" to lng),
            null,
            null,
            object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val json = response.body?.use { it.string() } ?: ""
                    // Same status rule as the list calls, but the body is parsed as APIObject
                    // instead of APIList.
                    val apiResponse: APIResponse<APIObject<Weather>> = if (response.code in 1..399) {
                        try {
                            val obj: APIObject<Weather> = mapper.readValue(json, object : TypeReference<APIObject<Weather>>() {})

                            APIResponse(response.code, json, null, obj, response.headers)
                        } catch (e: Exception) {
                            log.error(e.message, e)
                            APIResponse(-1, json, e, null, response.headers)
                        }
                    } else {
                        APIResponse(response.code, json, null, null, response.headers)
                    }
                    log.info { apiResponse }

                    // トークンの更新
                    apiResponse.headers?.get("x-auth-token")?.let { accessToken ->
                        pref.put(PrefKeys.accessToken, accessToken)
                    }

                    // The stored token is updated before the UI callback runs, and only on a
                    // completed response.
                    if (true) {
                        uiThreadHandler.post { callback(apiResponse) }
                    } else {
                        callback(apiResponse)
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    val apiResponse = APIResponse<APIObject<Weather>>(0, null, e, null, null)
                    log.error { apiResponse }

                    if (true) {
                        uiThreadHandler.post { callback(apiResponse) }
                    } else {
                        callback(apiResponse)
                    }
                }
            })
    }
}
