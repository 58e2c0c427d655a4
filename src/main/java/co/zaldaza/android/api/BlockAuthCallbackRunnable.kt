/*
 * Runnable that passes its stored response to the callback when run.
 */
package co.zaldaza.android.api

class BlockAuthCallbackRunnable(
        private val apiResponse: APIResponse<*>,
        private val callback: (APIResponse<*>) -> Unit
): Runnable {
    override fun run() {
        callback.invoke(apiResponse)
    }
}
