/*
 * When run, stores the APIObject content under PrefKeys.me if the response counts as a success,
 * then calls the callback. The result must be an APIObject with non-null content.
 */
package co.zaldaza.android.api

import co.zaldaza.android.lib.PrefKeys

class ChangeAuthCallbackFailureRunnable(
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
