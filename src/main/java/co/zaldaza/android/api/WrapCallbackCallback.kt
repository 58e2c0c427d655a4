/*
 * Generic OkHttp callback that wraps a response in APIResponse without a typed model. Bodies for
 * status 1 to 399 are parsed untyped, parse errors become status -1 and transport errors status 0.
 * Any x-auth-token header is stored as the access token, then the response goes to the callback
 * either through APIManager.uiThreadHandler or directly on the OkHttp thread, as runOnUIThread
 * selects.
 */
package co.zaldaza.android.api

import co.zaldaza.android.lib.PrefKeys

import com.fasterxml.jackson.core.type.TypeReference

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class WrapCallbackCallback(apiManager: APIManager, private val runOnUIThread: Boolean, private val callback: (APIResponse<Any?>) -> Unit) : Callback {
  private val apiManager: APIManager

  init {
    this.apiManager = apiManager
  }

  override fun onResponse(call: Call, response: Response) {
    // use closes the body after reading; a missing body becomes an empty string and thus a null
    // result.
    val body = response.body?.use { it.string() } ?: ""
    // A 201 is parsed while a 401 keeps its code and raw body with neither result nor error.
    val apiResponse: APIResponse<Any?> = if (response.code > 0 && response.code < 400) {
      try {
        // Untyped read, so JSON objects come back as maps and arrays as lists; an empty body (204 No
        // Content) is a success without a result.
        val result = if (body.isEmpty()) null else mapper.readValue(body, object: TypeReference<Any>() {})
        APIResponse(statusCode = response.code, rawString = body, result = result, headers = response.headers)
      } catch (e: Exception) {
        apiManager.log.error(e.message, e)
        // rawString keeps the body that failed to parse so callers can still inspect it.
        APIResponse(statusCode = -1, rawString = body, error = e, headers = response.headers)
      }
    } else {
      APIResponse(statusCode = response.code, rawString = body, headers = response.headers)
    }
    apiManager.log.info { apiResponse.toString() }
    // Keep the session token the server hands back
    val headers = apiResponse.headers
    if (headers != null) {
      // The token is stored before delivery, so the callback already sees the new access token in
      // preferences.
      val authToken = headers["x-auth-token"]
      if (authToken != null) {
        apiManager.pref.put(PrefKeys.accessToken, authToken)
      }
    }
    if (runOnUIThread) {
      // Posting hands delivery to uiThreadHandler; otherwise the callback runs on whichever thread
      // OkHttp called onResponse from.
      APIManager.uiThreadHandler.post { callback(apiResponse) }
    } else {
      callback(apiResponse)
    }
  }

  /**
   * Without a response there are no headers to read, so only the IOException is reported, with
   * status 0.
   */
  override fun onFailure(call: Call, e: IOException) {
    val apiResponse = APIResponse<Any?>(
        statusCode = 0,
        error = e)
    apiManager.log.error { apiResponse.toString() }
    if (runOnUIThread) {
      APIManager.uiThreadHandler.post { callback(apiResponse) }
    } else {
      callback(apiResponse)
    }
  }
}
