/*
 * When run, for example after being posted to the UI thread handler, stores a successful
 * response's APIObject content under PrefKeys.me, then invokes the callback.
 */
package co.zaldaza.android.api

import co.zaldaza.android.lib.PrefKeys

class ChangeNickNameCallbackRunnable(
    private val apiResponse: APIResponse<*>,
    private val callback: (APIResponse<*>) -> Unit,
    private val manager: APIManager
): Runnable {
    override fun run() {
        if(apiResponse.isSuccess()) {
            manager.pref.putObj(PrefKeys.me, (apiResponse.result as APIObject<*>).content!!)
        }
        callback.invoke(apiResponse)
    }
}
