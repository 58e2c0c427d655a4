/*
 * Saves any x-auth-token header and, on success, the user content to preferences, then calls the
 * callback.
 */
package co.zaldaza.android.api

import co.zaldaza.android.lib.PrefKeys

internal class LoginFailureRunnable(
        private val apiResponse: APIResponse<Any?>,
        private val callback: ((response: APIResponse<Any?>) -> Unit),
        private val manager: APIManager
) : Runnable {
    override fun run() {

        apiResponse.headers?.get("x-auth-token")?.let { myAccessToken ->
            manager.pref.put(PrefKeys.accessToken, myAccessToken)
        }

        if (apiResponse.isSuccess) {
            // On success, the result and its content must be non-null, or this throws.
            manager.pref.putObj(PrefKeys.me, (apiResponse.result!! as APIObject<*>).content!!)
        }

        callback(apiResponse)
    }
}
