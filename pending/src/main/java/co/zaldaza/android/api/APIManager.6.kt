package co.zaldaza.android.api

import android.os.Handler
import android.os.Looper
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.model.board.CommentStatus
import co.zaldaza.android.model.board.RequestStatus
import co.zaldaza.android.model.etc.Vendor
import co.zaldaza.android.model.etc.VendorClassification
import co.zaldaza.android.model.survey.Survey
import co.zaldaza.android.model.user.PublicUser
import com.fasterxml.jackson.core.type.TypeReference
import mu.KLogger
import mu.KotlinLogging
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Every call is asynchronous, and each callback is delivered on the UI thread through
 * uiThreadHandler. Responses may also refresh the stored access token in pref as a side effect.
 */
class APIManager(internal val pref: AppPref) {
    companion object {
        /**
         * Default Handler for UI Thread communication
         */
        internal val uiThreadHandler: Handler = Handler(Looper.getMainLooper())
    }

    internal val log: KLogger = KotlinLogging.logger {}

    /**
     * 작성자 연관 관리
     */

    fun blockAuth(authId: Int, callback: (APIResponse<APIObject<PublicUser>>) -> Unit) {
        request("/auth-block/$authId", Method.POST, null, callback = object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // The body is read once and closed here so it can be logged or returned on every
                // path, including a parse failure. A missing body becomes an empty string, which
                // fails parsing on a success code and lands in the -1 branch.
                val body = response.body.use { it?.string() ?: "" }

                // Status codes are kept apart: a real HTTP code means the server answered, -1
                // means it answered but the body could not be turned into the expected type, and 0
                // (see onFailure) means no response arrived at all.
                val apiResponse: APIResponse<APIObject<PublicUser>> = try {
                    // Codes of 400 and above are not parsed, because an error body need not match
                    // the success shape. Callers get the raw body and headers and must check
                    // statusCode before reading content, which stays null here.
                    if (response.code <= 0 || response.code >= 400)
                        APIResponse(
                                statusCode = response.code,
                                body = body,
                                headers = response.headers
                        ) else {
                        APIResponse(
                                statusCode = response.code,
                                body = body,
                                content = mapper.readValue<APIObject<PublicUser>>(body,
                                        object : TypeReference<APIObject<PublicUser>>() {}),
                                headers = response.headers
                        )
                    }
                } catch (e: Exception) {
                    // Any exception from parsing is caught so the callback is always invoked; if
                    // it were rethrown on the network thread, the caller would never hear back.
                    log.error(e.message, e)
                    APIResponse(
                            statusCode = -1,
                            body = body,
                            throwable = e,
                            headers = response.headers
                    )
                }

                // The token header is saved even for error and -1 responses, since headers are
                // kept on every path. It is also saved before the callback is posted, so code run
                // from the callback already sees the new token.
                log.info { "response: ${apiResponse.statusCode}" }
                // Store a refreshed access token sent back by the server
                apiResponse.headers?.get("x-auth-token")?.also {
                    // An existing access token is overwritten without comparing values; an empty
                    // header value would still replace it.
                    pref.put(PrefKeys.accessToken, it)
                }

                if (true) {
                    // The callback is posted to the main looper so it can touch views; it runs
                    // after this method returns, not synchronously.
                    uiThreadHandler.post { callback.invoke(apiResponse) }
                } else {
                    callback.invoke(apiResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                // Transport failures (no connection, timeout, cancel) report status 0 with no body
                // or headers, so no token refresh can happen on this path.
                val apiResponse = APIResponse<APIObject<PublicUser>>(0, throwable = e)
                log.error { "request failed: ${apiResponse.throwable}" }

                if (true) {
                    uiThreadHandler.post { callback.invoke(apiResponse) }
                } else {
                    callback.invoke(apiResponse)
                }
            }
        })
    }

