/*
 * Holds a response for deferred delivery; run() invokes the callback with it.
 */
package co.zaldaza.android.api

class GetBlocksResponseRunnable(
        private val apiResponse: APIResponse<*>,
        private val callback: (APIResponse<*>) -> Unit
) : Runnable {

    override fun run() {
        callback(apiResponse)
    }
}
