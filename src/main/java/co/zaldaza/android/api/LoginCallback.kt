/*
 * Handles the OkHttp result of a login request. It reads the body, parses a success into a User
 * wrapped in APIObject, and logs the outcome. It then stores any x-auth-token header in
 * preferences and hands the APIResponse to the caller's callback. When runOnUIThread is set, the
 * delivery, token saving and profile saving move into a runnable posted to the UI handler;
 * otherwise they run on the OkHttp calling thread.
 */
package co.zaldaza.android.api

import co.zaldaza.android.lib.PrefKeys

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class LoginCallback(
        private val apiManager: APIManager,
        private val runOnUIThread: Boolean,
        private val callback: ((response: APIResponse<Any?>) -> Unit),
        private val manager: APIManager
) : Callback {

    override fun onResponse(call: Call, response: Response) {
        var apiResponse : APIResponse<Any?>

        // The body is read only once and closed by use; a missing body becomes an empty string.
        val stringResponse = (response.body?.use { body -> body.string() }) ?: ""
        // Codes 1 to 399 are parsed; a parse failure is logged and reported as code -1, keeping
        // the raw text.
        if (response.code in (1..399)) {
            try {
                val result = mapper.readValue(stringResponse, LoginTypeReference())
                apiResponse = APIResponse(response.code, stringResponse, null, result, response.headers)
            } catch (e: Exception) {
                apiManager.log.error(e.message, e)
                apiResponse = APIResponse(-1, stringResponse, e, null, response.headers)
            }
        } else {
            apiResponse = APIResponse(response.code, stringResponse, null, null, response.headers)
        }

        apiManager.log.info(LoginLogMessage(apiResponse))

        apiResponse.headers?.get("x-auth-token")?.let { myAccessToken ->
            apiManager.pref.put(PrefKeys.accessToken, myAccessToken)
        }

        if (runOnUIThread) {
            APIManager.uiThreadHandler.post(LoginResponseRunnable(apiResponse, callback, manager))

        } else {
            apiResponse.headers?.get("x-auth-token")?.let { myAccessToken ->
                manager.pref.put(PrefKeys.accessToken, myAccessToken)
            }

            if (apiResponse.isSuccess) {
                manager.pref.putObj(PrefKeys.me, (apiResponse.result!! as APIObject<*>).content!!)
            }

            callback(apiResponse)
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        // A transport failure gets code 0 and has no body, result or headers.
        val apiResponse = APIResponse<Any?>(0, null, e, null, null)

        apiManager.log.error(LoginFailureLogMessage(apiResponse))

        if (runOnUIThread) {
            APIManager.uiThreadHandler.post(LoginFailureRunnable(apiResponse, callback, manager))

        } else {
            apiResponse.headers?.get("x-auth-token")?.let { myAccessToken ->
                manager.pref.put(PrefKeys.accessToken, myAccessToken)
            }

            if (apiResponse.isSuccess) {
                manager.pref.putObj(PrefKeys.me, (apiResponse.result!! as APIObject<*>).content!!)
            }

            callback(apiResponse)
        }
    }

}
