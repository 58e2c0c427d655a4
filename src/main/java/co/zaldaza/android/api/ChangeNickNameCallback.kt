/*
 * OkHttp callback that parses a response body into APIResponse<APIObject<User>> and logs it. Any
 * x-auth-token header is stored as the access token. The result then goes to the callback, either
 * directly or by posting ChangeNickNameCallbackRunnable to the UI thread handler. Both routes
 * first store a successful result's content under PrefKeys.me. A network failure becomes a
 * status-0 response with the IOException and is routed the same way through
 * ChangeNickNameCallbackFailureRunnable.
 */
package co.zaldaza.android.api

import co.zaldaza.android.lib.PrefKeys
import co.zaldaza.android.model.user.User

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ChangeNickNameCallback(
    private val apiManager: APIManager,
    private val runOnUIThread: Boolean,
    private val callback: (APIResponse<*>) -> Unit,
    private val manager: APIManager
): Callback {
    override fun onResponse(call: Call, response: Response) {
        // A missing body reads as an empty string, and use closes the body stream.
        val body = response.body?.use { it.string() }.orEmpty()

        // Codes 1 to 399 are deserialized; for example, a 500 keeps only the status, body and
        // headers, with no result.
        val apiResponse: APIResponse<APIObject<User>> = if (response.code in 1..399) {
            try {
                val result = mapper.readValue(body, ChangeNickNameCallbackResponseType())
                APIResponse(statusCode = response.code, 
                    rawString = body, 
                    result = result, 
                    headers = response.headers)
            } catch (e: Exception) {
                apiManager.log.error(e.message, e)
                // Status -1 marks a body that could not be parsed; the headers are still kept.
                APIResponse(-1, body, error = e, headers = response.headers)
            }

        } else {
            APIResponse(statusCode = response.code, rawString = body, headers = response.headers)
        }

        apiManager.log.info(ChangeNickNameCallbackLog(apiResponse))

        // With no headers the lookup yields null, so nothing is stored.
        val xAuthToken = apiResponse.headers?.get("x-auth-token")
        if(xAuthToken != null) {
            apiManager.pref.put(PrefKeys.accessToken, xAuthToken)
        }
        

        if(runOnUIThread) {
            APIManager.uiThreadHandler.post(ChangeNickNameCallbackRunnable(apiResponse, callback, manager))
        }
        else {
            if(apiResponse.isSuccess()) {
                manager.pref.putObj(PrefKeys.me, (apiResponse.result as APIObject<*>).content!!)
            }
            callback.invoke(apiResponse)
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        val apiResponse: APIResponse<APIObject<User>> = APIResponse(statusCode = 0, error = e)
        apiManager.log.error(ChangeNickNameCallbackFailureLog(apiResponse))

        if(runOnUIThread) {
            APIManager.uiThreadHandler.post(ChangeNickNameCallbackFailureRunnable(apiResponse, callback, manager))
        }
        else {
            if(apiResponse.isSuccess()) {
                manager.pref.putObj(PrefKeys.me, (apiResponse.result as APIObject<*>).content!!)
            }
            callback.invoke(apiResponse)
        }
    }
}
