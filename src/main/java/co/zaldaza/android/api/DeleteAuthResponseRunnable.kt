/*
 * Stores a response and a callback; run() calls the callback with exactly that response.
 */
package co.zaldaza.android.api

class DeleteAuthResponseRunnable(
        private val apiResponse: APIResponse<*>,
        private val callback: (APIResponse<*>) -> Unit
) : Runnable {

    override fun run() {
        callback(apiResponse)
    }
}
