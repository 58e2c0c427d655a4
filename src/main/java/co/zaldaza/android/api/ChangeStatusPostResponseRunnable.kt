/*
 * Holds one API response with its callback, so a later call to run() hands that same response to
 * the callback.
 */
package co.zaldaza.android.api

class ChangeStatusPostResponseRunnable(
        private val apiResponse: APIResponse<*>,
        private val callback: (APIResponse<*>) -> Unit
) : Runnable {

    override fun run() {
        callback(apiResponse)
    }
}
