/*
 * Delivers plain-text API responses to one callback. apiManager.defaultStringOnResponseHandling
 * builds the response, which is then logged and has any x-auth-token header saved as the access
 * token. The callback runs next, posted to the UI handler when runOnUIThread is set. Network
 * failures deliver a response that holds only the IOException.
 */
package co.zaldaza.android.api

import co.zaldaza.android.lib.PrefKeys
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class InlinedStringCallback(
    private val apiManager: APIManager,
    private val runOnUIThread: Boolean,
    private val callback: (APIResponse<String>) -> Unit
) : Callback {
    override fun onResponse(call: Call, response: Response) {
        val apiResponse = apiManager.defaultStringOnResponseHandling(response)
        apiManager.log.info { apiResponse.toString() }

        apiResponse.headers?.get("x-auth-token")?.let {
            apiManager.pref.put(PrefKeys.accessToken,it)
        }

        if (runOnUIThread) {
            APIManager.uiThreadHandler.post {
                callback.invoke(apiResponse)
            }
        } else {
            callback.invoke(apiResponse)
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        // Status stays 0 here, so isSuccess is false for every network failure.
        val apiResponse = APIResponse<String>(error = e)
        apiManager.log.error { apiResponse.toString() }

        if (runOnUIThread) {
            APIManager.uiThreadHandler.post { callback.invoke(apiResponse) }
        } else {
            callback.invoke(apiResponse)
        }
    }
}