    /**
     * Reverses blockAuth on the same path using DELETE. Error handling and the token refresh match
     * blockAuth, so status 0, -1 and HTTP codes mean the same things.
     */
    fun unBlockAuth(authId: Int, callback: (APIResponse<APIObject<PublicUser>>) -> Unit) {
        request("/auth-block/$authId", Method.DELETE, null, callback = object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body.use { it?.string() ?: "" }

                val apiResponse: APIResponse<APIObject<PublicUser>> = try {
                    if (response.code <= 0 || response.code >= 400)
                        APIResponse(
                                statusCode = response.code,
                                body = body,
                                headers = response.headers
                        ) else {
                        APIResponse(
                                statusCode = response.code,
                                body = body,
                                content = mapper.readValue<APIObject<PublicUser>>(body,
                                        object : TypeReference<APIObject<PublicUser>>() {}),
                                headers = response.headers
                        )
                    }
                } catch (e: Exception) {
                    log.error(e.message, e)
                    APIResponse(
                            statusCode = -1,
                            body = body,
                            throwable = e,
                            headers = response.headers
                    )
                }

                log.info { "response: ${apiResponse.statusCode}" }
                // Store a refreshed access token sent back by the server
                apiResponse.headers?.get("x-auth-token")?.also {
                    pref.put(PrefKeys.accessToken, it)
                }

                if (true) {
                    uiThreadHandler.post { callback.invoke(apiResponse) }
                } else {
                    callback.invoke(apiResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                val apiResponse = APIResponse<APIObject<PublicUser>>(0, throwable = e)
                log.error { "request failed: ${apiResponse.throwable}" }

                if (true) {
                    uiThreadHandler.post { callback.invoke(apiResponse) }
                } else {
                    callback.invoke(apiResponse)
                }
            }
        })
    }

    /**
     * Sets a comment's status. The reason may be null and is still put in the map under "reason",
     * so how a null is sent depends on request.
     */
    fun changeStatusComment(
        id: Int,
        status: CommentStatus,
        reason: String? = null,
        callback: (APIResponse<String>) -> Unit
    ) {
        request("/comments/$id/status", Method.PUT, mapOf(
                "status" to status,
                "reason" to reason
        ), callback = wrapStringCallback(true, callback))
    }

    /**
     * Sets the request status of a post. The response is delivered as a string rather than parsed.
     */
    fun changeRequestStatus(
        id: Int,
        status: RequestStatus,
        callback: (APIResponse<String>) -> Unit
    ) {
        request("/posts/$id/requestStatus", Method.PUT, mapOf("status" to status),
                callback = wrapStringCallback(true, callback))
    }

    /**
     * Fetches one page of vendors for an apartment, filtered by classification. The page number is
     * passed straight through; no range check is done here.
     */
    fun getVendors(
        page: Int,
        aptId: Int,
        classification: VendorClassification,
        callback: (APIResponse<APIPage<Vendor>>) -> Unit
    ) {
        // The enum is put into the parameter map as is, so its encoding is left to request.
        request("/apt/vendors", Method.GET, mapOf(
                "page" to page,
                "aptId" to aptId,
                "classification" to classification
        ), callback = object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body.use { it?.string() ?: "" }

                val apiResponse: APIResponse<APIPage<Vendor>> = try {
                    if (response.code <= 0 || response.code >= 400)
                        APIResponse(
                                statusCode = response.code,
                                body = body,
                                headers = response.headers
                        ) else {
                        APIResponse(
                                statusCode = response.code,
                                body = body,
                                content = mapper.readValue<APIPage<Vendor>>(body,
                                        object : TypeReference<APIPage<Vendor>>() {}),
                                headers = response.headers
                        )
                    }
                } catch (e: Exception) {
                    log.error(e.message, e)
                    APIResponse(
                            statusCode = -1,
                            body = body,
                            throwable = e,
                            headers = response.headers
                    )
                }

                log.info { "response: ${apiResponse.statusCode}" }
                // Store a refreshed access token sent back by the server
                apiResponse.headers?.get("x-auth-token")?.also {
                    pref.put(PrefKeys.accessToken, it)
                }

                if (true) {
                    uiThreadHandler.post { callback.invoke(apiResponse) }
                } else {
                    callback.invoke(apiResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                val apiResponse = APIResponse<APIPage<Vendor>>(0, throwable = e)
                log.error { "request failed: ${apiResponse.throwable}" }

                if (true) {
                    uiThreadHandler.post { callback.invoke(apiResponse) }
                } else {
                    callback.invoke(apiResponse)
                }
            }
        })
    }

