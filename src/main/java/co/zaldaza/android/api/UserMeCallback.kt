/*
 * Handles the OkHttp result of a request for the current user. The body is read once and, for
 * status codes 1 to 399, parsed as APIObject of User into an APIResponse; parse errors become
 * status -1 and transport errors status 0. Any x-auth-token header is saved as the access token
 * before delivery. On success the user content is stored under PrefKeys.me, and that store and the
 * callback run together either on APIManager.uiThreadHandler or on the thread OkHttp called in on,
 * as runOnUIThread selects.
 */
package co.zaldaza.android.api

import co.zaldaza.android.lib.PrefKeys

import co.zaldaza.android.model.user.User

import com.fasterxml.jackson.core.type.TypeReference

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class UserMeCallback(apiManager: APIManager, private val runOnUIThread: Boolean, private val callback: (APIResponse<Any?>) -> Unit, private val owner: APIManager) : Callback {
  /**
   * Used for logging and token storage, while owner holds the preferences the user is cached in.
   */
  private val apiManager: APIManager

  init {
    this.apiManager = apiManager
  }

  override fun onResponse(call: Call, response: Response) {
    // Reading inside use closes the body; a missing body becomes an empty string, which the typed
    // parse rejects, giving status -1.
    val body = response.body?.use { it.string() } ?: ""
    // Codes 1 to 399 go through the parse; a 401, for example, keeps its code and raw body but has
    // neither result nor error.
    val apiResponse: APIResponse<Any?> = if (response.code > 0 && response.code < 400) {
      try {
        // The anonymous subclass keeps the generic argument, so Jackson builds User content rather
        // than a map.
        val result = mapper.readValue(body, object: TypeReference<APIObject<User>>() {})
        APIResponse(statusCode = response.code, rawString = body, result = result, headers = response.headers)
      } catch (e: Exception) {
        apiManager.log.error(e.message, e)
        // -1 marks a response that arrived but could not be parsed, unlike 0 for a transport
        // failure in onFailure.
        APIResponse(statusCode = -1, rawString = body, error = e, headers = response.headers)
      }
    } else {
      APIResponse(statusCode = response.code, rawString = body, headers = response.headers)
    }
    apiManager.log.info { apiResponse.toString() }
    // Keep the session token the server hands back
    val headers = apiResponse.headers
    if (headers != null) {
      // All three branches copy the headers, so a token is kept even from error or unparseable
      // responses; OkHttp header lookup ignores case.
      val authToken = headers["x-auth-token"]
      if (authToken != null) {
        apiManager.pref.put(PrefKeys.accessToken, authToken)
      }
    }
    // The user is cached in the same block just before the callback, so on success the callback
    // already sees PrefKeys.me updated.
    if (runOnUIThread) {
      APIManager.uiThreadHandler.post {
        // On success the result must be an APIObject with non-null content, or the !! operators
        // throw.
        if (apiResponse.isSuccess()) owner.pref.putObj(PrefKeys.me, (apiResponse.result!! as APIObject<*>).content!!)
        callback(apiResponse)
      }
    } else {
      if (apiResponse.isSuccess()) owner.pref.putObj(PrefKeys.me, (apiResponse.result!! as APIObject<*>).content!!)
      callback(apiResponse)
    }
  }

  /**
   * No response exists here, so there are no headers or body and no token is stored; status 0 with
   * the IOException reports the failure.
   */
  override fun onFailure(call: Call, e: IOException) {
    val apiResponse = APIResponse<Any?>(
        statusCode = 0,
        error = e)
    apiManager.log.error { apiResponse.toString() }
    if (runOnUIThread) {
      APIManager.uiThreadHandler.post {
        if (apiResponse.isSuccess()) owner.pref.putObj(PrefKeys.me, (apiResponse.result!! as APIObject<*>).content!!)
        callback(apiResponse)
      }
    } else {
      if (apiResponse.isSuccess()) owner.pref.putObj(PrefKeys.me, (apiResponse.result!! as APIObject<*>).content!!)
      callback(apiResponse)
    }
  }
}
