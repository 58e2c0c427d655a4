/*
 * Keeps a response and its callback until run() passes the response to the callback.
 */
package co.zaldaza.android.api

class GetAptResponseRunnable(
        private val apiResponse: APIResponse<*>,
        private val callback: (APIResponse<*>) -> Unit
) : Runnable {

    override fun run() {
        callback(apiResponse)
    }
}
