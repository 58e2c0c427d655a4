/*
 * Turns OkHttp callbacks into typed APIResponse values. The body is read as text, and codes 1 to
 * 399 are parsed by the mapper into E, with a parse error becoming status -1 that carries the
 * exception. After logging, any x-auth-token header is saved as the access token. Then
 * preProcessCallback and callback run in that order, posted to the UI handler when runOnUIThread
 * is set. Network failures skip parsing and deliver only the IOException.
 */
package co.zaldaza.android.api

import co.zaldaza.android.lib.PrefKeys
import com.fasterxml.jackson.core.type.TypeReference
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ApiCallback<E>(
    private val apiManager: APIManager,
    private val runOnUIThread: Boolean,
    private val preProcessCallback: (APIResponse<E>) -> Unit,
    private val callback       : (APIResponse<E>) -> Unit,
    private val typeRef: TypeReference<E>
) : Callback {
    override fun onResponse(call: Call, response: Response) {
        // use closes the body after reading it, and a missing body becomes an empty string that is
        // still handed to the parser.
        val rawString = response.body?.use { body -> body.string() } ?: ""
        val statusCode: Int = response.code
        val apiResponse =
            if (statusCode in 1..399) {
                try {
                    val result               = mapper.readValue(rawString, typeRef)
                    APIResponse<E>(statusCode, rawString, null, result, response.headers)
                } catch (e: Exception) {
                    apiManager.log.error(e.message, e)
                    APIResponse<E>(-1, rawString, e, null, response.headers)
                }
            } else {
                APIResponse<E>(statusCode, rawString, null, null, response.headers)
            }
        apiManager.log.info { apiResponse.toString() }

        // The server may hand out a refreshed access token with any response
        apiResponse.headers?.get("x-auth-token")?.let {
            apiManager.pref.put(PrefKeys.accessToken,it)
        }

        if (runOnUIThread) {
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
        // statusCode stays at its default 0, so isSuccess reports false.
        val apiResponse = APIResponse<E>(error = e)
        apiManager.log.error(failureLogMessage(apiResponse))

        if (runOnUIThread) {
            APIManager.uiThreadHandler.post(
                failureRunnable(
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

private fun<E> failureRunnable(
    preProcessCallback: (APIResponse<E>) -> Unit,
    apiResponse: APIResponse<E>,
    callback: (APIResponse<E>) -> Unit
): Runnable = Runnable {
    preProcessCallback.invoke(apiResponse)
    callback.invoke(apiResponse)
}

/**
 * Returns a lambda, not a string, whose text is the error's stack trace, or a fixed message when
 * error is null.
 */
internal fun<E> failureLogMessage(apiResponse: APIResponse<E>): () -> String = {
    apiResponse.error?.let {
        "\nCATCHED ERROR::\n\t" + it.stackTraceToString()
    } ?: "Unknown error happened?"
}
