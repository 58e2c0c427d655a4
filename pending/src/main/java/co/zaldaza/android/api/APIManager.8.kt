package co.zaldaza.android.api

import android.os.Handler
import android.os.Looper
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.model.etc.Agreement
import co.zaldaza.android.model.inhome.MarketDetail
import co.zaldaza.android.model.patrol.PatrolLogResponse
import co.zaldaza.android.model.patrol.PatrolServiceAvailable
import co.zaldaza.android.util.NFCAndSpot
import co.zaldaza.android.util.patrol.log.PatrolServerLog
import co.zaldaza.android.util.patrol.log.Ryan
import com.fasterxml.jackson.core.type.TypeReference
import java.io.IOException
import java.util.concurrent.TimeUnit
import mu.KLogger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * The shared client applies a 30-second limit to each of connect, write and read, so one call can
 * take well over 30 seconds in total before onFailure runs.
 */
class APIManager {
    companion object {
        val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()

        /**
         * Posting to this handler moves a callback onto the main thread. Without it, callbacks run
         * on an OkHttp worker thread.
         */
        private val uiThreadHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Both properties must be assigned before any request completes. Otherwise the first callback
     * that logs or stores a token throws UninitializedPropertyAccessException on the worker
     * thread.
     */
    private lateinit var log: KLogger
    private lateinit var pref: AppPref

    /**
     * The callback always receives an APIResponse. A code of 0 means the request never got an HTTP
     * response, -1 means a 1..399 body failed to parse, and any other code is the HTTP status.
     */
    fun getMarketDetail(marketId: Int, callback: (APIResponse<APIObject<MarketDetail>>) -> Unit) {
        request("/market/$marketId", Method.GET, null, null, null, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // use closes the body after reading it. A missing body becomes an empty string,
                // which then fails to parse and yields code -1.
                val responseString = response.body?.use { it.string() } ?: ""
                // Only statuses 1..399 are parsed. Error statuses keep their raw text but carry no
                // data object.
                val parsedResponse = if (response.code in 1..399) {
                    try {
                        val obj = mapper.readValue(responseString, object : TypeReference<APIObject<MarketDetail>>() {})
                        APIResponse(response.code, responseString, null, obj, response.headers)
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        APIResponse(-1, responseString, e, null, response.headers)
                    }
                } else {
                    APIResponse(response.code, responseString, null, null, response.headers)
                }
                log.info { parsedResponse }
                // The token is stored from any response that carries the header, including error
                // statuses, and before the callback runs. Code inside the callback therefore
                // already sees the new token.
                parsedResponse.headers?.get("x-auth-token")?.also {
                    pref.put(PrefKeys.accessToken, it)
                }
                if(true) {
                    uiThreadHandler.post { callback.invoke(parsedResponse) }
                } else {
                    callback.invoke(parsedResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                // A transport failure has no headers, so a stored token is never replaced here.
                val parsedResponse = APIResponse<APIObject<MarketDetail>>(0, null, e, null, null)
                log.error { parsedResponse }
                if(true) {
                    uiThreadHandler.post { callback.invoke(parsedResponse) }
                } else {
                    callback.invoke(parsedResponse)
                }
            }
        })
    }

    /**
     * This follows the same code scheme as getMarketDetail: 0 for no response, -1 for a parse
     * failure, otherwise the HTTP status. The result is delivered on the main thread.
     */
    fun getNFCInfo(nfcId: Long, callback: (APIResponse<APIObject<NFCAndSpot>>) -> Unit) {
        request("/patrol/nfc/$nfcId", Method.GET, null, null, null, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val responseString = response.body?.use { it.string() } ?: ""
                val parsedResponse = if (response.code in 1..399) {
                    try {
                        val obj = mapper.readValue(responseString, object : TypeReference<APIObject<NFCAndSpot>>() {})
                        APIResponse(response.code, responseString, null, obj, response.headers)
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        APIResponse(-1, responseString, e, null, response.headers)
                    }
                } else {
                    APIResponse(response.code, responseString, null, null, response.headers)
                }
                log.info { parsedResponse }
                parsedResponse.headers?.get("x-auth-token")?.also {
                    pref.put(PrefKeys.accessToken, it)
                }
                if(true) {
                    uiThreadHandler.post { callback.invoke(parsedResponse) }
                } else {
                    callback.invoke(parsedResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                val parsedResponse = APIResponse<APIObject<NFCAndSpot>>(0, null, e, null, null)
                log.error { parsedResponse }
                if(true) {
                    uiThreadHandler.post { callback.invoke(parsedResponse) }
                } else {
                    callback.invoke(parsedResponse)
                }
            }
        })
    }

    /**
     * Passing false delivers the result on the OkHttp worker thread, so callers must not touch
     * views directly from this callback.
     */
    fun checkPatrolSpot(lat: Double, lng: Double, spotId: Long, callback: (APIResponse<String>) -> Unit) {
        val params = mapOf<String, Any>("deviceType" to "Android", "lat" to lat, "lng" to lng, "spotId" to spotId)
        // The body is the raw response string. Parsing is left to the caller, so code -1 never
        // occurs for this call.
        request("/patrol/spot/check/gps", Method.POST, params, null, null, wrapStringCallback(false, callback))
    }

    /**
     * Unlike the other typed calls, this callback runs on the OkHttp worker thread rather than the
     * main thread.
     */
    fun postLogs(logs: List<PatrolServerLog>, callback: (APIResponse<APIObject<PatrolLogResponse>>) -> Unit) {
        // The logs are serialized to a JSON string here and sent with a JSON media type, instead
        // of as the params map used by checkPatrolSpot.
        request("/patrol/logs", Method.POST, mapper.writeValueAsString(Ryan(logs)), null, JalMediaType.json, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val responseString = response.body?.use { it.string() } ?: ""
                val parsedResponse = if (response.code in 1..399) {
                    try {
                        val obj = mapper.readValue(responseString, object : TypeReference<APIObject<PatrolLogResponse>>() {})
                        APIResponse(response.code, responseString, null, obj, response.headers)
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        APIResponse(-1, responseString, e, null, response.headers)
                    }
                } else {
                    APIResponse(response.code, responseString, null, null, response.headers)
                }
                log.info { parsedResponse }
                parsedResponse.headers?.get("x-auth-token")?.also {
                    pref.put(PrefKeys.accessToken, it)
                }
                if(false) {
                    uiThreadHandler.post { callback.invoke(parsedResponse) }
                } else {
                    callback.invoke(parsedResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                val parsedResponse = APIResponse<APIObject<PatrolLogResponse>>(0, null, e, null, null)
                log.error { parsedResponse }
                if(false) {
                    uiThreadHandler.post { callback.invoke(parsedResponse) }
                } else {
                    callback.invoke(parsedResponse)
                }
            }
        })
    }

    /**
     * The result is delivered on the main thread, with code 0 for no response, -1 for a parse
     * failure, and the HTTP status otherwise.
     */
    fun checkPatrolServiceAvailable(callback: (APIResponse<APIObject<PatrolServiceAvailable>>) -> Unit) {
        request("/patrol/available", Method.GET, null, null, null, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val responseString = response.body?.use { it.string() } ?: ""
                val parsedResponse = if (response.code in 1..399) {
                    try {
                        val obj = mapper.readValue(responseString, object : TypeReference<APIObject<PatrolServiceAvailable>>() {})
                        APIResponse(response.code, responseString, null, obj, response.headers)
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        APIResponse(-1, responseString, e, null, response.headers)
                    }
                } else {
                    APIResponse(response.code, responseString, null, null, response.headers)
                }
                log.info { parsedResponse }
                parsedResponse.headers?.get("x-auth-token")?.also {
                    pref.put(PrefKeys.accessToken, it)
                }
                if(true) {
                    uiThreadHandler.post { callback.invoke(parsedResponse) }
                } else {
                    callback.invoke(parsedResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                val parsedResponse = APIResponse<APIObject<PatrolServiceAvailable>>(0, null, e, null, null)
                log.error { parsedResponse }
                if(true) {
                    uiThreadHandler.post { callback.invoke(parsedResponse) }
                } else {
                    callback.invoke(parsedResponse)
                }
            }
        })
    }

    /**
     * The body is parsed as a list wrapper rather than a single-object wrapper. A body shaped as a
     * single object fails parsing and yields code -1.
     */
    fun getAgreement(callback: (APIResponse<APIList<Agreement>>) -> Unit) {
        request("/agreement/me", Method.GET, null, null, null, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val responseString = response.body?.use { it.string() } ?: ""
                val parsedResponse = if (response.code in 1..399) {
                    try {
                        val obj = mapper.readValue(responseString, object : TypeReference<APIList<Agreement>>() {})
                        APIResponse(response.code, responseString, null, obj, response.headers)
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        APIResponse(-1, responseString, e, null, response.headers)
                    }
                } else {
                    APIResponse(response.code, responseString, null, null, response.headers)
                }
                log.info { parsedResponse }
                parsedResponse.headers?.get("x-auth-token")?.also {
                    pref.put(PrefKeys.accessToken, it)
                }
                if(true) {
                    uiThreadHandler.post { callback.invoke(parsedResponse) }
                } else {
                    callback.invoke(parsedResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                val parsedResponse = APIResponse<APIList<Agreement>>(0, null, e, null, null)
                log.error { parsedResponse }
                if(true) {
                    uiThreadHandler.post { callback.invoke(parsedResponse) }
                } else {
                    callback.invoke(parsedResponse)
                }
            }
        })
    }

    /**
     * True grants the agreement with POST and false withdraws it with DELETE. Both use the same
     * path, and the result arrives on the main thread.
     */
    fun setAgreement(value: Boolean, id: Int, callback: (APIResponse<String>) -> Unit) {
        request("/agreement/$id", if (value) Method.POST else Method.DELETE, null, null, null, wrapStringCallback(true, callback))
    }

    // Parses the JSON body into T, stores a refreshed access token and hands the result
    // to the callback, on the main thread when runOnUIThread is set.
    private inline fun <reified T : Any> wrapCallback(runOnUIThread: Boolean = true, noinline callback: (APIResponse<T>) -> Unit): Callback {
        // The function must stay inline with a reified T. Only then does the anonymous
        // TypeReference capture the full generic type, such as APIObject<MarketDetail>, for the
        // mapper.
        return object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val responseString = response.body?.use { it.string() } ?: ""
                // A 2xx or 3xx status with a body that does not match T becomes code -1, with the
                // exception attached and the raw text kept.
                val parsedResponse: APIResponse<T> = if (response.code in 1..399) {
                    try {
                        val obj = mapper.readValue(responseString, object : TypeReference<T>() {})
                        APIResponse(response.code, responseString, null, obj, response.headers)
                    } catch (e: Exception) {
                        log.error(e.message, e)
                        APIResponse(-1, responseString, e, null, response.headers)
                    }
                } else {
                    APIResponse(response.code, responseString, null, null, response.headers)
                }
                log.info { parsedResponse }
                parsedResponse.headers?.get("x-auth-token")?.also {
                    pref.put(PrefKeys.accessToken, it)
                }
                // The flag is captured per call, so one wrapper instance always uses the same
                // thread for both success and failure.
                if (runOnUIThread) {
                    uiThreadHandler.post { callback.invoke(parsedResponse) }
                } else {
                    callback.invoke(parsedResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                // Code 0 with a null body marks a network or timeout failure, distinct from -1 for
                // a parse failure.
                val parsedResponse = APIResponse<T>(0, null, e, null, null)
                log.error { parsedResponse }
                if (runOnUIThread) {
                    uiThreadHandler.post { callback.invoke(parsedResponse) }
                } else {
                    callback.invoke(parsedResponse)
                }
            }
        }
    }

    // Like wrapCallback, but hands the raw body string to the callback instead of parsing it.
    private fun wrapStringCallback(runOnUIThread: Boolean = true, callback: (APIResponse<String>) -> Unit): Callback {
        return object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val responseString = response.body?.use { it.string() } ?: ""
                // Any 1..399 status is treated as success, and the body text, even an empty one,
                // is passed as data. A null data field therefore means an error status or a
                // failure.
                val parsedResponse: APIResponse<String> = if (response.code in 1..399) {
                    APIResponse(response.code, responseString, null, responseString, response.headers)
                } else {
                    APIResponse(response.code, responseString, null, null, response.headers)
                }
                log.info { parsedResponse }
                parsedResponse.headers?.get("x-auth-token")?.also {
                    pref.put(PrefKeys.accessToken, it)
                }
                if (runOnUIThread) {
                    uiThreadHandler.post { callback.invoke(parsedResponse) }
                } else {
                    callback.invoke(parsedResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                val parsedResponse = APIResponse<String>(0, null, e, null, null)
                log.error { parsedResponse }
                if (runOnUIThread) {
                    uiThreadHandler.post { callback.invoke(parsedResponse) }
                } else {
                    callback.invoke(parsedResponse)
                }
            }
        }
    }

}