    /**
     * Fetches one page of surveys, either active or inactive as chosen by isActive.
     */
    fun getSurveys(
        isActive: Boolean,
        page: Int,
        callback: (APIResponse<APIPage<Survey>>) -> Unit
    ) {
        request("/apt/surveys", Method.GET, mapOf(
                "page" to page,
                "isActive" to isActive
        ), callback = object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body.use { it?.string() ?: "" }

                val apiResponse: APIResponse<APIPage<Survey>> = try {
                    if (response.code <= 0 || response.code >= 400)
                        APIResponse(
                                statusCode = response.code,
                                body = body,
                                headers = response.headers
                        ) else {
                        APIResponse(
                                statusCode = response.code,
                                body = body,
                                content = mapper.readValue<APIPage<Survey>>(body,
                                        object : TypeReference<APIPage<Survey>>() {}),
                                headers = response.headers
                        )
                    }
                } catch (e: Exception) {
                    log.error(e.message, e)
                    APIResponse(
                            statusCode = -1,
                            body = body,
                            throwable = e,
                            headers = response.headers
                    )
                }

                log.info { "response: ${apiResponse.statusCode}" }
                // Store a refreshed access token sent back by the server
                apiResponse.headers?.get("x-auth-token")?.also {
                    pref.put(PrefKeys.accessToken, it)
                }

                if (true) {
                    uiThreadHandler.post { callback.invoke(apiResponse) }
                } else {
                    callback.invoke(apiResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                val apiResponse = APIResponse<APIPage<Survey>>(0, throwable = e)
                log.error { "request failed: ${apiResponse.throwable}" }

                if (true) {
                    uiThreadHandler.post { callback.invoke(apiResponse) }
                } else {
                    callback.invoke(apiResponse)
                }
            }
        })
    }

    /**
     * Loads a single survey by id. A missing survey comes back as an HTTP error code with a null
     * content.
     */
    fun getSurvey(id: Int, callback: (APIResponse<APIObject<Survey>>) -> Unit) {
        request("/surveys/$id", Method.GET, callback = object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body.use { it?.string() ?: "" }

                val apiResponse: APIResponse<APIObject<Survey>> = try {
                    if (response.code <= 0 || response.code >= 400)
                        APIResponse(
                                statusCode = response.code,
                                body = body,
                                headers = response.headers
                        ) else {
                        APIResponse(
                                statusCode = response.code,
                                body = body,
                                content = mapper.readValue<APIObject<Survey>>(body,
                                        object : TypeReference<APIObject<Survey>>() {}),
                                headers = response.headers
                        )
                    }
                } catch (e: Exception) {
                    log.error(e.message, e)
                    APIResponse(
                            statusCode = -1,
                            body = body,
                            throwable = e,
                            headers = response.headers
                    )
                }

                log.info { "response: ${apiResponse.statusCode}" }
                // Store a refreshed access token sent back by the server
                apiResponse.headers?.get("x-auth-token")?.also {
                    pref.put(PrefKeys.accessToken, it)
                }

                if (true) {
                    uiThreadHandler.post { callback.invoke(apiResponse) }
                } else {
                    callback.invoke(apiResponse)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                val apiResponse = APIResponse<APIObject<Survey>>(0, throwable = e)
                log.error { "request failed: ${apiResponse.throwable}" }

                if (true) {
                    uiThreadHandler.post { callback.invoke(apiResponse) }
                } else {
                    callback.invoke(apiResponse)
                }
            }
        })
    }

    /**
     * Submits answers for a survey. answerJson is sent as an opaque string and is not checked or
     * parsed before sending.
     */
    fun answerSurvey(id: Int, answerJson: String, callback: (APIResponse<String>) -> Unit) {
        request("/surveys/$id/answers", Method.POST, mapOf("answerJson" to answerJson),
                callback = wrapStringCallback(true, callback))
    }
}
