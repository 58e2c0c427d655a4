/*
 * Pairs an API response with its callback; calling run() later passes the stored response to the
 * callback, unchanged.
 */
package co.zaldaza.android.api

class CheckPatrolServiceAvailableResponseRunnable(
        private val apiResponse: APIResponse<*>,
        private val callback: (APIResponse<*>) -> Unit
) : Runnable {

    override fun run() {
        callback(apiResponse)
    }
}
