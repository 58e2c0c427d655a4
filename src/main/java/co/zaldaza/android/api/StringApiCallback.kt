/*
 * Handles plain-text API responses with a pre-processing step.
 * apiManager.defaultStringOnResponseHandling builds the response, which is logged, and any
 * x-auth-token header is saved as the access token. Then preProcessCallback and callback run in
 * that order, posted to the UI handler when runOnUIThread is set. Network failures build a
 * response holding only the IOException, with status 0, and deliver it the same way.
 */
package co.zaldaza.android.api

import co.zaldaza.android.lib.PrefKeys
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class StringApiCallback(
    private val apiManager: APIManager,
    private val runOnUIThread: Boolean,
    private val preProcessCallback: (APIResponse<String>) -> Unit,
    private val callback       : (APIResponse<String>) -> Unit
) : Callback {
    override fun onResponse(call: Call, response: Response) {

        val apiResponse = apiManager.defaultStringOnResponseHandling(response)
        apiManager.log.info { apiResponse.toString() }

        // The token is saved before either callback is run or posted.
        apiResponse.headers?.get("x-auth-token")?.let {
            apiManager.pref.put(PrefKeys.accessToken,it)
        }

        if (runOnUIThread) {
            // Both callbacks share one posted message, so preProcessCallback always finishes
            // before callback sees the response.
            APIManager.uiThreadHandler.post {
                preProcessCallback.invoke(apiResponse)
                callback.invoke(apiResponse)
            }
        } else {

            preProcessCallback.invoke(apiResponse)
            callback.invoke(apiResponse)
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        val apiResponse = APIResponse<String>(error = e)
        apiManager.log.error { apiResponse.toString() }

        if (runOnUIThread) {
            APIManager.uiThreadHandler.post(
                stringFailureRunnable(
                    preProcessCallback,
                    apiResponse,
                    callback
                )
            )
        } else {
            preProcessCallback.invoke(apiResponse)
            callback.invoke(apiResponse)
        }
    }
}

/**
 * Wraps both callbacks in one Runnable so they run back to back in a single UI-handler message.
 */
private fun stringFailureRunnable(
    preProcessCallback: (APIResponse<String>) -> Unit,
    apiResponse: APIResponse<String>,
    callback: (APIResponse<String>) -> Unit
): Runnable = Runnable {
    preProcessCallback.invoke(apiResponse)
    callback.invoke(apiResponse)
}
