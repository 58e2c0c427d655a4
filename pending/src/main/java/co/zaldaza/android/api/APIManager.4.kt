package co.zaldaza.android.api

import android.os.Handler
import android.os.Looper
import co.zaldaza.android.api.Method.GET
import co.zaldaza.android.api.Method.POST
import co.zaldaza.android.lib.AppPref
import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.model.group.Apt
import co.zaldaza.android.model.group.Block
import co.zaldaza.android.model.group.House
import co.zaldaza.android.model.group.HouseDetail
import com.fasterxml.jackson.core.type.TypeReference
import java.io.IOException
import mu.KLogger
import mu.KotlinLogging
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class APIManager {
    companion object {
        /**
         * Shared by every instance and bound to the main looper, so all callbacks from every
         * manager run on the UI thread in posting order.
         */
        private val uiThreadHandler = Handler(Looper.getMainLooper())
    }

    private val log: KLogger = KotlinLogging.logger { }
    /**
     * Each manager holds its own AppPref; a token written here is seen by others only through the
     * shared preference store.
     */
    private val pref = AppPref()


    /**
     * Retrieves a list of apartments
     * @param query part of apartment name
     * @param page page number for pagination
     */
    fun getApt(
        query: String,
        page: Int,
        callback: (APIResponse<APIPage<Apt>>) -> Unit
    ) {
        // Page size is fixed at 100 here; callers pass only the query text and page number.
        request("/apt", GET,
            data = mapOf(
                "query" to query,
                "page" to page,
                "size" to 100
            ),
            callback = object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    // The body is read once and closed by use; a missing body becomes the empty
                    // string, which then fails to parse and yields code -1 on a 1..399 response.
                    val body = response.body()?.use { it.string() } ?: ""
                    val res =
                        if (response.code() in 1..399) {
                            try {
                                APIResponse(
                                    code = response.code(),
                                    body = body,
                                    resData = mapper
                                        .readValue(body, object : TypeReference<APIPage<Apt>>() {}),
                                    headers = response.headers()
                                )
                            } catch (e: Exception) {
                                log.error(e.message, e)
                                APIResponse<APIPage<Apt>>(
                                    code = -1, body = body, e = e,
                                    headers = response.headers()
                                )
                            }
                        } else {
                            APIResponse(
                                code = response.code(), body = body,
                                headers = response.headers()
                            )
                        }
                    // The logged code is the final one, so a parse failure shows as -1 and not the
                    // HTTP code.
                    log.info { "API response: ${res.code}" }

                    // A successful or error response that carries "x-auth-token" replaces the
                    // stored access token, so later requests pick it up. A parse failure still
                    // stores it, since headers are kept on the code -1 result.
                    res.headers?.get("x-auth-token")?.let { accessToken ->
                        pref.put(PrefKeys.accessToken, accessToken)
                    }

                    // Always posts to the main thread, so the callback may touch views; the
                    // direct-call branch is never taken. The callback runs after the token is
                    // stored, so it can read the new token.
                    if (true) uiThreadHandler.post { callback(res) }
                    else callback(res)
                }
                // Network-level failure (no HTTP response at all) is reported as code 0, with no
                // body or headers, which keeps it apart from parse errors (-1) and HTTP codes.
                override fun onFailure(call: Call, e: IOException) {
                    val res = APIResponse<APIPage<Apt>>(code = 0, e = e)
                    // The message is built lazily, so it is only made when error logging is on.
                    log.error { "API failure: ${res.e?.message}" }
                    if (true) uiThreadHandler.post { callback(res) }
                    else callback(res)
                }
            })
    }


    /**
     * Retrieves a list of blocks in a apt
     * @param aptId apartment ID
     */
    fun getBlocks(
        aptId: Int,
        callback: (APIResponse<APIList<Block>>) -> Unit
    ) {
        // aptId is placed straight into the path, so a negative or zero id is sent as is.
        request("/apt/$aptId/blocks", GET,
            callback = object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val body = response.body()?.use { it.string() } ?: ""
                    val res =
                        if (response.code() in 1..399) {
                            try {
                                APIResponse(
                                    code = response.code(),
                                    body = body,
                                    resData = mapper
                                        .readValue(body, object : TypeReference<APIList<Block>>() {}),
                                    headers = response.headers()
                                )
                            } catch (e: Exception) {
                                log.error(e.message, e)
                                APIResponse<APIList<Block>>(
                                    code = -1, body = body, e = e,
                                    headers = response.headers()
                                )
                            }
                        } else {
                            APIResponse(
                                code = response.code(), body = body,
                                headers = response.headers()
                            )
                        }
                    log.info { "API response: ${res.code}" }

                    res.headers?.get("x-auth-token")?.let { accessToken ->
                        pref.put(PrefKeys.accessToken, accessToken)
                    }

                    if (true) uiThreadHandler.post { callback(res) }
                    else callback(res)
                }
                override fun onFailure(call: Call, e: IOException) {
                    val res = APIResponse<APIList<Block>>(code = 0, e = e)
                    log.error { "API failure: ${res.e?.message}" }
                    if (true) uiThreadHandler.post { callback(res) }
                    else callback(res)
                }
            })
    }


    /**
     * Retrieves a list of houses in a block
     * @param blockId block ID
     */
    fun getHouses(
        blockId: Int,
        callback: (APIResponse<APIList<House>>) -> Unit
    ) {
        // blockId is placed straight into the path without any check.
        request("/blocks/$blockId/houses", GET,
            callback = object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val body = response.body()?.use { it.string() } ?: ""
                    val res =
                        if (response.code() in 1..399) {
                            try {
                                APIResponse(
                                    code = response.code(),
                                    body = body,
                                    resData = mapper
                                        .readValue(body, object : TypeReference<APIList<House>>() {}),
                                    headers = response.headers()
                                )
                            } catch (e: Exception) {
                                log.error(e.message, e)
                                APIResponse<APIList<House>>(
                                    code = -1, body = body, e = e,
                                    headers = response.headers()
                                )
                            }
                        } else {
                            APIResponse(
                                code = response.code(), body = body,
                                headers = response.headers()
                            )
                        }
                    log.info { "API response: ${res.code}" }

                    res.headers?.get("x-auth-token")?.let { accessToken ->
                        pref.put(PrefKeys.accessToken, accessToken)
                    }

                    if (true) uiThreadHandler.post { callback(res) }
                    else callback(res)
                }
                override fun onFailure(call: Call, e: IOException) {
                    val res = APIResponse<APIList<House>>(code = 0, e = e)
                    log.error { "API failure: ${res.e?.message}" }
                    if (true) uiThreadHandler.post { callback(res) }
                    else callback(res)
                }
            })
    }


    /**
     * Retrieves a list of house/apt info for current user (during sign-up)
     */
    fun getUserHouses(
        callback: (APIResponse<APIList<HouseDetail>>) -> Unit
    ) {
        // Takes no parameters; the server works out the user from the stored session or token.
        request("/users/sign-up/houses", GET,
            callback = object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val body = response.body()?.use { it.string() } ?: ""
                    val res =
                        if (response.code() in 1..399) {
                            try {
                                APIResponse(
                                    code = response.code(),
                                    body = body,
                                    resData = mapper
                                        .readValue(body, object : TypeReference<APIList<HouseDetail>>() {}),
                                    headers = response.headers()
                                )
                            } catch (e: Exception) {
                                log.error(e.message, e)
                                APIResponse<APIList<HouseDetail>>(
                                    code = -1, body = body, e = e,
                                    headers = response.headers()
                                )
                            }
                        } else {
                            APIResponse(
                                code = response.code(), body = body,
                                headers = response.headers()
                            )
                        }
                    log.info { "API response: ${res.code}" }

                    res.headers?.get("x-auth-token")?.let { accessToken ->
                        pref.put(PrefKeys.accessToken, accessToken)
                    }

                    if (true) uiThreadHandler.post { callback(res) }
                    else callback(res)
                }
                override fun onFailure(call: Call, e: IOException) {
                    val res = APIResponse<APIList<HouseDetail>>(code = 0, e = e)
                    log.error { "API failure: ${res.e?.message}" }
                    if (true) uiThreadHandler.post { callback(res) }
                    else callback(res)
                }
            })
    }


    /**
     * Requests a code sent to the given phone
     * @param type request type
     * @param phone phone number
     */
    fun phoneCodeRequest(
        type: String,
        phone: String,
        callback: (APIResponse<String>) -> Unit
    ) {
        // Sends phone and type as POST data; the reply is handed back as a plain string by
        // wrapStringCallback.
        request("/auth/phone", POST,
            data = mapOf("phone" to phone, "type" to type),
            callback = wrapStringCallback(true, callback))
    }


    /**
     * Confirms the code sent to the given phone
     * @param type request type
     * @param phone phone number
     * @param code received code
     */
    fun confirmCodeRequest(
        type: String,
        phone: String,
        code: String,
        callback: (APIResponse<String>) -> Unit
    ) {
        // Same path as phoneCodeRequest but sent as GET, with the code added to the query data.
        request("/auth/phone", GET,
            data = mapOf("phone" to phone, "type" to type, "code" to code),
            callback = wrapStringCallback(true, callback))
    }


    /**
     * Request phone code validation for sign-up
     * @param phone phone number
     * @param realName user name
     */
    fun phoneValidationCheckForSignUp(
        phone: String,
        realName: String,
        callback: (APIResponse<String>) -> Unit
    ) {
        // Starts sign-up validation; a resend is done through resendAuthCodeForSignUp with no
        // arguments, so the server must keep the phone from this call.
        request("/users/sign-up/validation", POST,
            data = mapOf("phone" to phone, "realName" to realName),
            callback = wrapStringCallback(true, callback))
    }


    /**
     * Resend phone code validation for sign-up
     */
    fun resendAuthCodeForSignUp(
        callback: (APIResponse<String>) -> Unit
    ) {
        // Sends no data; relies on the state set up by phoneValidationCheckForSignUp.
        request("/users/sign-up/validation/resend", POST,
            callback = wrapStringCallback(true, callback))
    }


    /**
     * Confirms auth code for sign-up
     * @param code auth code
     * @callback auth token & user's house/apt data
     */
    fun confirmAuthCodeForSignUp(
        code: String,
        callback: (APIResponse<APIList<HouseDetail>>) -> Unit
    ) {
        // The auth token for the new user comes back in the "x-auth-token" header and is stored
        // before the callback runs, along with the house list in the body.
        request("/users/sign-up/validation/confirm", POST,
            data = mapOf("authCode" to code),
            callback = object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    // Same handling as getUserHouses: codes 1..399 are parsed as
                    // APIList<HouseDetail>, other codes keep the raw body, and a network failure
                    // is code 0.
                    val body = response.body()?.use { it.string() } ?: ""
                    val res =
                        if (response.code() in 1..399) {
                            try {
                                APIResponse(
                                    code = response.code(),
                                    body = body,
                                    resData = mapper
                                        .readValue(body, object : TypeReference<APIList<HouseDetail>>() {}),
                                    headers = response.headers()
                                )
                            } catch (e: Exception) {
                                log.error(e.message, e)
                                APIResponse<APIList<HouseDetail>>(
                                    code = -1, body = body, e = e,
                                    headers = response.headers()
                                )
                            }
                        } else {
                            APIResponse(
                                code = response.code(), body = body,
                                headers = response.headers()
                            )
                        }
                    log.info { "API response: ${res.code}" }

                    res.headers?.get("x-auth-token")?.let { accessToken ->
                        pref.put(PrefKeys.accessToken, accessToken)
                    }

                    if (true) uiThreadHandler.post { callback(res) }
                    else callback(res)
                }
                override fun onFailure(call: Call, e: IOException) {
                    val res = APIResponse<APIList<HouseDetail>>(code = 0, e = e)
                    log.error { "API failure: ${res.e?.message}" }
                    if (true) uiThreadHandler.post { callback(res) }
                    else callback(res)
                }
            })
    }


}
