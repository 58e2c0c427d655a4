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

    // 決済

    fun getBill(
        id: Int,
        callback: (APIResponse<APIList<Bill>>) -> Unit
    ) {
        // For example, id 12 gives "/houses/12/charges".
        val endpoint = "/houses/$id/charges"

        request(endpoint, Method.GET, null, null, null, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // use closes the body after reading. A missing body becomes "", which makes
                // readValue throw and yields code -1 rather than an empty list.
                val json = response.body?.use { it.string() } ?: ""
                // Only statuses 1..399 are parsed into a model. Any other status keeps the raw
                // body and headers, with a null object and a null error, so callers must check the
                // code and not just the error.
                val apiResponse: APIResponse<APIList<Bill>> = if (response.code in 1..399) {
                    try {
                        val obj: APIList<Bill> = mapper.readValue(json, object : TypeReference<APIList<Bill>>() {})

                        APIResponse(response.code, json, null, obj, response.headers)
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        APIResponse(-1, json, e, null, response.headers)
                    }
                } else {
                    APIResponse(response.code, json, null, null, response.headers)
                }
                // The log lambda is only evaluated when info logging is enabled.
                log.info { apiResponse }

                // トークンの更新
                apiResponse.headers?.get("x-auth-token")?.let { accessToken ->
                    pref.put(PrefKeys.accessToken, accessToken)
                }

                // The token below is stored before the callback is posted, so code run from the
                // callback already reads the refreshed token from prefs.
                if (true) {
                    uiThreadHandler.post { callback(apiResponse) }
                } else {
                    callback(apiResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                // No response exists here, so the code is 0 and the headers are null. A transport
                // failure therefore never updates the stored token.
                val apiResponse = APIResponse<APIList<Bill>>(0, null, e, null, null)
                log.error { apiResponse }

                if (true) {
                    uiThreadHandler.post { callback(apiResponse) }
                } else {
                    callback(apiResponse)
                }
            }
        })
    }

    // プッシュ通知

    fun setPushReceive(
        value: Boolean,
        callback: (APIResponse<String>) -> Unit
    ) {
        // PUT turns push delivery on and DELETE turns it off, both on the same path.
        val endpoint = "/users/me/push"

        request(
            endpoint,
            if (value) Method.PUT else Method.DELETE,
            null,
            null,
            null,
            wrapStringCallback(true, callback)
        )
    }

    // マーケティング同意

    fun setMarketingAgreement(
        value: Boolean,
        callback: (APIResponse<String>) -> Unit
    ) {
        // Same pattern as push: PUT records agreement and DELETE withdraws it.
        val endpoint = "/users/me/marketing"

        request(
            endpoint,
            if (value) Method.PUT else Method.DELETE,
            null,
            null,
            null,
            wrapStringCallback(true, callback)
        )
    }

    /**
     * Unlike setMarketingAgreement, this always uses PUT and sends the choice in the body as
     * "agreement".
     */
    fun setMarketingAgreementRequested(
        agreement: Boolean,
        callback: (APIResponse<String>) -> Unit
    ) {
        val endpoint = "/users/me/marketing/requested"

        request(
            endpoint,
            Method.PUT,
            mapOf("agreement" to agreement),
            null,
            null,
            wrapStringCallback(true, callback)
        )
    }

    // メッセージ

    fun postMessage(
        toUserId: Int,
        text: String,
        callback: (APIResponse<String>) -> Unit
    ) {
        val endpoint = "/messages"

        request(
            endpoint,
            Method.POST,
            mapOf("toUserId" to toUserId, "text" to text),
            null,
            null,
            wrapStringCallback(true, callback)
        )
    }

    /**
     * Marks one item as read, either a message or a notification, depending on isMsg.
     */
    fun markAsRead(
        id: Int,
        isMsg: Boolean,
        callback: (APIResponse<String>) -> Unit
    ) {
        // For example, id 5 gives "/messages/5" when isMsg is true and "/notifications/5" when it
        // is false.
        val endpoint = "/${if (isMsg) "messages" else "notifications"}/$id"

        request(
            endpoint,
            Method.PUT,
            null,
            null,
            null,
            wrapStringCallback(true, callback)
        )
    }

    /**
     * A PUT on the collection path with no id, as opposed to markAsRead, which targets a single
     * item.
     */
    fun markAsAllReadNotification(
        callback: (APIResponse<String>) -> Unit
    ) {
        val endpoint = "/notifications"

        request(
            endpoint,
            Method.PUT,
            null,
            null,
            null,
            wrapStringCallback(true, callback)
        )
    }

    // リソース

    fun getResidents(
        callback: (APIResponse<APIList<Resident>>) -> Unit
    ) {
        val endpoint = "/residents"

        request(endpoint, Method.GET, null, null, null, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val json = response.body?.use { it.string() } ?: ""
                // Same status rule as getBill: only 1..399 is parsed, and other codes return the
                // raw body with a null object.
                val apiResponse: APIResponse<APIList<Resident>> = if (response.code in 1..399) {
                    try {
                        val obj: APIList<Resident> = mapper.readValue(json, object : TypeReference<APIList<Resident>>() {})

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

                // The stored token is updated before the UI callback runs, and only on a completed
                // response.
                if (true) {
                    uiThreadHandler.post { callback(apiResponse) }
                } else {
                    callback(apiResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                val apiResponse = APIResponse<APIList<Resident>>(0, null, e, null, null)
                log.error { apiResponse }

                if (true) {
                    uiThreadHandler.post { callback(apiResponse) }
                } else {
                    callback(apiResponse)
                }
            }
        })
    }

    fun getCommerces(
        callback: (APIResponse<APIList<Commerce>>) -> Unit
    ) {
        val endpoint = "/commerce"

        request(endpoint, Method.GET, null, null, null, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val json = response.body?.use { it.string() } ?: ""
                // Same status rule as getBill: only 1..399 is parsed, and other codes return the
                // raw body with a null object.
                val apiResponse: APIResponse<APIList<Commerce>> = if (response.code in 1..399) {
                    try {
                        val obj: APIList<Commerce> = mapper.readValue(json, object : TypeReference<APIList<Commerce>>() {})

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

                // The stored token is updated before the UI callback runs, and only on a completed
                // response.
                if (true) {
                    uiThreadHandler.post { callback(apiResponse) }
                } else {
                    callback(apiResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                val apiResponse = APIResponse<APIList<Commerce>>(0, null, e, null, null)
                log.error { apiResponse }

                if (true) {
                    uiThreadHandler.post { callback(apiResponse) }
                } else {
                    callback(apiResponse)
                }
            }
        })
    }

    // アカウント

    fun deleteAuth(
        authId: Int?,
        passwd: String,
        callback: (APIResponse<APIObject<User>>) -> Unit
    ) {
        // authId is interpolated as is, so a null id becomes the text "null" in the path.
        val endpoint = "/users/me/auth/$authId"

        // The password travels as a parameter of a DELETE request. A success response carries the
        // updated user as a single object, not a list.
        request(
            endpoint,
            Method.DELETE,
            mapOf("passwd" to passwd),
            null,
            null,
            object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val json = response.body?.use { it.string() } ?: ""
                    // Same status rule as the list calls, but the body is parsed as APIObject
                    // instead of APIList.
                    val apiResponse: APIResponse<APIObject<User>> = if (response.code in 1..399) {
                        try {
                            val obj: APIObject<User> = mapper.readValue(json, object : TypeReference<APIObject<User>>() {})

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
                    val apiResponse = APIResponse<APIObject<User>>(0, null, e, null, null)
                    log.error { apiResponse }

                    if (true) {
                        uiThreadHandler.post { callback(apiResponse) }
                    } else {
                        callback(apiResponse)
                    }
                }
            })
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
